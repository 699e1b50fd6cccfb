/*
 * Shows the preference screen built from the preferences XML resource and keeps the Morse interval
 * preference's summary set to the display label for its stored value. The activity listens for
 * shared-preference changes from onCreate until onDestroy. Any change, whatever its key,
 * recomputes that summary.
 */
package net.garrario.android.smalllight;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

public class PrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registration lasts until onDestroy unregisters it, so changes made on this screen update
		// the summary straight away.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		initPrefMorseInterval(prefs);
		
	}
	
	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MenuManager.MENU_OTHER_APPS, 0, R.string.menu_other_apps)
            .setIcon(R.drawable.ic_menu_smalltiles);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager mm = new MenuManager(this);
		
    	mm.onOptionsItemSelected(item);
    	
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		initPrefMorseInterval(prefs);
	}
	
	private void initPrefMorseInterval(SharedPreferences prefs) {
		try {
			String intervalValue = prefs.getString(Const.PREF_MORSE_INTERVAL, String.valueOf(Const.DEFAULT_MORSE_INTERVAL));
			List<String> intervalValueList = Arrays.asList(this.getResources().getStringArray(R.array.pref_morse_interval_entryValues));
			// The entries and entryValues arrays are matched by position: the stored value's index
			// in entryValues selects the label at the same index in entries.
			int index = intervalValueList.indexOf(intervalValue);
			
			String[] intervalArray = this.getResources().getStringArray(R.array.pref_morse_interval_entries);
			// A stored value missing from entryValues gives index -1, and this access throws; the
			// catch logs it and leaves the summary as it was.
			String interval = intervalArray[index];
			
			Preference prefInterval = this.findPreference(Const.PREF_MORSE_INTERVAL);
			prefInterval.setSummary(interval);
			
		} catch (Exception e) {
			Log.e(Const.LOG_TAG, e.toString(), e);
		}
	}
	
}
