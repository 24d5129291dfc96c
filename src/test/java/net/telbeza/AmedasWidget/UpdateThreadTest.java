/*
 * Runs one widget update from start to end. setUp places a 2x2 widget, starts AmedasWidgetService
 * for it and points server_url at an ImageServer serving a temp folder. Each test stores the
 * widget's settings with setWidget, which can also write PNG files where the app will ask for
 * them, then update sends the UPDATE broadcast and polls the widget's updateing flag before
 * returning the widget's view. The tests check the drawn image and the flags, the error text and
 * counter when the image is missing, and that a widget updated within its interval is left alone.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.telbeza.stubs.ImageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/** A widget update from the UPDATE broadcast through UnlockReceiver and UpdateThread, against the stand-in server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateThreadTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;
	SharedPreferences p;
	ImageServer server;
	int iId;

	// A placed 2x2 widget and the widget service started for it as the provider starts it.
	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		p = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The server's root is the temp folder, so a file written there under a URL's path is
		// served for that URL.
		server = ImageServer.start(tmp.getRoot(), 0);
		p.edit().putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
		iId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(AmedasWidget2x2Provider.class, R.layout.main2x2);
		Robolectric.buildService(AmedasWidgetService.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iId))
				.create().startCommand(0, 0);
		// Runs what the service's create and start posted to the main thread.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// The widget set to the radar (slot 0, both rows) of 関東甲信; with bImages its rows are on the
	// server (for now and a minute on, in case the time step turns meanwhile).
	void setWidget(boolean bImages) throws Exception {
		// id_list_size and id_list0 make this widget the only one in the list the service updates.
		p.edit().putBoolean("is_active" + iId, true).putInt("image_type" + iId, 0).putInt("image_area" + iId, 3)
				.putInt("id_list_size", 1).putInt("id_list0", iId).commit();
		long lNow = System.currentTimeMillis();
		// The loop runs at most twice, for now and for now plus 60 s, so the files still match if
		// the time step turns before the update runs.
		for (long lTime = lNow; bImages && lTime <= lNow + 60000; lTime += 60000) {
			// The same getImageUrls and getImageTime calls the app makes, so the paths match the
			// requests; only each URL's path is kept, because the server maps it under its root.
			String[] sUrls = AmedasWidgetService.aiImage.getImageUrls(ctx, 0, 3, 1, 0, 0, 2,
					AmedasWidgetService.aiImage.getImageTime(0, lTime, false, 0), null, true, "");
			for (int i = 0; i < sUrls.length; i++) {
				File file = new File(tmp.getRoot(), new URL(sUrls[i]).getPath());
				file.getParentFile().mkdirs();
				Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
				// The base map is green and the radar layer blue, so the middle of the result
				// cannot be white.
				bmp.eraseColor(i == 0 ? Color.GREEN : Color.BLUE);
				try (FileOutputStream out = new FileOutputStream(file)) {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}

	// Sends UPDATE for the widget and waits (bounded) for its thread and the posted widget update.
	View update() throws Exception {
		ctx.sendBroadcast(new Intent("net.telbeza.AmedasWidget.UPDATE").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iId));
		ShadowLooper.idleMainLooper();
		// Polls for at most 100 rounds of 100 ms, about 10 s.
		for (int i = 0; i < 100 && p.getBoolean("updateing" + iId, false); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		return shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(iId);
	}

	@Test
	public void updateShowsImageAndTime() throws Exception {
		setWidget(true);
		View v = update();

		Bitmap bmp = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.imageViewMap)).getDrawable()).getBitmap();
		// The widget image is 146 dp wide, scaled by fHDRate.
		assertEquals(Math.round(146 * AmedasWidgetService.fHDRate), bmp.getWidth());
		assertNotEquals(Color.WHITE, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
		// The date is drawn in black into the image, its baseline at pos_date (15 dp).
		boolean bDate = false;
		// Looks in the left half, between 5 and 15 dp down, for any pixel whose three channels are
		// all below 60.
		for (int x = 0; x < bmp.getWidth() / 2; x++) {
			for (int y = Math.round(5 * AmedasWidgetService.fHDRate); y < Math.round(15 * AmedasWidgetService.fHDRate); y++) {
				bDate |= Color.red(bmp.getPixel(x, y)) < 60 && Color.green(bmp.getPixel(x, y)) < 60 && Color.blue(bmp.getPixel(x, y)) < 60;
			}
		}
		assertTrue(bDate);
		// The date is drawn into the image, so the text view stays empty.
		assertEquals("", ((TextView) v.findViewById(R.id.textViewDate)).getText().toString());
		assertFalse(p.getBoolean("Update" + iId, true));
		assertFalse(p.getBoolean("updateing" + iId, true));
		assertTrue(new File(p.getString("tmp_file" + iId, "")).isFile());
	}

	@Test
	public void emptiedDateSettingsStillUpdate() throws Exception {
		setWidget(true);
		// Empty date position and size must not stop the update: it still clears updateing and
		// writes its image file.
		p.edit().putString("pos_date" + iId, "").putString("size_date" + iId, "").commit();
		update();
		assertFalse(p.getBoolean("updateing" + iId, true));
		assertTrue(new File(p.getString("tmp_file" + iId, "")).isFile());
	}

	@Test
	public void missingImageShowsErrorAndCounts() throws Exception {
		// Without files the server cannot answer, so the update must show the error text and count
		// one more in widget_counter.
		setWidget(false);
		int iCounter = p.getInt("widget_counter", 0);
		View v = update();

		assertEquals(ctx.getString(R.string.widget_error_message), ((TextView) v.findViewById(R.id.textViewDate)).getText().toString());
		assertEquals(iCounter + 1, p.getInt("widget_counter", 0));
		assertFalse(p.getBoolean("updateing" + iId, true));
	}

	@Test
	public void widgetWithinIntervalIsLeftAlone() throws Exception {
		setWidget(true);
		long lLast = System.currentTimeMillis() - 60000;
		// Frequency "1", a last update one minute ago and the Update flag cleared put the widget
		// within its interval, so the update must not draw, restamp or record a file.
		p.edit().putString("update_frequency", "1").putLong("update_time" + iId, lLast).putBoolean("Update" + iId, false).commit();
		View v = update();

		assertNull(((ImageView) v.findViewById(R.id.imageViewMap)).getDrawable());
		assertEquals(lLast, p.getLong("update_time" + iId, 0));
		assertFalse(p.contains("tmp_file" + iId));
	}
}
