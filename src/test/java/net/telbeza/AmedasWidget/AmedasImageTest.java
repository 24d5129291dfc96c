/*
 * Unit checks on one AmedasImage built with false, covering tile clamping and edge flags,
 * neighbouring areas, reading the typhoon list, the per-widget update record with cache trimming,
 * the newest image time, weighted server choice with URL building, and tap-to-link lookup. Each
 * test calls the instance directly with literal slot, area and zoom numbers. The state the tests
 * share is the application's default preferences, which serverPickedByWeightsAndUrlsNamedByTime
 * writes server_url into.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(AppTestRunner.class)
public class AmedasImageTest {

	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a fresh test object for every test method, so typhoon data loaded in one test
	 * never reaches another through this field.
	 */
	AmedasImage ai = new AmedasImage(false);

	@Test
	public void tilesClampAndAnswerTheirEdges() {
		// Slot 19 at zoom 3 spans x 6..7, y 2..3; zoom runs 3..7.
		assertEquals(6, ai.checkTileX(19, 0, 3));
		assertEquals(7, ai.checkTileX(19, 99, 3));
		assertEquals(3, ai.checkTileY(19, 99, 3));
		assertEquals(3, ai.checkTileZoom(19, 2));
		assertEquals(7, ai.checkTileZoom(19, 9));
		// The edge answer is a bit set: 1 at the low edge, 2 at the high edge, 0 in between, so 3
		// means the range is a single step with both edges.
		assertEquals(1, ai.isTileEdgeX(19, 6, 3));
		assertEquals(2, ai.isTileEdgeX(19, 7, 3));
		// At zoom 7 the range is wide, so x 110 lies strictly inside and gives 0.
		assertEquals(0, ai.isTileEdgeX(19, 110, 7));
		assertEquals(1, ai.isTileEdgeZoom(19, 3));
		assertEquals(0, ai.isTileEdgeZoom(19, 5));
		assertEquals(2, ai.isTileEdgeZoom(19, 7));
		// A slot without tiles has both edges everywhere.
		assertEquals(3, ai.isTileEdgeX(0, 0, 3));
		// Slot 0 at area 0 has no tiles, which is why every edge query on it answers 3.
		assertFalse(ai.isTileMode(0, 0));
	}

	@Test
	public void neighbourAreaOrNone() {
		assertEquals(2, ai.getMoveNum(0, 1, 4));	// 北海道の下は東北
		assertEquals(-1, ai.getMoveNum(0, 1, 0));	// 北海道の上は無し
		assertEquals(-1, ai.getMoveNum(6, 0, 4));	// 衛星画像は1エリア
		assertEquals("東北", ai.getAreaName(0, ai.getMoveNum(0, 1, 4)));
	}

	@Test
	public void typhoonDataReadMissingAndBroken() throws IOException {
		// The temp file is reused below: it is overwritten with broken JSON and then looked up
		// under a name that does not exist.
		File f = File.createTempFile("taihu", ".json");
		write(f, "{\"typhoons\":[{\"no\":\"2615\",\"name\":\"台風15号\"}]}");
		assertTrue(ai.loadTyphData(f.getPath()));
		// One typhoon in the JSON gives two areas, with the typhoon itself at index 1.
		assertEquals(2, ai.getAreaNum(AmedasImage.TYPH_INDEX));
		assertEquals("台風15号", ai.getAreaName(AmedasImage.TYPH_INDEX, 1));

		// Truncated JSON makes loadTyphData return false, and so does a missing file; neither
		// failure clears the list read before.
		write(f, "{\"typhoons\":[");
		assertFalse(ai.loadTyphData(f.getPath()));
		assertFalse(ai.loadTyphData(f.getPath() + ".none"));
		// What was read before stays.
		assertEquals(2, ai.getAreaNum(AmedasImage.TYPH_INDEX));
		// The URL for typhoon area 1 takes its name from the entry's "no" field, so the data from
		// the first read is still in use.
		String[] sUrls = ai.getImageUrls(ctx, AmedasImage.TYPH_INDEX, 1, 1, 0, 0, 0, 0L, null, false, "");
		assertTrue(sUrls[0], sUrls[0].contains("typhoon/typhoon_2615-"));
	}

	@Test
	public void widgetNeedsUpdateUntilTheNewestImageIsRecorded() throws IOException {
		// Widget 42 has no record yet, so it needs an update.
		assertTrue(ai.isNeedUpdate(ctx, 42, 0, 3, 2, 0));
		// False and 0 ask for the newest image time now, the same value the record below must hold
		// for isNeedUpdate to turn false.
		long lNewest = ai.getImageTime(0, System.currentTimeMillis(), false, 0);
		File dir = new File(ctx.getCacheDir(), "widget_test");
		dir.mkdirs();
		// Five more files than the bound, each one second newer than the last, so f0 is the oldest
		// and f1 the next.
		for (int i = 0; i < AmedasImage.MAX_CACHE_FILE + 5; i++) {
			File f = new File(dir, "f" + i);
			f.createNewFile();
			f.setLastModified(1000000L + i * 1000L);
		}
		File fShown = new File(dir, "f0");
		// This single call stores the times and also trims the folder that holds the shown file.
		ai.setLastUpdateTimesAndAddFileCheck(ctx, 42, lNewest, System.currentTimeMillis(), 0, 3, 0, fShown.getPath());
		assertFalse(ai.isNeedUpdate(ctx, 42, 0, 3, 2, 0));
		// Another area is another image.
		assertTrue(ai.isNeedUpdate(ctx, 42, 0, 4, 2, 0));
		// The cache is cut to its bound, oldest first, but the shown file stays.
		assertEquals(AmedasImage.MAX_CACHE_FILE, dir.listFiles().length);
		assertTrue(fShown.exists());
		assertFalse(new File(dir, "f1").exists());
	}

	@Test
	public void newestImageTimeFollowsStepAndDelay() {
		// 2026-12-15 16:23 JST; radar: 5 min step, 5 min delay.
		long lNow = 1797319380000L;
		// 16:23 minus the 5 minute delay is 16:18, which floors to the 5 minute step 16:15.
		assertEquals("202612151615", AmedasImage.formatTime("yyyyMMddHHmm", ai.getImageTime(0, lNow, false, 0)));
		// With true the delay is skipped: 16:23 floors to 16:20.
		assertEquals("202612151620", AmedasImage.formatTime("yyyyMMddHHmm", ai.getImageTime(0, lNow, true, 0)));
		// The last argument steps back two steps of 5 minutes from 16:15, giving 16:05.
		assertEquals("202612151605", AmedasImage.formatTime("yyyyMMddHHmm", ai.getImageTime(0, lNow, false, 2)));
		// Weather chart: 3 h steps on Japan time, 90 min delay.
		assertEquals("202612151200", AmedasImage.formatTime("yyyyMMddHHmm", ai.getImageTime(9, lNow, false, 0)));
	}

	@Test
	public void serverPickedByWeightsAndUrlsNamedByTime() {
		// The weights add up along the array, so r in [0, 0.5) falls to index 1 and r in [0.5, 1)
		// to index 3; zero-weight entries are never chosen.
		double[] dRate = {0.0, 0.5, 0.0, 0.5};
		assertEquals(1, ai.pickServer(dRate, 0.0));
		assertEquals(1, ai.pickServer(dRate, 0.49));
		assertEquals(3, ai.pickServer(dRate, 0.5));
		assertEquals(3, ai.pickServer(dRate, 0.999));
		// Without weights the first server is used.
		assertEquals(0, ai.pickServer(null, 0.7));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_url", "http://127.0.0.1:1/").commit();
		// The fourth argument 1 gives two URLs, the base map and the radar layer over it. The
		// passed time is used as it is, 16:23 and not floored, both in the file name and as t=,
		// and the suffix is appended last.
		String[] sUrls = ai.getImageUrls(ctx, 0, 3, 1, 0, 0, 0, 1797319380000L, dRate, true, "&version=2.94");
		assertEquals(2, sUrls.length);
		assertEquals("http://127.0.0.1:1/base/area_3-000000000000-.png?t=202612151623&version=2.94", sUrls[0]);
		assertEquals("http://127.0.0.1:1/radar/radar_3-202612151623-.png?t=202612151623&version=2.94", sUrls[1]);
		// With 0 in that place only the base map URL is built.
		assertEquals(1, ai.getImageUrls(ctx, 0, 3, 0, 0, 0, 0, 0L, dRate, true, "").length);
		// Slot 6 builds a .jpg URL where the radar slot builds .png.
		assertTrue(ai.getImageUrls(ctx, 6, 0, 1, 0, 0, 0, 0L, dRate, true, "")[0].contains(".jpg?"));
	}

	@Test
	public void warningLinkTappedInsideItsBoxAtZoom7() {
		AmedasAppActivity app = Robolectric.buildActivity(AmedasAppActivity.class).setup().get();
		// Row 45 is 東京都; its box starts at world pixel (29031, 12878) at zoom 7.
		float[] fInside = {29040 - 113 * 256, 12900 - 50 * 256};
		assertEquals(45, ai.getTapPosLink(app, fInside, 19, 0, 113, 50, 7));
		// The same point gives no link at zoom 5, so links are only tested at zoom 7.
		assertEquals(-1, ai.getTapPosLink(app, fInside, 19, 0, 113, 50, 5));
		assertEquals(-1, ai.getTapPosLink(app, new float[]{0, 0}, 19, 0, 100, 40, 7));
		assertTrue(ai.getLinkUrl(19, 45).endsWith("130000"));
	}

	/**
	 * Replaces the whole content of the file each time it is called.
	 */
	static void write(File f, String s) throws IOException {
		FileWriter fw = new FileWriter(f);
		fw.write(s);
		fw.close();
	}
}
