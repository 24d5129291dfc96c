/*
 * Runs the app-wide settings screen. It loads the preference layout and turns the stored update
 * type and frequency codes into readable summaries. It also wires click handlers that open outside
 * pages, the system app-details screen or a companion package, or that return a result to the
 * caller. The label maps are filled in onCreate before any summary is set. The listener that keeps
 * summaries current is registered only between onResume and onPause. When AmedasImage.isAppPass()
 * is true, four entries are removed from the screen instead of being wired, and GetHeader builds a
 * separate diagnostic text block.
 */
package net.telbeza.AmedasWidget;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class AmedasSettingActivity extends PreferenceActivity {

	/**
	 * Set to this activity in onCreate; the click handlers and GetHeader read it, so they depend
	 * on onCreate having run first.
	 */
	Context ctxActivity;
	static String TAG = "AmedasWidget";
	/**
	 * Read from the debug_mode preference once in onCreate; toggling that checkbox later does not
	 * change this value until the activity is created again.
	 */
	boolean bLogMode = false;

	/**
	 * Preference keys; each must match a key in the setting_menu layout, or findPreference returns
	 * null for it.
	 */
	static final String DEBUGMODE_KEY = "debug_mode";
	static final String DONATION_KEY = "donation";
	static final String UPDATETYPE_KEY = "update_type";
	static final String UPDATEFREQUENCY_KEY = "update_frequency";
	static final String GOTOAPPPAGE_KEY = "goto_app_page";
	static final String GOTOPRIVACYPOLICY_KEY = "goto_privacy_policy";
	static final String GOAPPSETTING_KEY = "go_app_setting";
	static final String USESERVICEKEEPER_KEY = "use_service_keeper";
	static final String FORCE_CONSUME = "force_consume";

	CheckBoxPreference DebugModePref;
	CheckBoxPreference useCatReporter;
	Preference goAppSetting;
	Preference updateTypePref;
	Preference updateFrequencyPref;
	/**
	 * Maps a stored list value, taken from an *_index array, to the display label at the same
	 * position in the matching entries array.
	 */
	Map<String, String> updateTypeMap = new HashMap<String, String>();
	Map<String, String> updateFrequencyMap = new HashMap<String, String>();

	/**
	 * Refreshes the summary of whichever of the two list entries changed; any other key is
	 * ignored, and a stored value missing from its map gives a null summary.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if( bLogMode ){
				MyLog.v(TAG, "onSharedPreferenceChanged key:" + key );
			}
			if (key.equals(UPDATETYPE_KEY)) {
				updateTypePref.setSummary(updateTypeMap.get(sharedPreferences.getString(key, "0")));
			} else if (key.equals(UPDATEFREQUENCY_KEY)) {
				// The frequency map is empty only when the frequency entries array is empty, and
				// then the summary is left unchanged.
				if( updateFrequencyMap.size() == 0 ){
					return;
				}
				updateFrequencyPref.setSummary(updateFrequencyMap.get(sharedPreferences.getString(key, "0")));
			}
		}
	};

	class OkAdapterCat implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			useCatReporter.setChecked(false);
		}
	}

	class OkAdapterOpenCat implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			useCatReporter.setChecked(false);
			Uri uri = Uri.parse("market://details?id=net.telbeza.CatReporter");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	private static final String CAT_ON = "net.telbeza.CatReporter.CAT_ON";
	private static final String CAT_OFF = "net.telbeza.CatReporter.CAT_OFF";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated first, because every findPreference call below looks up
		// entries in it.
		addPreferencesFromResource(R.xml.setting_menu);
		ctxActivity = this;

		// Retrieves a preference object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Loaded before any handler is wired, so the logging checks inside the listener and the
		// companion handler use this value.
		bLogMode = prefs.getBoolean(DEBUGMODE_KEY, false);
		
		final Resources ref = getResources();
		final String[] update_types = ref.getStringArray(R.array.entries_update_type);
		final String[] update_types_keys = ref.getStringArray(R.array.entries_update_type_index);
		final String[] update_frequencies = ref.getStringArray(R.array.entries_update_frequency);
		final String[] update_frequencies_keys = ref.getStringArray(R.array.entries_update_frequency_index);
		// Pairs the two arrays by position, e.g. keys {"0","1"} and labels {A,B} give 0→A and 1→B;
		// the loop runs over the label array, so the key array must be at least as long.
		for( int i = 0; i < update_types.length ; i++ ){
			updateTypeMap.put(update_types_keys[i], update_types[i]);
		}
		for( int i = 0; i < update_frequencies.length ; i++ ){
			updateFrequencyMap.put(update_frequencies_keys[i], update_frequencies[i]);
		}
		
		// These two references are what the change listener writes summaries to.
		updateTypePref = findPreference(UPDATETYPE_KEY);
		updateFrequencyPref = findPreference(UPDATEFREQUENCY_KEY);
		
		// The listener is not registered until onResume, so the first summaries are set here from
		// the current values; a value with no map entry shows no summary.
		ListPreference typeList = (ListPreference) getPreferenceScreen().findPreference(UPDATETYPE_KEY);
		typeList.setSummary(updateTypeMap.get(typeList.getValue()));

		ListPreference freqList = (ListPreference) getPreferenceScreen().findPreference(UPDATEFREQUENCY_KEY);
		freqList.setSummary(updateFrequencyMap.get(freqList.getValue()));

		{
			Preference pref = findPreference(GOTOAPPPAGE_KEY);
			// When isAppPass() holds, the entry is removed rather than wired; the same test gates
			// three more entries below.
			if (AmedasImage.isAppPass()) {
				getPreferenceScreen().removePreference(pref);
			} else {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override  
				public boolean onPreferenceClick(Preference preference) {
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.telbeza.AmedasWidget");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					// Returning false leaves the click unconsumed, so the framework's default
					// handling for the entry still runs.
					return false;
				}
			});
			}
		}
		{
			Preference pref = findPreference(GOTOPRIVACYPOLICY_KEY);
			if (AmedasImage.isAppPass()) {
				getPreferenceScreen().removePreference(pref);
			} else {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override  
				public boolean onPreferenceClick(Preference preference) {
					Uri uri = Uri.parse("http://www.appmaker.example/android-app_amedaswidget.html#ps");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return false;
				}
			});
			}
		}
		DebugModePref = (CheckBoxPreference)findPreference(DEBUGMODE_KEY);
		DebugModePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override  
			public boolean onPreferenceClick(Preference preference) {  
				// Clears the stored log on every click, whether the box is being checked or
				// unchecked; the checkbox saves its own new state.
				MyLog.removeLog();
				return false;
			}
		});

		goAppSetting = findPreference(GOAPPSETTING_KEY);
		goAppSetting.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override  
			public boolean onPreferenceClick(Preference preference) {
				 Intent intent = new Intent();
				 // Opens the system app-details screen, addressed by this package's name.
				 intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				 intent.setData(Uri.parse("package:net.telbeza.AmedasWidget"));
				 startActivity(intent);

				return false;
			}
		});

		{
			// Launches a companion package if it is installed; otherwise a dialog offers its store
			// page.
			Preference pref = findPreference(USESERVICEKEEPER_KEY);
			if (AmedasImage.isAppPass()) {
				getPreferenceScreen().removePreference(pref);
			} else {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override  
				public boolean onPreferenceClick(Preference preference) {
					// net.telbeza.ServiceKeeper パッケージ起動するIntentを発動
					PackageManager pm = ctxActivity.getPackageManager();
					// getApplicationInfo throws NameNotFoundException when the package is absent,
					// which sends control to the dialog in the catch block.
					try {
						// インストールされているかチェック
						pm.getApplicationInfo("net.telbeza.ServiceKeeper", 0);
						// インストールされている場合起動
						Intent intent = pm.getLaunchIntentForPackage("net.telbeza.ServiceKeeper");
						startActivity(intent);
						if( bLogMode ){
							MyLog.v( TAG, "start ServiceKeeper Activity" );
						}
					} catch (PackageManager.NameNotFoundException e) {
						// インストールされていない場合 要求ダイアログ表示
				        AlertDialog.Builder builder = new AlertDialog.Builder(ctxActivity,R.style.AppStyle);
				        builder.setTitle(R.string.dialog_info_service_keeper_plugin_title); 
						builder.setMessage(R.string.dialog_info_service_keeper_plugin_message);
						// The positive button opens the store listing, and Cancel only closes the
						// dialog.
						builder.setPositiveButton(R.string.button_view_service_keeper_plugin, new OkAdapterOpenServiceKeeper());
						builder.setNegativeButton("Cancel", new OkAdapterServiceKeeper());
						builder.show();
					}
					return false;
				}

				// Positive-button handler that opens the companion package's store listing.
				class OkAdapterOpenServiceKeeper implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=net.telbeza.ServiceKeeper");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}

				class OkAdapterServiceKeeper implements DialogInterface.OnClickListener {
					public void onClick(DialogInterface dialog, int which) {
						// Do Nothing!
					}
				}

			});
			}
		}
		{
			// This entry opens nothing; it ends the screen and hands back a result instead.
			Preference pref = findPreference(DONATION_KEY);
			if (AmedasImage.isAppPass()) {
				getPreferenceScreen().removePreference(pref);
			} else {
			pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override  
				public boolean onPreferenceClick(Preference preference) {  
					// このアクティビティを終了して結果をセットして戻る
					Intent intent = new Intent();
					// The activity that started this screen for a result receives RESULT_OK with
					// donation_code "1", and then this screen closes.
					intent.putExtra("donation_code", "1");
					setResult(RESULT_OK, intent);
					finish();
					return false;
				}
			});
			}
		}
	}

	/**
	 * Runs the DRM check before the base onResume, then registers the summary listener, which
	 * stays registered until onPause.
	 */
	@Override
	protected void onResume() {

		// DRM情報の確認を行う
		if (AmedasImage.isAppPassDRM()) {
			validate(this);
		}

		super.onResume();

		// 変更後のデータを更新するリスナーを登録
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with onResume, so summary updates happen only while the screen
		// is in the foreground.
		super.onPause();

		// リスナーを削除
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(listener);

    }

    /**
     * Builds a multi-line diagnostic header: package name and version, heap figures in KB, system
     * available memory and the low-memory flag, then device, model and SDK. A failure in any of
     * the first three steps returns an empty string rather than a partial header.
     */
    public String GetHeader(){

        String ret = "";

        PackageInfo	pkgInfo = null;
        try {
        	pkgInfo = ctxActivity.getPackageManager().getPackageInfo( ctxActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.MyPrintStackTrace(TAG, e);
            return "";
        }
        if( pkgInfo != null ){
            ret += String.format("[CatReporter][%s] versionName:%s, versionCode:%d\n", pkgInfo.packageName, pkgInfo.versionName, pkgInfo.versionCode);
        }else{
        	ret += String.format("[CatReporter][Unkown]\n");
        }
        
        // 全メモリ量、空きメモリ値等のメモリ情報の獲得
        try{
            Runtime runtime = Runtime.getRuntime();
            // Figures are bytes divided by 1024 with integer division; e.g. total 8,389,000 and
            // free 3,000,000 give 8192KB and 2929KB. Used is divided from the byte difference,
            // giving 5262KB, which can differ by one from total minus free in KB.
            ret += String.format("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n",runtime.totalMemory()/1024, runtime.freeMemory()/1024, (runtime.totalMemory()-runtime.freeMemory())/1024 );
        }catch(Exception e ){
            MyLog.MyPrintStackTrace(TAG, e);
            return "";
        }
        try{
            ActivityManager am = (ActivityManager) ctxActivity.getSystemService( Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo( minfo );
            // availMem is likewise shown in whole KB.
            ret += String.format("availMem: %dKB, lowMemory: %b\n", minfo.availMem/1024, minfo.lowMemory );
        }catch(Exception e ){
            MyLog.MyPrintStackTrace(TAG, e);
            return "";
        }

        // 機器固有情報の獲得
        ret += String.format("DEVICE: %s\n", Build.DEVICE );
        ret += String.format("MODEL: %s\n", Build.MODEL );
        ret += String.format("VERSION.SDK: %s\n", Build.VERSION.SDK );
        ret += String.format("" );
        
        return ret;
    }
	
	private void validate(final Activity myActivity) {
		myActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
}
