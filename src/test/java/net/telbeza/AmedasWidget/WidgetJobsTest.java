/*
 * Drives the widget providers, AmedasWidgetService, its static unlockReceiver and
 * AlarmBroadcastReceiver under Robolectric, and checks their effects through default
 * SharedPreferences and the shadowed app, notification, alarm and widget managers. placeWidget
 * creates a widget, which runs the provider's onUpdate, and returns the service Intent that the
 * provider started. startServiceFor then feeds such an Intent to the service. Broadcasts sent to
 * the registered receivers are handled only after the main looper is idled. Per-widget state is
 * kept in preference keys that end with the widget id, such as size, check, image_type and the
 * id_list entries.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** Widget jobs: place, remove, service start, map tap, CLOSE, reminder, task removed, location request. */
@RunWith(AppTestRunner.class)
public class WidgetJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	SharedPreferences p;
	ShadowAppWidgetManager widgets;
	/**
	 * Holds MyLog's path from before setUp so tearDown can put it back for later tests.
	 */
	String sOldLogPath;

	@Before
	public void setUp() throws Exception {
		// the providers log unconditionally: keep it out of the phone's path
		sOldLogPath = MyLog.sLogFilePath;
		// A fresh file in the per-test folder, so each test starts with its own empty log.
		MyLog.sLogFilePath = tmp.newFile("awlog.txt").getPath();
		app = RuntimeEnvironment.getApplication();
		p = PreferenceManager.getDefaultSharedPreferences(app);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		MyLog.sLogFilePath = sOldLogPath;
	}

	/** The home screen places a widget: the provider's onUpdate runs; returns the service start it asked for. */
	Intent placeWidget(Class<? extends AppWidgetProvider> cProvider, int iLayout, String sSize) {
		// createWidget instantiates the provider and calls its onUpdate with the new id, so the
		// preferences and service intents below come from that call.
		int iId = widgets.createWidget(cProvider, iLayout);
		assertEquals(sSize, p.getString("size" + iId, ""));
		assertEquals("1", p.getString("check" + iId, ""));
		ShadowApplication sa = shadowOf(app);
		// getNextStoppedService and getNextStartedService remove the intent they return, so each
		// placeWidget call sees only the stop and start of its own widget; this is why
		// placeEachSize can call it seven times in a row.
		Intent stopped = sa.getNextStoppedService();
		assertEquals(iId, stopped.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		Intent started = sa.getNextStartedService();
		assertEquals(AmedasWidgetService.class.getName(), started.getComponent().getClassName());
		assertEquals(iId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return started;
	}

	@Test
	public void placeEachSize_storesSizeAndCheck_startsService() {
		// Each provider class stores its own size string; the Sub variant of 2x2 also stores
		// "2x2", and the variable provider stores "var".
		placeWidget(AmedasWidget2x2Provider.class, R.layout.main2x2, "2x2");
		placeWidget(AmedasWidget2x2ProviderSub.class, R.layout.main2x2, "2x2");
		placeWidget(AmedasWidget3x3Provider.class, R.layout.main3x3, "3x3");
		placeWidget(AmedasWidget4x1Provider.class, R.layout.main4x1, "4x1");
		placeWidget(AmedasWidget4x2Provider.class, R.layout.main4x2, "4x2");
		placeWidget(AmedasWidget4x4Provider.class, R.layout.main4x4, "4x4");
		placeWidget(AmedasWidgetVariableProvider.class, R.layout.mainvar, "var");
	}

	@Test
	public void existingWidgetKeepsItsSize() {
		// In a fresh test the first id that createWidget gives is 1, as asserted below, so
		// onUpdate finds existing size and check entries for it and must leave them unchanged.
		p.edit().putString("size1", "4x4").putString("check1", "0").commit();
		int iId = widgets.createWidget(AmedasWidget2x2Provider.class, R.layout.main2x2);
		assertEquals(1, iId);
		assertEquals("4x4", p.getString("size1", ""));
		assertEquals("0", p.getString("check1", ""));
	}

	@Test
	public void removeWidgets_packsIdList_lastOneStopsService() {
		// The id list is kept as a count in id_list_size plus the entries id_list0, id_list1 and
		// so on.
		p.edit().putInt("id_list_size", 3).putInt("id_list0", 5).putInt("id_list1", 7)
				.putInt("id_list2", 9).commit();
		AmedasWidgetProvider provider = new AmedasWidget4x2Provider();
		// Removing 7 and 42 from [5, 7, 9]: 42 is not listed and is ignored, and 9 moves from
		// index 2 to 1, so the list stays packed as [5, 9].
		provider.onDeleted(app, new int[]{7, 42});
		assertEquals(2, p.getInt("id_list_size", 0));
		assertEquals(5, p.getInt("id_list0", 0));
		assertEquals(9, p.getInt("id_list1", 0));

		provider.onDeleted(app, new int[]{5, 9});
		// A default of -1 shows that the size 0 was actually written, not just missing.
		assertEquals(0, p.getInt("id_list_size", -1));
		// Once the list is empty and onDisabled has run, a stop of AmedasWidgetService is
		// recorded.
		provider.onDisabled(app);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(AmedasWidgetService.class.getName(), stopped.getComponent().getClassName());
	}

	/** Starts the widget service as the system does for the intent a provider (or a map tap) sent. */
	ServiceController<AmedasWidgetService> startServiceFor(Intent in) {
		// Runs onCreate and then onStartCommand with flags 0 and startId 1; get returns the live
		// service for its state to be inspected.
		return Robolectric.buildService(AmedasWidgetService.class, in).create().startCommand(0, 1);
	}

	@Test
	public void serviceStart_foreground_migratesToVersion13_registersReceivers_close() {
		Intent in = placeWidget(AmedasWidget4x2Provider.class, R.layout.main4x2, "4x2");
		int iId = in.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// data version 8: area renumbering (8), type shift (10) and the type 2/3 fold (11) all apply
		p.edit().putInt("data_version", 8).putInt("id_list_size", 2)
				.putInt("id_list0", iId).putInt("image_type" + iId, 21).putInt("image_area" + iId, 2)
				.putInt("id_list1", 77).putInt("image_type77", 3).putInt("image_area77", 0).commit();

		// The migration follows id_list rather than the placed widgets, so widget 77, which was
		// never placed, is migrated as well: iId goes from type 21 and area 2 to 18 and 5, and 77
		// goes from type 3 to 1 with area 0 unchanged.
		AmedasWidgetService service = startServiceFor(in).get();

		// The service must have gone to the foreground with a notification on the "AmedasWidget"
		// channel.
		Notification fg = shadowOf(service).getLastForegroundNotification();
		assertNotNull(fg);
		assertEquals("AmedasWidget", fg.getChannelId());
		assertEquals(13, p.getInt("data_version", 0));
		assertEquals(18, p.getInt("image_type" + iId, -1));
		assertEquals(5, p.getInt("image_area" + iId, -1));
		assertEquals(1, p.getInt("image_type77", -1));
		assertEquals(0, p.getInt("image_area77", -1));
		assertTrue(p.getBoolean("Update" + iId, false));
		assertTrue(p.getBoolean("Update77", false));
		assertEquals("0", p.getString("update_type_set", ""));

		List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
		ShadowApplication.Wrapper unlock = null;
		// The assertNull inside the loop fails if the same receiver object was registered twice.
		for (ShadowApplication.Wrapper w : receivers) {
			if (w.getBroadcastReceiver() == AmedasWidgetService.unlockReceiver) {
				assertNull("registered once", unlock);
				unlock = w;
			}
		}
		assertNotNull(unlock);
		for (String sAction : Arrays.asList(Intent.ACTION_SCREEN_ON, "net.telbeza.AmedasWidget.UPDATE",
				"net.telbeza.AmedasWidget.UPDATEALL", "net.telbeza.AmedasWidget.CLOSE")) {
			assertTrue(sAction, unlock.getIntentFilter().hasAction(sAction));
		}
		// The receiver listens for screen-on but not for unlock (USER_PRESENT).
		assertFalse(unlock.getIntentFilter().hasAction(Intent.ACTION_USER_PRESENT));
		// the first update was requested for this widget
		Intent update = null;
		// Keeps the last UPDATE broadcast; if none was sent, update stays null and the next line
		// fails with a NullPointerException.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("net.telbeza.AmedasWidget.UPDATE".equals(b.getAction())) update = b;
		}
		assertEquals(iId, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// CLOSE removes notification 0 and leaves the others
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager snm = shadowOf(nm);
		// Notifications 0 and 5 are posted by the test itself; CLOSE is delivered to the receiver
		// only when the looper is idled below.
		nm.notify(0, new Notification.Builder(app, "AmedasWidget").setSmallIcon(R.drawable.icon).build());
		nm.notify(5, new Notification.Builder(app, "AmedasWidget").setSmallIcon(R.drawable.icon).build());
		app.sendBroadcast(new Intent("net.telbeza.AmedasWidget.CLOSE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(snm.getNotification(0));
		assertNotNull(snm.getNotification(5));
	}

	@Test
	public void mapTap_opensMainScreenForThatWidget() throws Exception {
		Intent in = placeWidget(AmedasWidget3x3Provider.class, R.layout.main3x3, "3x3");
		int iId = in.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		startServiceFor(in);
		// Clears the start from placing the widget, so the next started service is the one caused
		// by the tap.
		shadowOf(app).clearStartedServices();

		// the service wired the widget's map to itself: the home screen sends that PendingIntent on a tap
		int iTag = (Integer) Class.forName("com.android.internal.R$id").getField("pending_intent_tag").get(null);
		PendingIntent pi = (PendingIntent) widgets.getViewFor(iId).findViewById(R.id.imageViewMap).getTag(iTag);
		// The PendingIntent targets the service, so the tap shows up as a started service with the
		// BTNCLICK action and not as a broadcast.
		pi.send();
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals("net.telbeza.AmedasWidgetService.ACTION_BTNCLICK", tap.getAction());
		// Cleared so the loop at the end sees only broadcasts sent while the tap was handled.
		shadowOf(app).clearBroadcastIntents();

		startServiceFor(tap);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, AmedasAppActivity.class), open.getComponent());
		assertEquals(iId, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// a tap requests no update
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			assertFalse("net.telbeza.AmedasWidget.UPDATE".equals(b.getAction()));
		}
	}

	@Test
	public void reminder_postsOneOfTenLines_opensMainScreen() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because notification 3 is posted first, a count of 1 afterwards shows that the receiver
		// cancels earlier notifications and keeps only its own, posted under the id
		// R.string.app_name.
		nm.notify(3, new Notification.Builder(app, "AmedasWidget").setSmallIcon(R.drawable.icon).build());
		// The extra value 4 comes back as the request code of the content PendingIntent, checked
		// at the end.
		new AlarmBroadcastReceiver().onReceive(app, new Intent().putExtra("net.telbeza.AmedasWidget.ALARM", 4));

		ShadowNotificationManager snm = shadowOf(nm);
		assertEquals(1, snm.size());
		Notification n = snm.getNotification(R.string.app_name);
		// The channel must be present in the manager, so the receiver has to create it and not
		// just name it.
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertEquals("アメダスウィジェット", shadowOf(n).getContentTitle().toString());
		String sText = shadowOf(n).getContentText().toString();
		assertEquals(sText, n.tickerText.toString());
		// Which line is picked is not fixed, so the test only checks that the text is one of the
		// ten.
		assertTrue(sText, Arrays.asList("傘持つ前に雨チェック", "警報・注意報を確認しよう", "これから晴れる？雨降る？",
				"外は今雨降ってるかな？", "ホーム画面で雨チェック", "次の週末のお天気は？", "明日のお天気は確認した？",
				"お洗濯できるかな？", "明日は傘いるかな？", "天気予報をウィジェットに！").contains(sText));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AmedasAppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, shadowOf(n.contentIntent).getRequestCode());
	}

	@Test
	public void locationAskedOfPlayServicesAfter3Min() {
		startServiceFor(placeWidget(AmedasWidget2x2Provider.class, R.layout.main2x2, "2x2"));
		// With the last location update 60 s ago, UPDATE leaves location_updated true; at 181 s,
		// just past 180000 ms, the flag is cleared and a GoogleApiClient is created.
		p.edit().putBoolean("location_updated", true).putLong("location_updated_time", System.currentTimeMillis() - 60000).commit();
		app.sendBroadcast(new Intent("net.telbeza.AmedasWidget.UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.getBoolean("location_updated", false));

		p.edit().putLong("location_updated_time", System.currentTimeMillis() - 181000).commit();
		app.sendBroadcast(new Intent("net.telbeza.AmedasWidget.UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.getBoolean("location_updated", true));
		assertNotNull(((UnlockReceiver) AmedasWidgetService.unlockReceiver).mGoogleApiClient);

		// a client left connected (no last location) is reconnected, so onConnected asks again
		GoogleApiClient client = mock(GoogleApiClient.class);
		// Setting the field to the mock makes the next UPDATE use it, and the time is moved back
		// 181 s again so that the 3-minute check passes once more.
		when(client.isConnected()).thenReturn(true);
		((UnlockReceiver) AmedasWidgetService.unlockReceiver).mGoogleApiClient = client;
		p.edit().putLong("location_updated_time", System.currentTimeMillis() - 181000).commit();
		app.sendBroadcast(new Intent("net.telbeza.AmedasWidget.UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		verify(client).reconnect();
	}

	@Test
	public void taskRemoved_schedulesServiceRestartIn10s() {
		// Built with no intent and only create(), so onStartCommand never runs and the alarm can
		// come only from onTaskRemoved.
		AmedasWidgetService service = Robolectric.buildService(AmedasWidgetService.class).create().get();
		// Robolectric's clock does not advance on its own, so the trigger time equals exactly this
		// reading plus 10000 ms.
		long lNow = SystemClock.elapsedRealtime();
		service.onTaskRemoved(null);

		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = sam.getNextScheduledAlarm();
		// ELAPSED_REALTIME counts time since boot and does not wake a sleeping device.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(lNow + 10000, alarm.getTriggerAtMs());
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AmedasWidgetService.class.getName(), restart.getComponent().getClassName());
		// The alarm's PendingIntent is a service one, so when it fires it starts
		// AmedasWidgetService directly.
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
	}
}
