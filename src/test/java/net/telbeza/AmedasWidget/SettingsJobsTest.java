/*
 * Checks the settings screens and the helpers behind them against the default preferences:
 * summaries that follow stored values, defaults written when a screen opens, click actions,
 * entries removed in app-pass mode, the widget setting screen's variable-size rules, MyLog line
 * format and removal, the report header, and the root check. setUp points MyLog at a temp file,
 * and tearDown puts back the path and clears AmedasImage.bAppPass, the two statics the tests
 * change.
 */
package net.telbeza.AmedasWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.talveren.reward.sdk.roottools.RootBinaryChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings screens, the debug log lines, device header, root check. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SharedPreferences p;
	String sOldLogPath;

	@Before
	public void setUp() throws Exception {
		p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The static path is saved so that tearDown can give it back to later tests.
		sOldLogPath = MyLog.sLogFilePath;
		MyLog.sLogFilePath = tmp.newFile("awlog.txt").getPath();
	}

	@After
	public void tearDown() {
		MyLog.sLogFilePath = sOldLogPath;
		// bAppPass is static, so without this reset appPass_removesStoreEntries would strip
		// entries in tests run after it.
		AmedasImage.bAppPass = false;
	}

	/**
	 * Calls the preference's click listener directly, as a tap would, without needing the list to
	 * be laid out.
	 */
	static void click(PreferenceActivity a, String sKey) {
		Preference pref = a.findPreference(sKey);
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	@Test
	public void summariesFollowStoredValues() {
		// The stored strings are positions in the entry lists: update_type "1" shows ロック解除時 and
		// update_frequency "3" shows 3時間.
		p.edit().putString("update_type", "1").putString("update_frequency", "3").commit();
		AmedasSettingActivity a = Robolectric.buildActivity(AmedasSettingActivity.class).setup().get();
		assertEquals("ロック解除時", a.findPreference("update_type").getSummary());
		assertEquals("3時間", a.findPreference("update_frequency").getSummary());

		// Written after the screen opened, so the summaries must follow preference changes while
		// the screen is open.
		p.edit().putString("update_frequency", "5").putString("update_type", "2").commit();
		assertEquals("24時間", a.findPreference("update_frequency").getSummary());
		assertEquals("更新しない", a.findPreference("update_type").getSummary());
	}

	@Test
	public void defaultsMatchTheCodesDefaults() {
		AmedasSettingActivity a = Robolectric.buildActivity(AmedasSettingActivity.class).setup().get();
		assertEquals("画面ON時", a.findPreference("update_type").getSummary());
		assertEquals("毎回", a.findPreference("update_frequency").getSummary());
		// Each fallback is the opposite of the expected value, so these asserts pass only if
		// opening the screen stored the defaults.
		assertTrue(p.getBoolean("use_jpg", false));
		assertTrue(p.getBoolean("convert_color", false));
		assertTrue(p.getBoolean("restart_process", false));
		assertFalse(p.getBoolean("update_wifi_only", true));
		assertFalse(p.getBoolean("debug_mode", true));
	}

	@Test
	public void debugClickClearsLog_serviceKeeperAbsentAsks_donationReturnsCode() throws Exception {
		// Writing a line first creates the log file, so its removal by the click can be seen.
		MyLog.v("T", "old line");
		assertTrue(new File(MyLog.sLogFilePath).exists());
		AmedasSettingActivity a = Robolectric.buildActivity(AmedasSettingActivity.class).setup().get();

		click(a, "debug_mode");
		assertFalse(new File(MyLog.sLogFilePath).exists());

		// With the plugin not installed, the click only shows a dialog and starts no activity.
		click(a, "use_service_keeper");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("ServiceKeeperプラグイン", shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(a).getNextStartedActivity());

		// The donation click finishes the screen with RESULT_OK and donation_code "1".
		click(a, "donation");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("donation_code"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void appPass_removesStoreEntries() {
		// Set before the screen is built, because the entries are removed while it is created.
		AmedasImage.bAppPass = true;
		AmedasSettingActivity a = Robolectric.buildActivity(AmedasSettingActivity.class).setup().get();
		assertNull(a.findPreference("goto_app_page"));
		assertNull(a.findPreference("goto_privacy_policy"));
		assertNull(a.findPreference("use_service_keeper"));
		assertNull(a.findPreference("donation"));
		assertNotNull(a.findPreference("go_app_setting"));
	}

	@Test
	public void variableWidget_fixesSkin1AndDisablesIt() {
		// The variable extra forces skin "1" and disables its list, with date position 15 and size
		// 13.
		AmedasWidgetSettingActivity a = Robolectric.buildActivity(AmedasWidgetSettingActivity.class,
				new Intent().putExtra("variable", true)).setup().get();
		ListPreference skin = (ListPreference) a.findPreference("skin_type");
		assertEquals("1", p.getString("skin_type", ""));
		assertFalse(skin.isEnabled());
		assertEquals("15", a.findPreference("pos_date").getSummary());
		assertEquals("13", a.findPreference("size_date").getSummary());
		assertTrue(p.getBoolean("draw_date", false));
		assertTrue(p.getBoolean("draw_pos", false));
		assertFalse(p.getBoolean("transparent_bg", true));
	}

	@Test
	public void plainWidget_skinListFollowsStoredValue() {
		// Stored before opening, so the summary shows the entry label for "2" and the raw value
		// for size_date.
		p.edit().putString("skin_type", "2").putString("size_date", "20").commit();
		AmedasWidgetSettingActivity a = Robolectric.buildActivity(AmedasWidgetSettingActivity.class).setup().get();
		Preference skin = a.findPreference("skin_type");
		assertTrue(skin.isEnabled());
		assertEquals("黒枠", skin.getSummary());
		assertEquals("20", a.findPreference("size_date").getSummary());
		p.edit().putString("skin_type", "0").putString("pos_date", "30").commit();
		assertEquals("標準", skin.getSummary());
		assertEquals("30", a.findPreference("pos_date").getSummary());
	}

	@Test
	public void logLinesAreTimeStampedInTokyo_removeLogDeletes() throws Exception {
		long lBefore = System.currentTimeMillis();
		MyLog.v("TagA", "first");
		MyLog.e("TagB", "second");
		List<String> lines = Files.readAllLines(new File(MyLog.sLogFilePath).toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		// Each line is a 21-character stamp yyyy.MMdd.HHmm.ss.SSS, then the level letter, the tag
		// in brackets and the message.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}\\.\\d{4}\\.\\d{4}\\.\\d{2}\\.\\d{3}v\\[TagA\\]first"));
		assertTrue(lines.get(1), lines.get(1).endsWith("e[TagB]second"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MMdd.HHmm.ss.SSS", Locale.JAPAN);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		// The stamp is parsed in Tokyo time and must fall within the test's own time window, which
		// holds only if MyLog writes Tokyo time whatever the host's zone is.
		long lStamp = sdf.parse(lines.get(0).substring(0, 21)).getTime();
		assertTrue(lStamp >= lBefore && lStamp <= System.currentTimeMillis());

		MyLog.removeLog();
		assertFalse(new File(MyLog.sLogFilePath).exists());
	}

	@Test
	public void header_namesPackageVersionMemoryDevice() {
		AmedasSettingActivity a = Robolectric.buildActivity(AmedasSettingActivity.class).setup().get();
		String sHeader = a.GetHeader();
		assertTrue(sHeader, sHeader.startsWith(
				"[CatReporter][net.telbeza.AmedasWidget] versionName:2.94, versionCode:259\n"));
		// (?s) lets .* run across the header's line breaks.
		assertTrue(sHeader, sHeader.matches("(?s).*Runtime Memory: total: \\d+KB, free: \\d+KB, used: \\d+KB\n"
				+ "availMem: \\d+KB, lowMemory: (true|false)\nDEVICE: .*\nMODEL: .*\nVERSION.SDK: 35\n"));
	}

	@Test
	public void noSuBinaryOnThisHost() {
		assertFalse(RootBinaryChecker.hasSuBinary());
	}
}
