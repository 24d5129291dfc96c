/*
 * Robolectric tests drive AmedasAppActivity against ImageServer, which serves the files written
 * under a temporary folder. Each test writes gray PNGs at the paths AmedasImage gives for the
 * current image time with serve, then opens the screen with start, optionally for a widget id.
 * waitFor then pumps the main looper until iDownloadCounter shows the downloads have arrived.
 * setUp points server_url at the server's port before any activity starts, and tearDown stops the
 * server. The tests cover type, area, time and tile changes, widget settings copied both ways, the
 * menu screens, typhoon data, the zoom cap and link taps.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import net.telbeza.stubs.AdStandIn;
import net.telbeza.stubs.ImageServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The main screen against the stand-in image server, serving PNGs under the names
 * AmedasImage gives for the wall clock's time.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AmedasAppActivityTest {

	/**
	 * Root of the served files; each test gets a fresh folder, so only what serve writes there can
	 * be fetched.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ImageServer server;
	Context ctx;
	SharedPreferences p;
	/**
	 * Computes the same times, URLs and texts as the app, so the assertions can match them.
	 */
	AmedasImage ai = new AmedasImage(false);

	@Before
	public void setUp() throws Exception {
		// image times follow the wall clock in 5-minute steps: start well inside one step
		long lInStep = System.currentTimeMillis() % 300000;
		// In the last 15 s of a 5-minute step, this sleeps until 1 s past the next step so serve
		// and the activity see the same image time; e.g. 290000 ms into the step sleeps 11000 ms.
		if (285000 < lInStep) Thread.sleep(301000 - lInStep);
		// The port actually in use is read back with getPort.
		server = ImageServer.start(tmp.getRoot(), 0);
		ctx = RuntimeEnvironment.getApplication();
		p = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so the URL is in place before the activity reads it.
		p.edit().putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	long time(int iType, int iPrev) {
		// Uses the current time without half mode, so it must run within the same 5-minute step as
		// the activity.
		return ai.getImageTime(iType, System.currentTimeMillis(), false, iPrev);
	}

	/** Writes the rows of one image (512 px, tiles 1024 px) where the server serves them. */
	void serve(int iType, int iArea, int iX, int iY, int iZoom, int iPrev) throws Exception {
		// Tile-mode images are 1024 px square, the others 512 px; every row of the image gets the
		// same gray PNG.
		int iSize = ai.isTileMode(iType, iArea) ? 1024 : 512;
		Bitmap bmp = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Every URL returned for these arguments becomes a file at that URL's path under the
		// folder.
		for (String s : ai.getImageUrls(ctx, iType, iArea, 1, iX, iY, iZoom, time(iType, iPrev), null, true, "")) {
			File f = new File(tmp.getRoot(), new URL(s).getPath());
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), out.toByteArray());
		}
	}

	/** Lets the download tasks run on their threads and their results reach the main looper. */
	static void waitFor(BooleanSupplier b) throws Exception {
		// Up to 500 rounds of about 10 ms, so roughly 5 s pass before the final assertion fails.
		for (int i = 0; i < 500 && !b.getAsBoolean(); i++) {
			// Runs work posted to the main looper, where results from the download threads arrive.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(b.getAsBoolean());
	}

	AmedasAppActivity start(int iWidgetId) throws Exception {
		Intent intent = new Intent(ctx, AmedasAppActivity.class);
		// 0 means no widget id extra, so the screen opens on its own.
		if (iWidgetId != 0) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
		AmedasAppActivity a = Robolectric.buildActivity(AmedasAppActivity.class, intent).setup().get();
		// start always waits for the first download, so each test's later counts begin at 2.
		waitFor(() -> a.iDownloadCounter == 1);
		return a;
	}

	@Test
	public void startShowsNewestImageTimeAndAd() throws Exception {
		serve(0, 0, 0, 0, 0, 0);
		AmedasAppActivity a = start(0);

		assertEquals(512, a.imageViewBitmap.getDrawable().getIntrinsicWidth());
		assertTrue(a.sDisplayImagePath.contains("radar_0-" + AmedasImage.formatTime("yyyyMMddHHmm", time(0, 0))));
		assertEquals(ai.getTimeText(0, 0, 0, time(0, 0)), a.textViewTime.getText().toString());
		assertEquals(Color.argb(255, 64, 64, 255), ((ColorDrawable) a.relativeLayoutCache.getBackground()).getColor());
		assertTrue(a.frameLayoutAd.getChildAt(0) instanceof AdStandIn);
		assertTrue(p.getBoolean("app_running", false));
	}

	@Test
	public void typeAreaAndSeekBarLoadTheirImages() throws Exception {
		serve(0, 0, 0, 0, 0, 0);
		serve(1, 0, 0, 0, 0, 0);
		serve(1, 3, 0, 0, 0, 0);
		serve(1, 3, 0, 0, 0, 2);
		AmedasAppActivity a = start(0);

		a.spinnerImageType.setSelection(1);
		waitFor(() -> a.iDownloadCounter == 2);
		assertTrue(a.sDisplayImagePath.contains("amedas_rain_0-"));
		a.spinnerImageArea.setSelection(3);
		waitFor(() -> a.iDownloadCounter == 3);
		assertTrue(a.sDisplayImagePath.contains("amedas_rain_3-"));

		// Progress 2 means two steps back: the path carries time(1, 2), and iDisplayPrev for type
		// 1 records 2.
		a.seekBarTime.setProgress(2);
		waitFor(() -> a.iDownloadCounter == 4);
		assertTrue(a.sDisplayImagePath.contains("amedas_rain_3-" + AmedasImage.formatTime("yyyyMMddHHmm", time(1, 2))));
		assertEquals(ai.getTimeText(1, 3, 2, time(1, 2)), a.textViewTime.getText().toString());
		assertEquals(2, (int) a.iDisplayPrev.get(1));
	}

	@Test
	public void missingEarlierImageStepsSeekBarBack() throws Exception {
		serve(0, 0, 0, 0, 0, 0);
		AmedasAppActivity a = start(0);

		a.seekBarTime.setProgress(1);
		// A red background of relativeLayoutCache marks the failed load.
		waitFor(() -> ((ColorDrawable) a.relativeLayoutCache.getBackground()).getColor() == Color.RED);
		// Advances the looper clock by 200 ms so work posted with a delay can run before the next
		// download is counted.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		waitFor(() -> a.iDownloadCounter == 2);
		assertEquals(0, a.seekBarTime.getProgress());
		assertEquals(ai.getTimeText(0, 0, 0, time(0, 0)), a.textViewTime.getText().toString());
	}

	@Test
	public void tileSlotPannedLoadsNeighbourTile() throws Exception {
		serve(0, 0, 0, 0, 0, 0);
		serve(19, 0, 6, 2, 3, 0);
		serve(19, 0, 7, 2, 3, 0);
		AmedasAppActivity a = start(0);
		a.spinnerImageType.setSelection(19);
		waitFor(() -> a.iDownloadCounter == 2);
		assertEquals(6, (int) a.iDisplayTileX.get(19));

		// the point one tile right of the image's middle to the view's middle
		a.imageViewBitmap.tileMoveTo(768, 512);
		waitFor(() -> a.iDownloadCounter == 3);
		assertEquals(7, (int) a.iDisplayTileX.get(19));
		assertEquals(2, (int) a.iDisplayTileY.get(19));
		assertTrue(a.sDisplayImagePath.contains("keihou_3_7_2-"));
	}

	@Test
	public void openedForWidgetShowsItsImageAndStoresTheChosenOne() throws Exception {
		p.edit().putString("size42", "2x2").putInt("image_type42", 1).putInt("image_area42", 3).putInt("image_prev42", 1).commit();
		serve(1, 3, 0, 0, 0, 1);
		serve(1, 4, 0, 0, 0, 1);
		AmedasAppActivity a = start(42);
		assertEquals(1, a.spinnerImageType.getSelectedItemPosition());
		assertEquals(3, a.spinnerImageArea.getSelectedItemPosition());
		assertEquals(1, a.seekBarTime.getProgress());
		assertTrue(a.sDisplayImagePath.contains("amedas_rain_3-" + AmedasImage.formatTime("yyyyMMddHHmm", time(1, 1))));

		// Cleared so that get(0) below is the broadcast caused by the area change.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// Changing the area writes the widget's setup back under id 42, adds 42 to id_list, sets
		// Update42 and broadcasts the widget update.
		a.spinnerImageArea.setSelection(4);
		waitFor(() -> a.iDownloadCounter == 2);
		assertEquals(1, p.getInt("image_type42", -1));
		assertEquals(4, p.getInt("image_area42", -1));
		assertEquals(1, p.getInt("image_prev42", -1));
		assertEquals(1, p.getInt("image_layer_index42", -1));
		assertTrue(p.getBoolean("is_active42", false));
		assertTrue(p.getBoolean("Update42", false));
		assertEquals(1, p.getInt("id_list_size", 0));
		assertEquals(42, p.getInt("id_list0", 0));
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("net.telbeza.AmedasWidget.UPDATE", sent.getAction());
		assertEquals(42, sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void widgetSettingsCopiedToTheScreenAndBack() throws Exception {
		// Widget keys carry the id suffix; opening the setting menu copies them into the plain
		// keys, and the returned result copies the plain keys back.
		p.edit().putString("size42", "var").putString("pos_date42", "20").putBoolean("draw_date42", false).commit();
		serve(0, 0, 0, 0, 0, 0);
		AmedasAppActivity a = start(42);

		assertTrue(shadowOf(a).clickMenuItem(AmedasAppActivity.MENU_WIDGET_SETTING));
		assertEquals("20", p.getString("pos_date", ""));
		assertFalse(p.getBoolean("draw_date", true));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("variable", false));
		Robolectric.buildActivity(AmedasWidgetSettingActivity.class, started).setup();	// the var widget's skin is "1"
		p.edit().putString("size_date", "18").commit();

		// Reset so the assertion below shows that receiving the result sets it again.
		p.edit().putBoolean("Update42", false).commit();
		// Even RESULT_CANCELED copies the settings back.
		shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("1", p.getString("skin_type42", ""));
		assertEquals("18", p.getString("size_date42", ""));
		assertEquals("20", p.getString("pos_date42", ""));
		assertFalse(p.getBoolean("draw_date42", true));
		assertTrue(p.getBoolean("Update42", false));
	}

	@Test
	public void donationFromSettingsAnswersUnpaid() throws Exception {
		serve(0, 0, 0, 0, 0, 0);
		AmedasAppActivity a = start(0);

		assertTrue(shadowOf(a).clickMenuItem(AmedasAppActivity.MENU_APP_SETTING));
		Intent started = shadowOf(a).getNextStartedActivity();
		AmedasSettingActivity settings = Robolectric.buildActivity(AmedasSettingActivity.class, started).setup().get();
		android.preference.Preference pref = settings.findPreference(AmedasSettingActivity.DONATION_KEY);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		shadowOf(a).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("寄付は完了しませんでした", ShadowToast.getTextOfLatestToast());
	}

	static IntentFilter unlockFilter(Context ctx) {
		IntentFilter filter = null;
		for (ShadowApplication.Wrapper w : shadowOf((Application) ctx).getRegisteredReceivers()) {
			// Matches the service's static unlockReceiver; the last match wins, and the result is
			// null if it is not registered.
			if (w.getBroadcastReceiver() == AmedasWidgetService.unlockReceiver) filter = w.getIntentFilter();
		}
		return filter;
	}

	@Test
	public void changedUpdateTimingFromSettingsReachesTheService() throws Exception {
		// Starting the service for a 2x2 widget first registers the unlock receiver for
		// ACTION_SCREEN_ON.
		int iId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(AmedasWidget2x2Provider.class, R.layout.main2x2);
		Robolectric.buildService(AmedasWidgetService.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iId))
				.create().startCommand(0, 0);
		assertTrue(unlockFilter(ctx).hasAction(Intent.ACTION_SCREEN_ON));
		serve(0, 0, 0, 0, 0, 0);
		AmedasAppActivity a = start(0);

		assertTrue(shadowOf(a).clickMenuItem(AmedasAppActivity.MENU_APP_SETTING));
		Intent started = shadowOf(a).getNextStartedActivity();
		Robolectric.buildActivity(AmedasSettingActivity.class, started).setup();
		// update_type 1 with update_home_button makes the receiver listen for user-present and
		// close-system-dialogs instead of screen-on.
		p.edit().putString("update_type", "1").putBoolean("update_home_button", true).commit();
		shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
		IntentFilter filter = unlockFilter(ctx);
		assertTrue(filter.hasAction(Intent.ACTION_USER_PRESENT));
		assertTrue(filter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		assertFalse(filter.hasAction(Intent.ACTION_SCREEN_ON));
	}

	@Test
	public void typhoonSlotFetchesTyphoonsIntoAreaSpinner() throws Exception {
		serve(0, 0, 0, 0, 0, 0);
		serve(20, 0, 0, 0, 0, 0);
		// The analysis JSON lists one typhoon.
		Files.write(new File(tmp.getRoot(), "taihu-analysis.json").toPath(),
				"{\"typhoons\":[{\"no\":\"2615\",\"name\":\"台風15号\"}]}".getBytes(StandardCharsets.UTF_8));
		AmedasAppActivity a = start(0);

		a.spinnerImageType.setSelection(20);
		// The area spinner grows to two entries with the typhoon's name second, and the JSON is
		// kept in the app's files dir.
		waitFor(() -> a.spinnerImageArea.getCount() == 2);
		assertEquals("台風15号", a.spinnerImageArea.getItemAtPosition(1));
		assertTrue(new File(ctx.getFilesDir(), "taihu-analysis.json").exists());
	}

	@Test
	public void doubleTapAtTheLastTileZoomStopsAtTheScaleCap() throws Exception {
		// Widget 7 opens on tile 112,50 at zoom 7.
		p.edit().putInt("image_type7", 19).putInt("tile_x7", 112).putInt("tile_y7", 50).putInt("tile_zoom7", 7).commit();
		serve(19, 0, 112, 50, 7, 0);
		AmedasAppActivity a = start(7);
		ScalableView v = a.imageViewBitmap;
		// The expected cap is 5.5 times density times view width over image width, e.g. density 1,
		// a 320 px view and a 1024 px image give 1.71875.
		float fCap = 5.5f * ctx.getResources().getDisplayMetrics().density * v.getWidth() / v.getDrawable().getIntrinsicWidth();
		long lNow = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at 10,10 form a double tap.
		for (int iTap = 0; iTap < 2; iTap++) {
			v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + iTap * 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + iTap * 100 + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals(fCap, v.getZoom(), 0.001f);
		// The tile zoom stays at 7.
		assertEquals(7, (int) a.iDisplayTileZoom.get(19));
	}

	@Test
	public void warningLinkTapAtZoom7AsksThenOpensItsPage() throws Exception {
		// a widget showing the warning map at zoom 7, its image's middle near a link box's middle
		JSONArray ja = new JSONArray(new String(ctx.getAssets().open("linkpos_keihou.json").readAllBytes(), StandardCharsets.UTF_8));
		int iLink = 0;
		float[] fMid = new float[2];
		// Walks from the last box down, so the lowest index whose centre lies within 100 px (both
		// axes summed) of a 256 px grid point is kept.
		for (int i = ja.length() - 1; 0 <= i; i--) {
			JSONArray b = ja.getJSONArray(i);
			// Box centre relative to the middle (512,512) of the 1024 px image.
			float fX = (b.getInt(0) + b.getInt(2)) / 2f - 512, fY = (b.getInt(1) + b.getInt(3)) / 2f - 512;
			if (Math.abs(fX - Math.round(fX / 256) * 256) + Math.abs(fY - Math.round(fY / 256) * 256) < 100) {
				iLink = i;
				fMid = new float[] {fX + 512, fY + 512};
			}
		}
		// Picks the tile that puts the image middle on that grid point, e.g. a centre 300 px right
		// of the middle gives tile x round(1.17) = 1.
		int iX = Math.round((fMid[0] - 512) / 256), iY = Math.round((fMid[1] - 512) / 256);
		p.edit().putInt("image_type7", 19).putInt("tile_x7", iX).putInt("tile_y7", iY).putInt("tile_zoom7", 7).commit();
		serve(19, 0, iX, iY, 7, 0);
		AmedasAppActivity a = start(7);
		assertEquals(7, (int) a.iDisplayTileZoom.get(19));

		float[] v = new float[9];
		a.imageViewBitmap.getSViewMatrixNow().getValues(v);
		// The box centre in the served image's pixels, mapped to view coordinates with the
		// matrix's scale and translation.
		float fX = (fMid[0] - iX * 256) * v[0] + v[2];
		float fY = (fMid[1] - iY * 256) * v[4] + v[5];
		long lNow = SystemClock.uptimeMillis();
		// One tap on the link box first asks, with the link's text at the start of the message.
		a.imageViewBitmap.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, fX, fY, 0));
		a.imageViewBitmap.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, fX, fY, 0));

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(AmedasImageData.sLinkData[19][iLink][1]));
		// Confirming starts ACTION_VIEW on the link's URL.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(a.aiImageApp.getLinkUrl(19, iLink), view.getDataString());
	}
}
