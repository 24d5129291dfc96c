/*
 * Handles a scheduled alarm broadcast by posting one notification with a randomly picked reminder
 * message that opens AmedasAppActivity when tapped. The notification channel is created first on
 * Android 8 and later, and earlier notifications are cleared before posting.
 */
package net.telbeza.AmedasWidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Random;

///////////////////////////////////////////////////////////////
// 「定時」通知用BroadcastReceiver
public class AlarmBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Holds the Context of the latest onReceive call; each broadcast overwrites it.
	 */
	Context context;
	@Override public void onReceive(Context context, Intent intent) { 
		String[] strMessArray = {
				"傘持つ前に雨チェック",
				"警報・注意報を確認しよう",
				"これから晴れる？雨降る？",
				"外は今雨降ってるかな？",
				"ホーム画面で雨チェック",
				"次の週末のお天気は？",
				"明日のお天気は確認した？",
				"お洗濯できるかな？",
				"明日は傘いるかな？",
				"天気予報をウィジェットに！"
		};
		this.context = context;
		Log.d("AlarmBroadcastReceiver","onReceive() pid=" + android.os.Process.myPid());
		
		// The ID becomes the PendingIntent request code, so alarms with different IDs get separate
		// PendingIntents; a missing extra gives 0.
		int intAlarmID = intent.getIntExtra("net.telbeza.AmedasWidget.ALARM", 0);
		// nextInt(10) returns 0 to 9, always a valid index into the ten messages.
		int n = new Random().nextInt(strMessArray.length);
		Intent appIntent = new Intent(context, AmedasAppActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, intAlarmID, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8 and later drop a notification whose channel does not exist.
		if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
			notifManager.createNotificationChannel(new NotificationChannel(
					"AmedasWidgetAlarm", "アメダスウィジェット定時通知", NotificationManager.IMPORTANCE_DEFAULT));
		}
		Notification notif = new NotificationCompat.Builder(context, "AmedasWidgetAlarm")
			.setSmallIcon(R.drawable.icon)
			.setTicker(strMessArray[n])
			.setWhen(System.currentTimeMillis())
			.setContentTitle("アメダスウィジェット")
			.setContentText(strMessArray[n])
			.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
			.setContentIntent(contentIntent)
			.build();
		// Clearing first leaves only this reminder showing, and the fixed app_name ID makes each
		// new alarm replace the last.
		notifManager.cancelAll();
		notifManager.notify(R.string.app_name, notif);
	} 
}
