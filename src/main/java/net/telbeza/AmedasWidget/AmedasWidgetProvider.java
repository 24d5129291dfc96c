/*
 * Base receiver for each home-screen widget size; subclasses only supply the size label. On update
 * it records each new widget's size and check flag in the default SharedPreferences, stops and
 * then starts the update service for each widget id, and applies all the preference edits together
 * at the end. On delete it removes the deleted ids from a stored id list, and when the last widget
 * is removed it stops the service.
 */
package net.telbeza.AmedasWidget;

import android.app.ForegroundServiceStartNotAllowedException;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public abstract class AmedasWidgetProvider extends AppWidgetProvider {

	static String TAG = "AmedasWidget_awp";
	/**
	 * Loaded from debug_mode in onEnabled.
	 */
	boolean bLogMode = false;
	String sHomePackageName = null;
	
    public static final String URI_SCHEME = "amedas_widget";
    
    /**
     * このウィジェットのインスタンスが作成された時の処理
     *
     *	@note 最初に有効化された時だけ
     */
	@Override
	public void onEnabled(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		bLogMode = prefs.getBoolean(AmedasSettingActivity.DEBUGMODE_KEY, false);
		if( bLogMode ){
			MyLog.v(TAG, "onEnabled" );
		}

		super.onEnabled(context);
	}

	/**
	 * このウィジェットのインスタンスが新規または更新でホームスクリーンに追加された時の処理
	 */
	public void onUpdate (Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		if( bLogMode ){
			MyLog.v(TAG, "onUpdate" );
		}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor ed = pref.edit();

		// 新規に追加されたウィジェットに対してサイズを登録
		for( int i=0; i<appWidgetIds.length; i++){
			// A widget id with no stored size counts as new; e.g. id 42 on the 4x2 provider writes
			// size42="4x2" and check42="1". Entries that already exist are never overwritten.
			String size = pref.getString( "size" + appWidgetIds[i], "" );
			if( size.equals("")){	// 新規
				ed.putString( "size" + appWidgetIds[i], GetWidgetSize() );
				ed.putString( "check" + appWidgetIds[i], "1" );
				MyLog.v(TAG, "appWidgetId " + appWidgetIds[i] );
				MyLog.v(TAG, "size " + GetWidgetSize() );
			}
		}

		// 既存のサービスを止めておく
		for( int i=0; i<appWidgetIds.length; i++){
			Intent intent = new Intent(context, AmedasWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			context.stopService(intent);
		}
		for( int i=0; i<appWidgetIds.length; i++){
			Intent intent = new Intent(context, AmedasWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// API 25 and below use startService, and later versions use a foreground start. If the
			// system refuses a foreground start, no_dialog_app_setting is set to false in the same
			// edit batch.
			if (Build.VERSION.SDK_INT <= 25) {
				context.startService(intent);
			} else {
				try {
					context.startForegroundService(intent);
				} catch (ForegroundServiceStartNotAllowedException e) {
					// バックグラウンドからのフォアグラウンドサービス起動が許可されない場合
					ed.putBoolean( "no_dialog_app_setting", false );
					MyLog.MyPrintStackTrace(TAG, e);
				}
			}
		}
		// apply writes in the background, so the size, check and flag edits are stored together.
		ed.apply();

		if( sHomePackageName == null ){
			sHomePackageName = pref.getString("HomePackageName", null);
		}

		// DRM情報の確認
		AmedasImage.isAppPassDRM();

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Size label stored for each new widget id; each subclass returns a fixed value.
	 */
	abstract String GetWidgetSize();

	/**
	 * このウィジェットのインスタンスが削除された時の処理
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if( bLogMode ){
			MyLog.v(TAG, "onDeleted" );
		}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
		
		// 保存済みのウィジェットID数を取得
		int idListSize = pref.getInt( "id_list_size", 0 );
		// 現在のウィジェットIDを一覧化しリストへ登録
		ArrayList<Integer> idList = new ArrayList<Integer>();
		// Rebuilds the stored list from id_list0 up to id_list(size-1); a missing entry reads as
		// 0.
		for(int i=0;i<idListSize;i++){
			idList.add( pref.getInt( "id_list" + i, 0 ) );
		}
		// 現在のウィジェットのIDリストから引数で渡されたIDを削除
		for(int ids : appWidgetIds ){
			for(int i = 0; i < idList.size(); i++){
				// Unboxing makes this a comparison of values, and only the first match for each
				// deleted id is removed.
				if( ids == idList.get(i) ){
					idList.remove(i);
					break;
				}
			}
		}

		// SharedPreferencesへ保存
		SharedPreferences.Editor ed = pref.edit();
		// 削除インスタンス分を除いた個数
		ed.putInt( "id_list_size", idList.size() );
		// E.g. [5,7,9] with 7 deleted stores size 2 with id_list0=5 and id_list1=9; the old
		// id_list2 stays in storage but lies past the stored size.
		for(int i=0; i < idList.size(); i++){
			ed.putInt( "id_list" + i,  idList.get(i) );
		}
		ed.apply();

		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * このウィジェットのインスタンスがすべて削除された時の処理
	 */
	@Override
	public void onDisabled(Context context) {
		if( bLogMode ){
			MyLog.v(TAG, "onDisabled" );
		}

		// サービスの停止
		Intent serviceIntent = new Intent( context, AmedasWidgetService.class );
		// Runs after the last widget is removed; the service is identified by its component alone.
		context.stopService( serviceIntent );

		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if( bLogMode ){
			MyLog.v(TAG, "onReceive" );
		}
		
		super.onReceive(context, intent);
	}

}
