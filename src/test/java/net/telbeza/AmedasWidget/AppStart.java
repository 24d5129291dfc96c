/*
 * Plays a user and the phone against a local ImageServer: it launches the main screen, places one
 * widget of each size, opens each widget from its map and picks its image type, sends screen-on so
 * the service updates every widget, then turns debug mode on and sends the log from the menu. The
 * device clock is set to the moment the folder's images are from, and the server is used both as
 * the HTTP proxy and as server_url. runServices does the system's part of stopping and starting
 * the widget service, and settle pumps the main looper between steps until background tasks end
 * and the step's condition holds. Each stage prints a line and saves screenshots.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.telbeza.stubs.ImageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the phone (Robolectric is the host) against the stand-in server, not a test of
 * the default run. mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dstart.folder=stubs/sample] [-Dstart.time=202612151200]
 * The device clock is set to start.time (Japan time), the moment the folder's images are from:
 * stubs/sample is the server as it stood at 2026-12-15 12:00, each slot's files carrying that
 * slot's newest image time then. The app reads the clock through System.currentTimeMillis(), which
 * follows Robolectric's clock only in instrumented packages, hence instrumentedPackages.
 * Screenshots go to target/start/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = {"net.telbeza.AmedasWidget"})
public class AppStart {

	// widget of each size and the image type the user picks for it on the main screen
	static final Class<?>[] cProviders = {AmedasWidget2x2Provider.class, AmedasWidget2x2ProviderSub.class, AmedasWidget3x3Provider.class,
			AmedasWidget4x1Provider.class, AmedasWidget4x2Provider.class, AmedasWidget4x4Provider.class, AmedasWidgetVariableProvider.class};
	// cProviders, iLayouts, sNames and iTypes are read together by index, so all four must keep
	// the same length and order.
	static final int[] iLayouts = {R.layout.main2x2, R.layout.main2x2, R.layout.main3x3, R.layout.main4x1, R.layout.main4x2, R.layout.main4x4, R.layout.mainvar};
	static final String[] sNames = {"2x2", "2x2sub", "3x3", "4x1", "4x2", "4x4", "var"};
	// These values are passed to spinnerImageType.setSelection and compared with iImageType, so
	// each is used as both a spinner position and an image type.
	static final int[] iTypes = {0, 2, 6, 0, AmedasImage.TYPH_INDEX, 19, 0};

	Application app;
	SharedPreferences p;
	// At most one service controller lives at a time; runServices replaces it and the finally
	// block destroys it.
	ServiceController<AmedasWidgetService> service = null;
	// Each startCommand gets the next start id, as the system would hand them out.
	int iStartId = 0;
	File fOut = new File("target/start");

	@Test
	public void start() throws Exception {
		File fFolder = new File(System.getProperty("start.folder", "stubs/sample"));
		String sTime = System.getProperty("start.time", "202612151200");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPAN);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		fOut.mkdirs();
		app = RuntimeEnvironment.getApplication();
		p = PreferenceManager.getDefaultSharedPreferences(app);

		// The port is read back from the server, so the proxy and server_url below use whatever
		// port it got.
		ImageServer server = ImageServer.start(fFolder, 0);
		// As the HTTP proxy, the server receives the app's plain HTTP requests whatever host they
		// name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		try {
			// The clock is set before any screen or widget exists, so every image time the app
			// works out matches the folder's files.
			SystemClock.setCurrentTimeMillis(sdf.parse(sTime).getTime());
			new File(MyLog.getLogPath()).getParentFile().mkdirs();	// the app's files folder on a phone
			p.edit().putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
			say("server " + fFolder + " on port " + server.getPort() + ", device clock " + sTime + " JST");

			// the launcher opens the app
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			assertNotNull("no launcher activity", launch);
			ActivityController<AmedasAppActivity> main = Robolectric.buildActivity(AmedasAppActivity.class, launch).setup();
			// The condition is always true here, so this waits only for download tasks and the
			// looper.
			settle(() -> true);
			say("main screen: " + main.get().textViewTime.getText());
			save(main.get().getWindow().getDecorView(), "main.png");
			// The controller is kept so the main screen can be restarted later for the log step.
			main.pause().stop();

			// the home screen places a widget of each size: createWidget runs the provider's onUpdate, which starts the service
			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
			int[] iIds = new int[cProviders.length];
			for (int i = 0; i < cProviders.length; i++) {
				// The cast is unchecked, but every entry of cProviders is an AppWidgetProvider
				// subclass.
				iIds[i] = widgets.createWidget((Class<? extends AppWidgetProvider>) cProviders[i], iLayouts[i]);
				runServices();
				settle(() -> true);
				say("widget " + sNames[i] + " placed, id " + iIds[i]);
			}

			// the user taps each widget's map, which opens the main screen for it, and picks its image
			for (int i = 0; i < iIds.length; i++) {
				final int iId = iIds[i];
				// The click fires the map's pending intent; the services it starts are run next,
				// and the activity it starts is read from the shadow.
				widgets.getViewFor(iId).findViewById(R.id.imageViewMap).performClick();
				runServices();
				Intent open = shadowOf(app).getNextStartedActivity();
				assertNotNull("map tap opened nothing", open);
				ActivityController<AmedasAppActivity> forWidget = Robolectric.buildActivity(AmedasAppActivity.class, open).setup();
				settle(() -> !p.getBoolean("updateing" + iId, false));
				// The selection is only changed when it differs, because setting a spinner to its
				// current position does not call its listener, so no update would start and
				// nothing new would appear.
				if (forWidget.get().iImageType != iTypes[i]) {
					forWidget.get().spinnerImageType.setSelection(iTypes[i]);
					settle(() -> !p.getBoolean("updateing" + iId, false));
				}
				say("widget " + sNames[i] + " set to " + forWidget.get().aiImageApp.getTypeName(p.getInt("image_type" + iId, 0)) + ": " + forWidget.get().textViewTime.getText());
				forWidget.pause().stop().destroy();
			}

			// screen on: the widget service updates every widget
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			// Waits until no placed widget still has its updateing flag set.
			settle(() -> {
				for (int iId : iIds) {
					if (p.getBoolean("updateing" + iId, false)) return false;
				}
				return true;
			});
			for (int i = 0; i < iIds.length; i++) {
				View v = widgets.getViewFor(iIds[i]);
				say("widget " + sNames[i] + ": " + p.getString("tmp_file" + iIds[i], "") + " " + ((TextView) v.findViewById(R.id.textViewDate)).getText());
				save(v, "widget_" + sNames[i] + ".png");
			}

			// debug mode on (as the settings screen's switch stores it), then the main screen's menu sends the log
			p.edit().putBoolean(AmedasSettingActivity.DEBUGMODE_KEY, true).commit();
			// Debug mode is stored before the restart so that onPrepareOptionsMenu shows the
			// send-log item.
			main.restart().resume();
			File fUploads = new File(fFolder, "uploads");
			// The count is taken first so that a new upload is noticed even when the folder
			// already holds files.
			int iBefore = fUploads.exists() ? fUploads.list().length : 0;
			RoboMenu menu = new RoboMenu(main.get());
			main.get().onCreateOptionsMenu(menu);
			main.get().onPrepareOptionsMenu(menu);
			MenuItem item = null;
			for (int i = 0; i < menu.size(); i++) {
				// The item is found by its visible title.
				if (menu.getItem(i).isVisible() && "ログ送信".contentEquals(menu.getItem(i).getTitle())) item = menu.getItem(i);
			}
			assertNotNull("no visible send-log item", item);
			main.get().onOptionsItemSelected(item);
			// settle gives up silently after 30 s, so the assert below is what fails the run when
			// no upload arrived.
			settle(() -> fUploads.exists() && iBefore < fUploads.list().length);
			assertTrue("the log did not land in " + fUploads, fUploads.exists() && iBefore < fUploads.list().length);
			say("log sent: " + fUploads + " holds " + fUploads.list().length + " file(s), log file left: " + new File(MyLog.getLogPath()).exists());
			main.pause().stop().destroy();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			if (service != null) service.destroy();
			server.stop();
		}
	}

	/** The system's part: stops, then starts, the widget service as the app asked, one instance at a time. */
	void runServices() {
		// Pending stops are drained before starts, so a stop followed by a start gives a freshly
		// created service.
		while (shadowOf(app).getNextStoppedService() != null) {
			if (service != null) service.destroy();
			service = null;
		}
		Intent in;
		while ((in = shadowOf(app).getNextStartedService()) != null) {
			// The first start creates the service; later starts reach the running instance with
			// the new intent, as onStartCommand does on a device.
			service = (service == null) ? Robolectric.buildService(AmedasWidgetService.class, in).create() : service.withIntent(in);
			service.startCommand(0, ++iStartId);
		}
	}

	/** Runs the main thread until the download tasks are done and bDone holds (30 s at most). */
	void settle(BooleanSupplier bDone) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// 600 rounds of at least 50 ms bound the wait at about 30 s.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			// A finished task may post work to the main thread, so the pool being empty, the
			// condition and the looper being idle must all hold in the same round.
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && bDone.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle()) {
				// The short sleep and last idle pick up anything posted just as the last task
				// ended.
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(50);
		}
		say("gave up waiting after 30 s");
	}

	void save(View v, String sName) throws Exception {
		// Widget views are never laid out by a window, so they are measured at their natural size
		// before drawing.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		// The size is at least 1x1 because Bitmap.createBitmap rejects zero width or height.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(new File(fOut, sName))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("saved " + new File(fOut, sName) + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}

	static void say(String s) {
		System.out.println("AppStart: " + s);
	}
}
