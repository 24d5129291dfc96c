/*
 * Runs the per-widget settings screen. The skin type is shown as a label looked up from two paired
 * arrays, and the date position and size are shown as their raw stored strings. Summaries are set
 * in onCreate and then kept current by a listener that is registered only while the screen is
 * resumed. An intent extra named "variable" fixes the skin type at "1" and disables that entry.
 */
package net.telbeza.AmedasWidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class AmedasWidgetSettingActivity extends PreferenceActivity {

	static String TAG = "AmedasWidget";
	boolean bLogMode = false;

	static final String SKINTYPE_KEY = "skin_type";
	static final String POSDATE_KEY = "pos_date";
	static final String SIZEDATE_KEY = "size_date";

	Preference skinTypePref;
	Preference posDatePref;
	Preference sizeDatePref;
	Map<String, String> transparentTypeMap = new HashMap<String, String>();
	/**
	 * Maps a stored skin value to its display label, paired by position from the two skin arrays.
	 */
	Map<String, String> skinTypeMap = new HashMap<String, String>();
	boolean bVariable = false;
	
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if( bLogMode ){
				MyLog.v(TAG, "onSharedPreferenceChanged" );
			}
			if (key.equals(SKINTYPE_KEY)) {
				if( skinTypeMap.size() == 0 ){
					return;
				}
				skinTypePref.setSummary(skinTypeMap.get(sharedPreferences.getString(key, "0")));
			} else if (key.equals(POSDATE_KEY)) {
				// Date position and size show the stored text itself, with 15 and 13 as the
				// fallbacks when nothing is stored.
				posDatePref.setSummary(sharedPreferences.getString(key, "15"));
			} else if (key.equals(SIZEDATE_KEY)) {
				sizeDatePref.setSummary(sharedPreferences.getString(key, "13"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.widget_setting_menu);

		// Retrieves a preference object
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		bLogMode = prefs.getBoolean(AmedasSettingActivity.DEBUGMODE_KEY, false);

		final Resources ref = getResources();
		final String[] skin_types = ref.getStringArray(R.array.entries_skin_type);
		final String[] skin_types_keys = ref.getStringArray(R.array.entries_skin_type_index);
		// Runs over the label array, so the index array must be at least as long.
		for( int i = 0; i < skin_types.length ; i++ ){
			skinTypeMap.put(skin_types_keys[i], skin_types[i]);
		}
		
		skinTypePref = findPreference(SKINTYPE_KEY);
		posDatePref = findPreference(POSDATE_KEY);
		sizeDatePref = findPreference(SIZEDATE_KEY);

		ListPreference skinList = (ListPreference) getPreferenceScreen().findPreference(SKINTYPE_KEY);
		// The listener is not registered yet, so the first summaries are set here by hand.
		skinList.setSummary(skinTypeMap.get(skinList.getValue()));

		posDatePref.setSummary(prefs.getString(POSDATE_KEY, "15"));
		sizeDatePref.setSummary(prefs.getString(SIZEDATE_KEY, "13"));

		// variable指定時はスキンタイプを"1"に固定し変更不可にする
		Intent intent = getIntent();
		// A missing extra reads as false, which leaves the skin entry editable.
		bVariable = intent.getBooleanExtra("variable", false);
		if( bVariable ){
			((ListPreference)skinTypePref).setValue("1");
			// The listener is not active yet when setValue stores "1", so the summary is set
			// directly here.
			skinTypePref.setSummary(skinTypeMap.get("1"));
			skinTypePref.setEnabled(false);
		}
		
	}

	@Override
	protected void onResume() {
		// Registers after the base onResume; the listener stays registered until onPause.
		super.onResume();

		// 変更後のデータを更新するリスナーを登録
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with onResume, so summaries are updated only while the screen
		// is in the foreground.
		super.onPause();

		// リスナーを削除
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);

    }

}
