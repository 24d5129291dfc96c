/*
 * Keeps home-screen widgets refreshed as a long-running started service. On creation it reads
 * preferences and migrates each stored widget's image type and area to data version 13. It then
 * flags every listed widget for update and registers the shared UnlockReceiver for screen-on or
 * user-present broadcasts, plus the app's own update and close actions. onStartCommand promotes
 * the service to the foreground on Android 8 and later, rebuilds the target widget's RemoteViews
 * with a tap intent back to this service, and broadcasts UPDATE so the receiver fetches a new
 * image. The static fields are shared with UnlockReceiver. On lock-check devices, preference
 * writes wait in waitUnlock before apply.
 */
package net.telbeza.AmedasWidget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class AmedasWidgetService extends Service{

	static String TAG = "AmedasWidget_aws";
	/**
	 * Set in onCreate. UnlockReceiver reads it before Lollipop, where Wi-Fi counts as on whenever
	 * the radio is enabled.
	 */
	static WifiManager wifi;
	/**
	 * Null until onCreate runs in this process. UnlockReceiver returns without updating any widget
	 * while it is null.
	 */
	static AmedasImage aiImage = null;
	static float fHDRate;
	static float fDip;

	/**
	 * Written only by checkLockReceiver and polled by waitUnlock.
	 */
	static boolean bLock = false;
	/**
	 * Turned on in onCreate for the listed device codes. Nothing here turns it off again, so it
	 * lasts for the life of the process.
	 */
	static boolean bCheckLock = false;
	/**
	 * Static, so it survives between service instances. onCreate logs before it reloads
	 * "debug_mode", so those early lines follow the value left by an earlier run.
	 */
	static boolean bLogMode = false;

	static boolean isRequestLocationUpdates = false;
	/**
	 * Seeded by UnlockReceiver from the "latitude" and "longitude" float preferences, then
	 * overwritten when a fused location fix arrives.
	 */
	static double dLatitude = 0.0;
	static double dLongitude = 0.0;

	/**
	 * Package names that UnlockReceiver, before Lollipop, treats like a home app when deciding
	 * whether a foreground process allows an update.
	 */
	static String[] sLockAppList = new String[]{
			"cn.menue.lockscreen",
			"com.care.expertise.deviceguard",
			"com.cmcm.locker",
			"com.conduit.locker",
			"com.domobile.applock",
			"com.domobile.applockwatcher",
			"com.free.lock.screen.galaxy",
			"com.game.create.sky.night",
			"com.game.create.slide.unlock",
			"com.green.banana.app.lockscreenpassword",
			"com.highsecure.photokeypadlockscreen",
			"com.jiubang.goscreenlock",
			"com.jiubang.goscreenlock.theme.cube.getjar",
			"com.kunkunnapps.screenlock",
			"com.lockscreenapp.keypadlockscreen",
			"com.mmosoft.pattern",
			"com.mobilityflow.locker",
			"com.morrison.applocklite",
			"com.securesolution.app.lockscreen",
			"com.SolarSpark.DotLocker",
			"com.SolarSpark.DotLockerLite",
			"com.sparkymobile.lockscreenclub",
			"com.sp.protector.free",
			"com.teslacoilsw.widgetlocker",
			"com.wow.keypad.lock.screen",
			"com.yadavapp.keypadlockscreen",
			"com.ztapps.lockermaster",
			"jp.androidstyle.simplestyle.GOLocker_iPhone03",
			"jp.androidstyle.simplestyle.screenLockerSimple",
			"mobi.lockscreen.magiclocker",
	};

	/**
	 * Tracks the lock screen state from "net.telbeza.AmedasWidget.LOCK" broadcasts. The extra "lock"
	 * set to true sets bLock, and false or a missing key clears it. A broadcast without extras
	 * leaves it unchanged. This receiver is registered only when bCheckLock is set.
	 */
	static public BroadcastReceiver checkLockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent in) {
			if(bLogMode){
				MyLog.v(TAG,"onReceive(checkLockReceiver)");
			}
			if (in != null){
				Bundle e = in.getExtras();
				if (e != null) {
					if(e.getBoolean("lock")){
						bLock = true;
						if(bLogMode){
							MyLog.v(TAG,"bLock = true");
						}
					}else{
						bLock = false;
						if(bLogMode){
							MyLog.v(TAG,"bLock = false");
						}
					}
				}
			}
		}
	};

	/**
	 * A single shared instance. It keeps its client field across broadcasts, and
	 * registerAllReceiver re-registers this same object.
	 */
	static public BroadcastReceiver unlockReceiver = new UnlockReceiver();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(bLogMode){
			MyLog.v(TAG,"onCreate(Service)");
		}

		wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Exact, case-sensitive match of the device code. Any match enables lock checking for the
		// whole process.
		String sDevice = Build.DEVICE;
		if(bLogMode){
			MyLog.v(TAG, "sModel " + sDevice);
		}
		//ロック画面の確認が必要な機種
		if (sDevice.equals("KYL21")) {
			bCheckLock = true;
		}
		if (sDevice.equals("KYL22")) {
			bCheckLock = true;
		}
		if (sDevice.equals("KYY04")) {
			bCheckLock = true;
		}
		if (sDevice.equals("KYY21")) {
			bCheckLock = true;
		}
		if (sDevice.equals("KYY22")) {
			bCheckLock = true;
		}
		if (sDevice.equals("WX10K")) {
			bCheckLock = true;
		}
		if (sDevice.equals("WX04K")) {
			bCheckLock = true;
		}
		if (sDevice.equals("SKT01")) {
			bCheckLock = true;
		}

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		bLogMode = p.getBoolean("debug_mode",false);

		// Created after bLogMode is reloaded so it receives the current debug flag. Each onCreate
		// replaces the previous instance.
		aiImage = new AmedasImage(bLogMode);
		// Unlockレシーバ登録
		registerAllReceiver(this.getApplicationContext());

		//画像生成クラスの初期化
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		fDip = metrics.scaledDensity;
		// Halves the part of the scaled density above 1.0. For example, 3.0 gives 3.0 - 1.0 = 2.0
		// and 2.0 gives 1.5, while 0.75 is kept unchanged.
		if(1.0f < fDip){
			fHDRate = fDip - ((fDip - 1.0f) / 2.0f);
		}else{
			fHDRate = fDip;
		}

		int iDataVersion = 0;
		ArrayList<Integer> iIdList = new ArrayList<Integer>();
		SharedPreferences.Editor editor;
		// Widget ids are stored as a count plus keys "id_list0" to "id_list" + (count - 1). A
		// missing entry reads as 0.
		int id_list_size = p.getInt("id_list_size",0);
		for(int i = 0; i < id_list_size; i++){
			iIdList.add(p.getInt("id_list" + i,0));
		}
		editor = p.edit();

		iDataVersion = p.getInt("data_version", 0);
		//DataVersionが現在の値以外のときは更新扱い
		if (iDataVersion != 13) {
			for (int ii = 0; ii < iIdList.size(); ii++) {
				int iImageType = p.getInt("image_type" + iIdList.get(ii), 0);
				int iImageArea = p.getInt("image_area" + iIdList.get(ii), 0);

				//バージョン0のとき
				if(iDataVersion <= 0) {
					switch (iImageType) {
						case 2:
							iImageType++;
							break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							iImageType += 2;
							break;
					}
				}
				// Each block sees the value already changed by the earlier blocks, not the stored
				// one.
				if(iDataVersion <= 1) {
					switch (iImageType) {
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							iImageType++;
							break;
					}
				}
				if(iDataVersion <= 2) {
					switch (iImageType) {
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
							iImageType++;
							break;
					}
				}
				if(iDataVersion <= 3) {
					switch (iImageType) {
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							iImageType++;
							break;
					}
				}
				// Type 13 keeps its type but forces area 1. Type 14 becomes 13 with area 0. Types
				// 15 and 16 shift down by one.
				if(iDataVersion <= 4) {
					switch (iImageType) {
						case 13:
							iImageArea = 1;
							break;
						case 14:
							iImageType -= 1;
							iImageArea = 0;
							break;
						case 15:
						case 16:
							iImageType -= 1;
							break;
					}
				}
				if(iDataVersion <= 5) {
					switch (iImageType) {
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
							iImageType += 2;
							break;
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
							iImageType += 3;
							break;
					}
				}
				if(iDataVersion <= 6) {
					switch (iImageType) {
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
							iImageType++;
							break;
					}
				}
				if(iDataVersion <= 7) {
					switch (iImageType) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
							iImageType++;
							break;
					}
				}

				// Area indices 0 to 3 become 3, 4, 5 and 9. Any other area is left unchanged.
				if(iDataVersion <= 8) {
					switch (iImageArea) {
						case 0:
							iImageArea = 3;
							break;
						case 1:
							iImageArea = 4;
							break;
						case 2:
							iImageArea = 5;
							break;
						case 3:
							iImageArea = 9;
							break;
					}
				}
				// For type 7 only, areas 3 to 17 collapse by their remainder mod 3 onto 3, 4 or 5.
				// For example, 10 becomes 4 and 17 becomes 5. Areas 0 to 2 stay, and areas above
				// 17 are capped at 17.
				if(iDataVersion <= 9) {
					switch (iImageType) {
						case 7:
							switch (iImageArea) {
								case 3:
								case 6:
								case 9:
								case 12:
								case 15:
									iImageArea = 3;
									break;
								case 4:
								case 7:
								case 10:
								case 13:
								case 16:
									iImageArea = 4;
									break;
								case 5:
								case 8:
								case 11:
								case 14:
								case 17:
									iImageArea = 5;
									break;
								default:
									if(17 < iImageArea){
										iImageArea = 17;
									}
									break;
							}
							break;
					}
				}
				// Types 0 to 4 are kept. Every other value, including negatives, drops by one.
				if(iDataVersion <= 10) {
					switch (iImageType) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							break;
						default:
							iImageType -= 1;
							break;
					}
				}
				// Types 2 and 3 merge into type 1 with area 0. Any value outside 0 to 3 drops by
				// two.
				if(iDataVersion <= 11) {
					switch (iImageType) {
						case 0:
						case 1:
							break;
						case 2:
						case 3:
							iImageArea = 0;
							iImageType = 1;
							break;
						default:
							iImageType-=2;
							break;
					}
				}
				// Values outside 0 to 19 move up by one.
				if(iDataVersion <= 12) {
					switch (iImageType) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
							break;
						default:
							iImageType+=1;
							break;
					}
				}
				// Written only when the stored version differs from 13.
				editor.putInt("image_type" + iIdList.get(ii), iImageType);
				editor.putInt("image_area" + iIdList.get(ii), iImageArea);

			}
		}
		// The version stamp is written even for an empty id list, so a later onCreate skips the
		// migration.
		editor.putInt("data_version",13);

		for(int i = 0; i < iIdList.size(); i++){
			// UnlockReceiver treats this flag as a forced refresh that bypasses the frequency
			// setting.
			editor.putBoolean("Update" + iIdList.get(i), true);
		}

		// On lock-check devices, the write is held until bLock clears or about 3 seconds pass.
		if (bCheckLock) waitUnlock(p);

		editor.apply();

	}

	/**
	 * Polls bLock up to 100 times at 30 ms intervals, so it blocks the calling thread for at most
	 * about 3 seconds. It returns as soon as bLock is false. An interrupt is only logged and
	 * polling continues.
	 */
	static void waitUnlock(SharedPreferences p){
		if(bLogMode){
			MyLog.v(TAG, "waitUnlock");
		}
		for(int ii = 0; ii < 100; ii++){
			if(!bLock){
				break;
			}
			if(bLogMode){
				MyLog.v(TAG, "waiting");
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException ie) {
				MyLog.MyPrintStackTrace(TAG,ie);
			}
		}
	}
	// Unlockレシーバ登録
	static public void registerAllReceiver(Context mContext) {
		//preference読み込み
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);

		// "0" registers for screen-on and "1" for user-present. Any other number registers
		// neither, leaving only the app's own actions. A non-numeric value throws
		// NumberFormatException.
		int iUpdateType = Integer.parseInt(p.getString("update_type","0"));
		boolean bHomeButton = p.getBoolean("update_home_button",false);

		//既存のReceiverを解除
		try {
			// This loop ends only through the exception the empty catch ignores.
			// unregisterReceiver throws it once the receiver is no longer registered.
			while(true){
				mContext.unregisterReceiver(unlockReceiver);
			}
		} catch (Exception err) {
		}

		//Receiverの登録
		IntentFilter filter = new IntentFilter();
		switch(iUpdateType){
			case 0:
				filter.addAction(Intent.ACTION_SCREEN_ON);
				break;
			case 1:
				filter.addAction(Intent.ACTION_USER_PRESENT);
				break;
		}
		filter.addAction("net.telbeza.AmedasWidget.UPDATE");
		filter.addAction("net.telbeza.AmedasWidget.UPDATEALL");
		filter.addAction("net.telbeza.AmedasWidget.CLOSE");

		if(bHomeButton){
			// With the home-button option, closing system dialogs also triggers the receiver.
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		}

		mContext.registerReceiver(unlockReceiver, filter);

		// The lock receiver is registered only on devices that need lock checking.
		if (bCheckLock) {
			// An earlier registration is removed first, so the lock receiver is never doubled.
			try {
				mContext.unregisterReceiver(checkLockReceiver);
			} catch (Exception err) {
			}
			IntentFilter lockFilter = new IntentFilter();
			lockFilter.addAction("net.telbeza.AmedasWidget.LOCK");
			mContext.registerReceiver(checkLockReceiver, lockFilter);
		}

		// 値を保存する
		SharedPreferences.Editor editor = p.edit();
		// Records the settings this registration was built from, under separate "_set" keys.
		editor.putString("update_type_set", Integer.toString(iUpdateType));
		editor.putBoolean("update_home_button_set", bHomeButton);

		if (bCheckLock) waitUnlock(p);

		editor.apply();
	}

	@Override
	public int onStartCommand(Intent in, int flags, int startId) {
		if(bLogMode){
			MyLog.v(TAG,"onStart(Service)");
		}

		// Android8以上の時
		if(Build.VERSION_CODES.O <= Build.VERSION.SDK_INT)
		{
			// Android 8 and later: posts a low-importance notification on channel "AmedasWidget"
			// and calls startForeground. Tapping the notification opens AmedasAppActivity once. If
			// the notification manager is null, the service stays in the background.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					this,
					123,
					new Intent(this, AmedasAppActivity.class),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

			NotificationChannel notificationChannel = new NotificationChannel(
					"AmedasWidget",
					"アメダスウィジェット更新維持通知",
					NotificationManager.IMPORTANCE_LOW);
			if(notificationManager != null) {
				notificationManager.createNotificationChannel(notificationChannel);

				Notification notification = new Notification.Builder(
						getApplicationContext(),
						"AmedasWidget")
						.setContentTitle("アメダスウィジェット更新維持通知")
						.setSmallIcon(R.drawable.icon_wb)
						.setContentText("ここを長押しで設定から通知をOFFにできます。")
						.setContentIntent(pendingIntent)
						.build();
				startForeground(1, notification);
			}
		}

		aiImage.isAppPassDRM();

		super.onStartCommand(in, flags, startId);

		// Stays 0 when there is no intent, no extras or no widget id extra.
		int iAppWidgetNow = 0;

		if (in != null) {
			if(bLogMode){
				MyLog.v(TAG,"in.getAction() " + in.getAction());
			}

			Bundle e = in.getExtras();
			if (e != null) {
				iAppWidgetNow = e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			}
		}

		//画像生成クラスの初期化
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		fDip = metrics.scaledDensity;
		if(1.0f < fDip){
			fHDRate = fDip - ((fDip - 1.0f) / 2.0f);
		}else{
			fHDRate = fDip;
		}

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

		// Unset sizes default to "2x2". Only these six strings select a layout.
		String sSize = p.getString("size" + iAppWidgetNow,"2x2");
		RemoteViews rv = null;

		if(sSize.equals("2x2")) {
			rv = new RemoteViews(this.getPackageName(), R.layout.main2x2);
		} else if(sSize.equals("3x3")) {
			rv = new RemoteViews(this.getPackageName(), R.layout.main3x3);
		} else if(sSize.equals("4x1")) {
			rv = new RemoteViews(this.getPackageName(), R.layout.main4x1);
		} else if(sSize.equals("4x2")) {
			rv = new RemoteViews(this.getPackageName(), R.layout.main4x2);
		} else if(sSize.equals("4x4")) {
			rv = new RemoteViews(this.getPackageName(), R.layout.main4x4);
		} else if(sSize.equals("var")) {
			rv = new RemoteViews(this.getPackageName(), R.layout.mainvar);
		}

		boolean bUpdate = true;

		// A tap on the widget map arrives here as ACTION_BTNCLICK. It opens the app and suppresses
		// the UPDATE broadcast.
		if (in != null && in.getAction() != null &&
                in.getAction().equals("net.telbeza.AmedasWidgetService.ACTION_BTNCLICK")) {
			bUpdate = false;

			btnClicked(rv, iAppWidgetNow);
		}

		AppWidgetManager mgr = AppWidgetManager.getInstance(this);

		Intent mainIntent = new Intent(this, AmedasWidgetService.class);
		mainIntent.setAction("net.telbeza.AmedasWidgetService.ACTION_BTNCLICK");
		mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);

		// The widget id is the request code, so each widget gets a distinct PendingIntent. Extras
		// alone do not make PendingIntents differ.
		PendingIntent pending = PendingIntent.getService(
				this,
				iAppWidgetNow,
				mainIntent,
				PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.imageViewMap, pending);
		if(bLogMode){
			MyLog.v(TAG, "net.telbeza.AmedasWidgetService.ACTION_BTNCLICK");
		}

		mgr.updateAppWidget(iAppWidgetNow, rv);

		if(bUpdate){
			Intent intent = new Intent("net.telbeza.AmedasWidget.UPDATE");
			// EXTRA_APPWIDGET_ID is the string "appWidgetId", the key UnlockReceiver reads to
			// refresh only this widget. An id of 0 makes it refresh all widgets.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);
			sendBroadcast(intent);
			if(bLogMode){
				MyLog.v(TAG,"net.telbeza.AmedasWidget.UPDATE(Service,OnStart)");
			}
		}

		int id_list_size = p.getInt("id_list_size",0);
		ArrayList<Integer> id_list = new ArrayList<Integer>();
		for(int i = 0; i < id_list_size; i++){
			id_list.add(p.getInt("id_list" + i,0));
        }

		// Clears the in-progress flag of each listed widget so the receiver's 60-second guard does
		// not skip them.
		SharedPreferences.Editor editor = p.edit();
		for(int i = 0; i < id_list.size(); i++){
			editor.putBoolean("updateing" + id_list.get(i),false);
        }
		if (bCheckLock) waitUnlock(p);
		editor.apply();

		if(bLogMode){
			MyLog.v(TAG, "fin");
		}

		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if(bLogMode) MyLog.d(TAG, "onTaskRemoved");
		// Schedules a one-shot restart of this service 10 seconds after the task is removed.
		// ELAPSED_REALTIME does not wake the device.
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		PendingIntent restartServicePendingIntent =
				PendingIntent.getService(getApplicationContext(),
						1,
						restartServiceIntent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
		alarmService.set(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 10000,
				restartServicePendingIntent
		);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(bLogMode) MyLog.d(TAG, "onDestroy");
		Context mContext = this.getApplicationContext();
		//Receiverの解除
		try {
			while(true){
				mContext.unregisterReceiver(unlockReceiver);
			}
		} catch (Exception err) {
		}
		try {
			mContext.unregisterReceiver(checkLockReceiver);
		} catch (Exception err) {
		}
	}

	/**
	 * Starts AmedasAppActivity in a new separate task that is kept out of recents and passes the
	 * widget id. NEW_TASK is required when starting an activity from a service context.
	 */
	public void btnClicked(RemoteViews rv, int iAppWidgetNow) {

		if(bLogMode){
			MyLog.v(TAG,"btnClicked");
		}

		Intent	it = null;

		//アプリケーションアクティビティ起動

		it = new Intent(this, AmedasAppActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);

		startActivity(it);


		if(bLogMode){
			MyLog.v(TAG, "appWidgetId " + Integer.toString(iAppWidgetNow));
		}

	}

	/**
	 * Runs on the handler's thread. It restores the tap intent, shows the error text, clears the
	 * widget's in-progress flag and increments "widget_counter". UnlockReceiver schedules a
	 * process restart once that counter exceeds 12.
	 */
	static void setErrorWidget(Handler h,
							   final SharedPreferences p, final Context mContext,
							   final RemoteViews rv, final int iAppWidgetNow){

		h.post(new Runnable () {
			@Override
			public void run() {

				Intent mainIntent = new Intent(mContext, AmedasWidgetService.class);
				mainIntent.setAction("net.telbeza.AmedasWidgetService.ACTION_BTNCLICK");
				mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);

				PendingIntent main_pending = PendingIntent.getService(
						mContext,
						iAppWidgetNow,
						mainIntent,
						PendingIntent.FLAG_IMMUTABLE);
				rv.setOnClickPendingIntent(R.id.imageViewMap, main_pending);

				rv.setTextViewText(R.id.textViewDate, mContext.getResources().getString(R.string.widget_error_message));

				AppWidgetManager.getInstance(mContext).updateAppWidget(iAppWidgetNow, rv);

				SharedPreferences.Editor editor = p.edit();
				editor.putBoolean("updateing" + iAppWidgetNow, false);
				editor.putInt("widget_counter",p.getInt("widget_counter",0) + 1);

				if (bCheckLock) waitUnlock(p);
				editor.apply();

				if(bLogMode) MyLog.d(TAG, "Error bmp size!");
			}
		});
	}
}
