/*
 * Settings screen built from the browser_preferences XML that shows each stored value as a
 * readable summary. onCreate reads each raw value from the screen's SharedPreferences and converts
 * it to a label through a lookup helper. It also registers this activity as the change listener.
 * onPreferenceChange repeats the same lookup for the incoming value, so the summary follows each
 * edit before it is saved. Each helper pairs a values array with a choices array by index. On
 * every pause, the whole preference set is handed to BrowserSettings.
 */
package com.mx.garralia;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.mx.garralia.app.plurk.R;

/**
 * <p>
 * <b>BrowserPreferencesPage</b>
 *
 */
public class BrowserPreferencesPage extends PreferenceActivity
	implements Preference.OnPreferenceChangeListener,
	Preference.OnPreferenceClickListener{

    /**
     * Key constants for text size and default text encoding; onPreferenceChange matches these same
     * key strings as literals.
     */
    public final static String PREF_TEXT_SIZE = "text_size";
    public final static String PREF_DEFAULT_TEXT_ENCODING = "default_text_encoding";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.browser_preferences);

        // Listens so that checking the reset box closes the screen in onPreferenceChange.
        Preference p = findPreference("reset_default_preferences");
        p.setOnPreferenceChangeListener(this);

        // If nothing is stored, the value read is null, which equals no array entry, so the
        // summary starts empty.
        p = findPreference("default_text_encoding");
        p.setSummary(
        		getTextEncodingType(
        		getPreferenceScreen().getSharedPreferences().
        		getString("default_text_encoding", null)));
        p.setOnPreferenceChangeListener(this);
        
        p = findPreference("default_browser");
        p.setOnPreferenceChangeListener(this);
        
        p = findPreference("gesture_type");
        p.setSummary(
        		getVisualGestureType(
        		getPreferenceScreen().getSharedPreferences().
        		getString("gesture_type", null)));
        p.setOnPreferenceChangeListener(this);

        p = findPreference("search_engine_type_2");
        p.setSummary(
        		getSearchEngineType(
        		getPreferenceScreen().getSharedPreferences().
        		getString("search_engine_type_2", null)));
        p.setOnPreferenceChangeListener(this);

        
        p =findPreference("sync_type");
        p.setSummary(getSyncType(
            		getPreferenceScreen().getSharedPreferences().
            		getString("sync_type", null)));
        p.setOnPreferenceChangeListener(this);
        
        p = findPreference("default_download_path");
        // The download path and homepage are shown exactly as stored, without any lookup. The
        // literal defaults apply only when no value has been saved.
        String defaultVal = getPreferenceScreen().getSharedPreferences().
		getString("default_download_path", "MxBrowser/Downloads");
        p.setSummary(defaultVal);
        p.setOnPreferenceChangeListener(this);
        
        p = findPreference("default_homepage_setting");
        String url = getPreferenceScreen().getSharedPreferences().
		getString("default_homepage_setting", "mx://home");
        p.setSummary(url);
        p.setOnPreferenceChangeListener(this);
        
        p = findPreference("ua_type");
        
        // The empty default gets a label only if the UA values array holds an empty entry;
        // otherwise the summary is an empty string.
        String uaDefaultVal = getPreferenceScreen().getSharedPreferences().
        getString("ua_type", "");
        p.setSummary(getUserAgentName(uaDefaultVal));
		p.setOnPreferenceChangeListener(this);
	}
    
	/**
	 * Passes the screen's SharedPreferences to BrowserSettings on every pause, including the pause
	 * that follows finish() from the reset option.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BrowserSettings.getInstance().syncSharedPreferences(
			getPreferenceScreen().getSharedPreferences());
	}

	//get value when preference changed
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true tells the framework to store the new value. The reset branch falls
		// through to the final false, so its checkbox state is never saved, and checking it just
		// closes the screen.
		if (preference.getKey().equals("reset_default_preferences")) {
			Boolean checked = (Boolean)newValue;
			if (checked.booleanValue() == true) {
				finish();
			}
		} else if (preference.getKey().equals("text_size")) {
            preference.setSummary(getVisualTextSizeName((String) newValue));
            return true;
        } else if (preference.getKey().equals("default_text_encoding")) {
        	preference.setSummary(getTextEncodingType((String)newValue));
        	return true;
        } else if (preference.getKey().equals("default_browser")) {
        	// Checking sets the default-browser settings and unchecking clears them through
        	// CheckDefaultBrowserSettings. Either way the new state is stored.
        	boolean isDefaultBrowser = ((Boolean)newValue).booleanValue();
        	if (isDefaultBrowser) {
        		CheckDefaultBrowserSettings.setDefaultBrowserSettings(this);
        	} else {
        		CheckDefaultBrowserSettings.clearDefaultBrowserSettings(this);
        	}
        	return true;
        } else if (preference.getKey().equals("gesture_type")) {
        	preference.setSummary(getVisualGestureType((String)newValue));
        	return true;
        } else if (preference.getKey().equals("search_engine_type_2")) {
        	preference.setSummary(getSearchEngineType((String)newValue));
        	return true;
        } else if (preference.getKey().equals("sync_type")) {
        	preference.setSummary(getSyncType((String)newValue));
        	return true;
        } else if (preference.getKey().equals("default_download_path")) {
        	// The stored value is relative. For example, "MxBrowser/Downloads" is shown as
        	// "MxBrowser/Downloads", the same way onCreate shows it.
        	preference.setSummary((String)newValue);
        	return true;
        } else if(preference.getKey().equals("ua_type")){
        	preference.setSummary(getUserAgentName((String)newValue));
        	return true;
        }else if(preference.getKey().equals("default_homepage_setting")){
				preference.setSummary((String)newValue);
				return true;
        }
        // Keys not handled above return false, which keeps the previous stored value.
        return false;
	}

	/**
	 * Shows the clicked key in a short toast and reports the click as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		Toast.makeText(this, "PreferenceClick" + preference.getKey(), Toast.LENGTH_SHORT).show();
		return true;
	}
	
	/**
	 * Maps a stored value to its label by index. For example, with values {"a","b"} and choices
	 * {"A","B"}, "b" matches at index 1 and yields "B". Arrays of unequal length, a null value or
	 * an unmatched value give an empty string.
	 */
	private CharSequence getVisualGestureType(String enumName) {
		CharSequence[] visualNames = getResources().getTextArray(R.array.pref_gesture_choices);
		CharSequence[] enumNames = getResources().getTextArray(R.array.pref_gesture_values);
		if (visualNames.length != enumNames.length) return "";
		
		for (int i=0; i<enumNames.length; ++i) {
			if (enumNames[i].equals(enumName)) return visualNames[i];
		}
		return "";
	}

	/**
	 * Same index lookup as getVisualGestureType, over the text encoding arrays.
	 */
	private CharSequence getTextEncodingType(String enumName) {
		CharSequence[] visualNames = getResources().getTextArray(R.array.pref_default_text_encoding_choices);
		CharSequence[] enumNames = getResources().getTextArray(R.array.pref_default_text_encoding_values);
		if (visualNames.length != enumNames.length) return "";
		
		for (int i=0; i<enumNames.length; ++i) {
			if (enumNames[i].equals(enumName)) return visualNames[i];
		}
		return "";
	}

	/**
	 * Same index lookup, over the search engine arrays.
	 */
	private CharSequence getSearchEngineType(String enumName) {
		CharSequence[] visualNames = getResources().getTextArray(R.array.pref_search_engine_choices);
		CharSequence[] enumNames = getResources().getTextArray(R.array.pref_search_engine_values);
		if (visualNames.length != enumNames.length) return "";
		
		for (int i=0; i<enumNames.length; ++i) {
			if (enumNames[i].equals(enumName)) return visualNames[i];
		}

		return "";
	}
	
	/**
	 * Same index lookup, over the sync arrays.
	 */
	private CharSequence getSyncType(String enumName) {
		CharSequence[] visualNames = getResources().getTextArray(R.array.pref_sync_choices);
		CharSequence[] enumNames = getResources().getTextArray(R.array.pref_sync_values);
		if (visualNames.length != enumNames.length) return "";
		
		for (int i=0; i<enumNames.length; ++i) {
			if (enumNames[i].equals(enumName)) return visualNames[i];
		}
		return "";
	}
    
	/**
	 * Same index lookup over the text size arrays; it is reached only from onPreferenceChange,
	 * since onCreate sets no summary for text size.
	 */
	private CharSequence getVisualTextSizeName(String enumName)
	{
        CharSequence[] names = getResources().getTextArray(R.array.pref_text_size_choices);
        CharSequence[] encodings = getResources().getTextArray(R.array.pref_text_size_values);

        if (names.length != encodings.length) return "";

        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].equals(enumName)) {
                return names[i];
            }
        }

        return "";
	} 
	
	/**
	 * Same index lookup over the user agent arrays, used both for the initial summary and for
	 * changes.
	 */
	private CharSequence getUserAgentName(String enumName){
		CharSequence[] names = getResources().getTextArray(R.array.pref_ua_choices);
        CharSequence[] encodings = getResources().getTextArray(R.array.pref_ua_values);

        if (names.length != encodings.length) return "";

        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].equals(enumName)) {
                return names[i];
            }
        }

        return "";
	}
}
