/*
 * Decides on each screen-on, user-present or app broadcast whether to refresh widgets, and starts
 * one background UpdateThread per eligible widget. CLOSE only cancels a notification. With the
 * screen off nothing happens. Otherwise the stored location is refreshed through Google Play
 * services at most once every 3 minutes. Targets are either the widget named in the extras or all
 * stored ids. Before Lollipop a home or lock app must be in the foreground. Each widget must be
 * active, due by frequency or flagged, and meet the Wi-Fi rule, and is skipped while a recent
 * update is still running. Afterwards the process may kill itself after 30 seconds when usage
 * counters pass their thresholds.
 */
package net.telbeza.AmedasWidget;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static net.telbeza.AmedasWidget.AmedasWidgetService.TAG;
import static net.telbeza.AmedasWidget.AmedasWidgetService.bCheckLock;
import static net.telbeza.AmedasWidget.AmedasWidgetService.waitUnlock;
import static net.telbeza.AmedasWidget.AmedasWidgetService.wifi;

class UnlockReceiver extends BroadcastReceiver{
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept across broadcasts because the service registers one shared receiver instance, so the
	 * client is reused rather than rebuilt.
	 */
	GoogleApiClient mGoogleApiClient = null;
	@Override
	public void onReceive(final Context context, final Intent in){
		if(AmedasWidgetService.bLogMode){
			MyLog.v(TAG,"onReceive(unlockReceiver)");
		}

		if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "in.getAction() " + in.getAction());
		// The action is assumed non-null. CLOSE cancels notification id 0 and returns before any
		// other work.
		if (in.getAction().equals("net.telbeza.AmedasWidget.CLOSE")) {
			NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.cancel(0); // 通知を削除
			return;
		}

		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		// Home app package names are stored as a count plus indexed keys. They are used only by
		// the pre-Lollipop foreground check.
		int iHomePackageNameSize = p.getInt("HomePackageNameSize", 0);
		ArrayList<String> sHomePackageName = new ArrayList<String>();

		for (int i = 0; i < iHomePackageNameSize; i++) {
			sHomePackageName.add(p.getString("HomePackageName" + i, ""));
			if (AmedasWidgetService.bLogMode)
				MyLog.v(TAG, "HomePackageName " + sHomePackageName.get(i));
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		// Broadcasts arriving while the screen is off, including UPDATE, are dropped.
		if (!isScreenOn) {
			if (AmedasWidgetService.bLogMode) MyLog.d(TAG, "screen off!");
			return;
		}

		// Seeds the shared coordinates from float preferences before any asynchronous fix
		// overwrites them.
		AmedasWidgetService.dLatitude = p.getFloat("latitude", 0.0f);
		AmedasWidgetService.dLongitude = p.getFloat("longitude", 0.0f);

		final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks(){
			@Override
			public void onConnected(Bundle bundle) {
				// Runs only with coarse location permission. With "quick_update", it requests
				// updates at a 100 ms interval and stops after the first non-null fix; otherwise
				// it reads the last known location once. Both paths save the coordinates, set
				// "location_updated" and the fix time, then disconnect.
				if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"onConnected");
				if(mGoogleApiClient != null) {
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {

						boolean bIsQuickUpdate = p.getBoolean("quick_update", false);
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"bIsQuickUpdate " + bIsQuickUpdate);
						if(bIsQuickUpdate){
							LocationRequest locationRequest = new LocationRequest();
							locationRequest.setInterval(100);
							locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

							// Captured so the listener removes itself from, and disconnects, the
							// same client it was registered on.
							final GoogleApiClient mGoogleApiClientTmp = mGoogleApiClient;

							LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, new LocationListener() {
								@Override
								public void onLocationChanged(Location location) {
									if(location != null){
										if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"location OK by requestLocationUpdates");

										AmedasWidgetService.dLatitude = location.getLatitude();
										AmedasWidgetService.dLongitude = location.getLongitude();

										if (AmedasWidgetService.bLogMode)
											MyLog.v(TAG, "dLatitude " + AmedasWidgetService.dLatitude);
										if(AmedasWidgetService.bLogMode)
											MyLog.v(TAG, "dLongitude " + AmedasWidgetService.dLongitude);

										Context mContext = context.getApplicationContext();
										SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
										SharedPreferences.Editor editor = p.edit();
										editor.putFloat("latitude", (float) AmedasWidgetService.dLatitude);
										editor.putFloat("longitude", (float) AmedasWidgetService.dLongitude);
										editor.putBoolean("location_updated", true);
										editor.putLong("location_updated_time", System.currentTimeMillis());

										editor.apply();
										if (AmedasWidgetService.bLogMode)
											MyLog.d(TAG, "apply!");

										try {
											LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClientTmp, this);
										} catch (IllegalStateException e) {
											MyLog.MyPrintStackTrace(TAG,e);
										}

										// Disconnecting after the fix lets the next connect call
										// trigger onConnected again.
										if (mGoogleApiClientTmp.isConnected()) {
											if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"disconnect");
											mGoogleApiClientTmp.disconnect();
										}
									}
								}
							});
						}else {
							// May be null. In that case nothing is saved, the client stays
							// connected, and the next request goes through the reconnect branch.
							Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
							if(location != null){
								if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"location OK by getLastLocation");

								AmedasWidgetService.dLatitude = location.getLatitude();
								AmedasWidgetService.dLongitude = location.getLongitude();

								if (AmedasWidgetService.bLogMode)
									MyLog.v(TAG, "dLatitude " + AmedasWidgetService.dLatitude);
								if(AmedasWidgetService.bLogMode)
									MyLog.v(TAG, "dLongitude " + AmedasWidgetService.dLongitude);

								Context mContext = context.getApplicationContext();
								SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
								SharedPreferences.Editor editor = p.edit();
								editor.putFloat("latitude", (float) AmedasWidgetService.dLatitude);
								editor.putFloat("longitude", (float) AmedasWidgetService.dLongitude);
								editor.putBoolean("location_updated", true);
								editor.putLong("location_updated_time", System.currentTimeMillis());

								editor.apply();
								if (AmedasWidgetService.bLogMode)
									MyLog.d(TAG, "apply!");

								if (mGoogleApiClient.isConnected()) {
									if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"disconnect");
									mGoogleApiClient.disconnect();
								}
							}
						}
					}
				}
			}
			@Override
			public void onConnectionSuspended(int i) {

			}
		};

		GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {

			}
		};

		// Only a saved fix writes this time, so until a fix arrives every broadcast retries. A
		// missing value of 0 makes the first broadcast request. Example: 200000 ms since the last
		// fix is over 180000, so a fix is requested; 120000 ms is not.
		long lLastUpdateTime = p.getLong("location_updated_time",0);

		long lTimeDiff = System.currentTimeMillis() - lLastUpdateTime;
		//180秒以上経過で更新
		if(180000 < lTimeDiff){
			if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"location updated requested " + lTimeDiff);
			SharedPreferences.Editor editor = p.edit();
			// Cleared before requesting, and set true again only when a fix is saved.
			editor.putBoolean("location_updated", false);

			editor.apply();

			if(mGoogleApiClient == null){
				mGoogleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
						.addConnectionCallbacks(connectionCallbacks)
						.addOnConnectionFailedListener(connectionFailedListener)
						.addApi(LocationServices.API)
						.build();
				//接続依頼
				mGoogleApiClient.connect();
				if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"connect");
			} else {
				if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"mGoogleApiClient != null");
				// A client that is already connecting is left alone so connect is not issued
				// twice. One still connected is reconnected, so onConnected runs again.
				if (mGoogleApiClient.isConnected()) {
					mGoogleApiClient.reconnect();
				} else if (! mGoogleApiClient.isConnecting()) {
					mGoogleApiClient.connect();
				}
			}
		}else{
			if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"3min not update " + lTimeDiff);
		}

		Bundle bExtras = null;
		ArrayList<Integer> iAppWidgetNowList = new ArrayList<Integer>();

		// A placeholder id of 0 means all widgets. Extras replace it with "appWidgetId", which
		// also reads 0 when absent.
		iAppWidgetNowList.add(0);

		if(in != null){
			bExtras = in.getExtras();
			//Extraがある場合は単独更新
			if (bExtras != null) {
				int iAppWidgetNow = bExtras.getInt("appWidgetId");
				iAppWidgetNowList.set(0,iAppWidgetNow);
			}
		}

		boolean bUpdateFlag = false;
		for(int ii = 0; ii < iAppWidgetNowList.size(); ii++){
			int iAppWidget = iAppWidgetNowList.get(ii);
			// Only the single entry is checked here (0 when no id was given). A set "Update" flag
			// forces bUpdate.
			if(p.getBoolean("Update" + iAppWidget,false)){
				if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"iAppWidgetNow　" + iAppWidget + " is Update!");
				bUpdateFlag = true;
			}
		}

		boolean bUpdate = false;

		if(bUpdateFlag){
			if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"bUpdate = true (bUpdateFlag)");
			bUpdate = true;
		}

		long lTimeNow = System.currentTimeMillis();

		boolean bUseJPG = p.getBoolean("use_jpg",true);
		int iWaitSec = 5;

		int iUpdateFrequency = Integer.parseInt(p.getString("update_frequency","0"));

		// From Lollipop on, the foreground check is skipped and the update always proceeds. Before
		// that, up to 5 polls one second apart look for a foreground process whose package is a
		// stored home app or a listed lock app.
		if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			bUpdate = true;
		} else {
			for (int iWaitCount = 0; iWaitCount < iWaitSec; iWaitCount++) {
				if (AmedasWidgetService.bLogMode)
					MyLog.v(TAG, "foreground check " + iWaitCount);

				List<ActivityManager.RunningAppProcessInfo> runningTasks = am.getRunningAppProcesses();

				for (ActivityManager.RunningAppProcessInfo rp : runningTasks) {
					//ホームアプリまたはロックアプリが前面にあるか確認
					for (String sStart : rp.pkgList) {
						boolean bStart = false;

						// The lock list is checked only inside this loop over home names, so with
						// no stored home names no process matches.
						for (int i = 0; i < sHomePackageName.size(); i++) {
							if (sStart.equals(sHomePackageName.get(i))) {
								bStart = true;
							} else {
								for (String sLockApp : AmedasWidgetService.sLockAppList) {
									if (sStart.equals(sLockApp)) {
										bStart = true;
										break;
									}
								}
							}
							if (bStart) {
								break;
							}
						}
						if (bStart) {
							if (rp.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								if (AmedasWidgetService.bLogMode) MyLog.v(TAG, "FOREGROUND");
								bUpdate = true;
								break;
							}
							if (AmedasWidgetService.bLogMode) MyLog.v(TAG, "BACKGROUND");
						}
					}
					if (bUpdate) {
						break;
					}
				}
				// The last poll breaks before sleeping, so at most 4 seconds are spent sleeping.
				if (bUpdate || iWaitCount == iWaitSec - 1) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					MyLog.MyPrintStackTrace(TAG,ie);
				}
			}
		}

		//画像取得処理承認判定
		if(!bUpdate){
			if (AmedasWidgetService.bLogMode)MyLog.v(TAG, "not updateed (background,Receiver)");
			return;
		}else{
			if (AmedasWidgetService.bLogMode)MyLog.v(TAG, "onReceive(Receiver)");
		}

		// With no specific widget, the target becomes every stored id.
		if(iAppWidgetNowList.get(0) == 0) {
			if (AmedasWidgetService.bLogMode)MyLog.v(TAG, "no extras");
			int id_list_size = p.getInt("id_list_size", 0);
			iAppWidgetNowList.clear();
			for (int i = 0; i < id_list_size; i++) {
				iAppWidgetNowList.add(p.getInt("id_list" + i, 0));
			}
		}else{
			if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "EXTRA_APPWIDGET_ID " + iAppWidgetNowList.get(0));
		}

		if(AmedasWidgetService.aiImage == null){
			if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "aiImage == null!");
			return;
		}
		// The JSON file in the app's files directory is loaded into aiImage once, before the
		// per-widget loop.
		String typhdatapath = context.getFilesDir().getAbsolutePath()+"/taihu-analysis.json";
		if (AmedasWidgetService.aiImage != null)
			AmedasWidgetService.aiImage.loadTyphData(typhdatapath);
		if(AmedasWidgetService.bLogMode) MyLog.v(TAG,"point a");

		for(int iAppWidgetIndex = 0; iAppWidgetIndex < iAppWidgetNowList.size(); iAppWidgetIndex++){
			int iAppWidgetNow = iAppWidgetNowList.get(iAppWidgetIndex);

			if(AmedasWidgetService.bLogMode){
				MyLog.v(TAG, "Updating " + iAppWidgetNow + "-----------------------------");
			}

			String sSize;

			// An id of 0, for example a missing list entry, is skipped.
			if(iAppWidgetNow != 0){
				boolean bLoad = p.getBoolean("is_active" + iAppWidgetNow,false);

				boolean bUpdateWifiOnly = p.getBoolean("update_wifi_only",false);

				long lTime = p.getLong("update_time" + iAppWidgetNow,0);
				// Defaults to true here, unlike the earlier check, which defaults to false.
				boolean bIsUpdate = p.getBoolean("Update" + iAppWidgetNow,true);
				boolean bIsWifiOn = false;
				// From Lollipop on, Wi-Fi counts as on only if some Wi-Fi network is connected.
				// Before that, an enabled radio is enough.
				if(Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
					//マルチネットワークのうちwifiを取得(つながっているのが前提)

					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

					Network[] networks = cm.getAllNetworks();

					for(Network n : networks) {
						NetworkInfo ni = cm.getNetworkInfo(n);
						if(ni != null) {
							if(ni.getType() == ConnectivityManager.TYPE_WIFI)
								bIsWifiOn |= ni.isConnected();
						}
					}

				} else {
					bIsWifiOn = wifi.isWifiEnabled();
				}

				lTimeDiff = lTimeNow - lTime;
				boolean bFrequency = false;
				if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " lTimeDiff " + lTimeDiff);
				// Minimum time since "update_time": 1 = 30 min, 2 = 1 h, 3 = 3 h, 4 = 6 h, 5 = 24
				// h. 0 is always due, and any other value never. Example: setting 2 with 3,700,000
				// ms elapsed exceeds 3,600,000, so the widget is due. The largest product,
				// 86,400,000, fits in an int.
				switch (iUpdateFrequency) {
					case 0:
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency 0");
						bFrequency = true;
						break;
					case 1:
						if (1000 * 60 * 30 < lTimeDiff) bFrequency = true;
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency 1");
						break;
					case 2:
						if (1000 * 60 * 60 < lTimeDiff) bFrequency = true;
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency 2");
						break;
					case 3:
						if (1000 * 60 * 60 * 3 < lTimeDiff) bFrequency = true;
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency 3");
						break;
					case 4:
						if (1000 * 60 * 60 * 6 < lTimeDiff) bFrequency = true;
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency 4");
						break;
					case 5:
						if (1000 * 60 * 60 * 24 < lTimeDiff) bFrequency = true;
						if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency 5");
						break;
				}
				if(!bFrequency){
					if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " frequency time");
				}

				// The widget must be active, due or flagged, and either not Wi-Fi-only or on
				// Wi-Fi. The else branch is taken whenever any of these fails.
				if (bLoad && (bFrequency || bIsUpdate) && (!bUpdateWifiOnly || (bUpdateWifiOnly && bIsWifiOn))) {

					// Reloaded so a debug setting change takes effect without restarting the
					// service.
					AmedasWidgetService.bLogMode = p.getBoolean("debug_mode", false);

					if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " bUpdateWifiOnly " + bUpdateWifiOnly);
					if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " bIsWifiOn " + bIsWifiOn);

					int iImageType = p.getInt("image_type" + iAppWidgetNow, 0);
					int iImageArea = p.getInt("image_area" + iAppWidgetNow, 0);

					int iImagePrev = p.getInt("image_prev" + iAppWidgetNow, 0);
					int iImageLayerIndex = p.getInt("image_layer_index" + iAppWidgetNow, 1);

					int iTileX = p.getInt("tile_x" + iAppWidgetNow, 0);
					int iTileY = p.getInt("tile_y" + iAppWidgetNow, 0);
					int iTileZoom = p.getInt("tile_zoom" + iAppWidgetNow, 2);

					sSize = p.getString("size" + iAppWidgetNow,"2x2");

					boolean bIsClip = AmedasWidgetService.aiImage.isClipImage(iImageType);

					String sFilePath = p.getString("tmp_file" + iAppWidgetNow,"");

					boolean bUpDating = p.getBoolean("updateing" + iAppWidgetNow, false);
					long lUpdateStartTime = p.getLong("update_start_time" + iAppWidgetNow, 0);

					boolean bConvertColor = p.getBoolean("convert_color",true);

					int iTransParentType = Integer.parseInt(p.getString("transparent_type" + iAppWidgetNow,"0"));

					int iSkinType = Integer.parseInt(p.getString("skin_type" + iAppWidgetNow,"0"));

					boolean bNegaImage = p.getBoolean("nega_image" + iAppWidgetNow,false);

					boolean bTransParentBG = p.getBoolean("transparent_bg" + iAppWidgetNow,false);
					boolean bTransParentGrid = p.getBoolean("transparent_grid" + iAppWidgetNow,false);

					boolean bDrawDate = p.getBoolean("draw_date" + iAppWidgetNow,true);
					boolean bDrawWhiteDate = p.getBoolean("nega_date" + iAppWidgetNow,false);
					String sDrawDatePos = p.getString("pos_date" + iAppWidgetNow,"15");
					String sDrawDateSize = p.getString("size_date" + iAppWidgetNow,"13");

					boolean bDrawPos = p.getBoolean("draw_pos" + iAppWidgetNow,true);
					boolean bMovePos = p.getBoolean("move_pos" + iAppWidgetNow,false);

					boolean bHalf = p.getBoolean("timelag_half",false);

					// Comma-separated integer percentages become fractions, so "100,50" gives
					// {1.0, 0.5}. An empty string leaves dRate null. A non-integer entry throws
					// NumberFormatException.
					String sServerRate = p.getString("server_rate", AmedasWidgetService.aiImage.getServerRate());

					String[] sRate = sServerRate.split(",");
					if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " server_rate " + p.getString("server_rate", AmedasWidgetService.aiImage.getServerRate()));

					double[] dRate = null;

					//もし存在すれば(nullじゃなければ)
					if(sRate != null && !sServerRate.equals("")) {
						int iServerRate = sRate.length;
						dRate = new double[iServerRate];
						for (int i = 0; i < iServerRate; i++) {
							double d = Integer.parseInt(sRate[i]);
							d = d / 100.0;
							dRate[i] = d;
						}
					}

					RemoteViews rv = null;
					if(sSize.equals("2x2")) {
						rv = new RemoteViews(context.getPackageName(), R.layout.main2x2);
					} else if(sSize.equals("3x3")) {
						rv = new RemoteViews(context.getPackageName(), R.layout.main3x3);
					} else if(sSize.equals("4x1")) {
						rv = new RemoteViews(context.getPackageName(), R.layout.main4x1);
					} else if(sSize.equals("4x2")) {
						rv = new RemoteViews(context.getPackageName(), R.layout.main4x2);
					} else if(sSize.equals("4x4")) {
						rv = new RemoteViews(context.getPackageName(), R.layout.main4x4);
					} else if(sSize.equals("var")) {
						rv = new RemoteViews(context.getPackageName(), R.layout.mainvar);
					}

					if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " isUpdating " + bUpDating);
					if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " ImageType " + AmedasWidgetService.aiImage.getTypeName(iImageType));

					// Skips the widget if an update started within the last 60 seconds, or if its
					// size has no layout. An older in-progress flag is ignored. Example: started
					// at T, a broadcast at T+45 s is skipped, one at T+75 s proceeds.
					if ((bUpDating && lTimeNow <= (lUpdateStartTime + (60 * 1000))) ||
						(null == rv)){

						if(AmedasWidgetService.bLogMode){
							MyLog.d(TAG, "wn" + iAppWidgetNow + " Updating alrady");
						}
					} else {
						if(bIsUpdate){
							if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " isUpdate true");
						}else {
							if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " isUpdate false");
						}
						boolean bUpdateFlag2 = false;
						boolean bUpdateNeed = AmedasWidgetService.aiImage.isNeedUpdate(context, iAppWidgetNow, iImageType, iImageArea, iTileZoom, iImagePrev);

						// An update starts when aiImage.isNeedUpdate reports true or the widget's
						// "Update" flag is set.
						if (bUpdateNeed || bIsUpdate) {
							bUpdateFlag2 = true;
						}

						if (bUpdateFlag2) {
							// One cache directory per type and area pair, created on demand.
							String sTempPath = context.getCacheDir().getAbsolutePath() + "/widget/" + iImageType + "_" + iImageArea;
							File dir = new File(sTempPath);
							if (!dir.exists()) {
								dir.mkdirs();
							}

							String sVer = "";
							try {
								PackageInfo packageInfo = context.getPackageManager().getPackageInfo("net.telbeza.AmedasWidget", PackageManager.GET_META_DATA);
								// Becomes a "&version=" parameter. If the package lookup fails it
								// stays empty.
								sVer = "&version=" + packageInfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								MyLog.MyPrintStackTrace(TAG,e);
							}

							SharedPreferences.Editor editor = p.edit();
							// Marked before the thread starts so a broadcast arriving during the
							// update hits the 60-second guard.
							editor.putBoolean("updateing" + iAppWidgetNow, true);
							editor.putLong("update_start_time" + iAppWidgetNow, lTimeNow);

							if (bCheckLock) waitUnlock(p);
							editor.apply();

							// スレッドの生成
							UpdateThread updateThread
									= new UpdateThread(		this,
									p, iAppWidgetNow, bIsClip, iTileX, iTileY,
									iImageType, iImageArea, bMovePos, iTileZoom,
									iImageLayerIndex, lTimeNow, bHalf,
									iImagePrev, dRate, bUseJPG,
									bConvertColor, sVer, bTransParentBG,
									sTempPath, iAppWidgetNow, bUpdateFlag,
									context, bNegaImage, sSize,
									iSkinType, bDrawPos, rv,
									sFilePath, bDrawDate, bDrawWhiteDate,
									sDrawDateSize, sDrawDatePos);

							// The image work runs off the receiver's thread, and onReceive
							// continues without waiting for it.
							new Thread(updateThread).start();
						} else {
							if(AmedasWidgetService.bLogMode){
								MyLog.d(TAG, "wn" + iAppWidgetNow + " Not Updated");
							}
						}
					}
				}else{
					if(AmedasWidgetService.bLogMode) MyLog.d(TAG, "wn" + iAppWidgetNow + " Wifi is Off");
				}
			}
		}

		final ArrayList<Integer> iWidgetIdsFinal = iAppWidgetNowList;

		int iWidgetCount = p.getInt("widget_counter",0);
		int iAppCount = p.getInt("app_counter",0);

		// "restart_process" defaults to true. When "widget_counter" exceeds 12 or "app_counter"
		// exceeds 6, a daemon timer fires after 30 seconds.
		if(p.getBoolean("restart_process",true) && (12 < iWidgetCount || 6 < iAppCount)) {
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
					boolean b = false;
					// Only the widgets targeted by this broadcast are checked for in-progress
					// updates, along with the "app_running" flag.
					for (int ii = 0; ii < iWidgetIdsFinal.size(); ii++) {
						b = b | p.getBoolean("updateing" + iWidgetIdsFinal.get(ii), false);
					}
					b = b | p.getBoolean("app_running", false);
					if (!b) {
						if (AmedasWidgetService.bLogMode)
							MyLog.d(TAG, "Kill myself");
						SharedPreferences.Editor editor = p.edit();
						// Counters are reset before the kill so the restart check does not fire
						// again immediately.
						editor.putInt("widget_counter", 0);
						editor.putInt("app_counter", 0);
						if (bCheckLock) waitUnlock(p);
						editor.apply();
						Process.killProcess(Process.myPid());
					}
				}
			}, 30000);
		}
	}
}
