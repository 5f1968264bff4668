package ivan.batalov.dice_wars.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ivan.batalov.dice_wars.R;

/**
 * Settings screen built from R.xml.pref_general with the older single-pane PreferenceActivity API.
 */
public class SettingsActivity extends PreferenceActivity {
	
	ListPreference landQualityList;
	
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// ALWAYS_SIMPLE_PREFS is true, so this check never returns early.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity API.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
		// their values. When their values change, their summaries are updated
		// to reflect the new value.
		bindPreferenceSummaryToValue(findPreference("land_quality"));
		// Summaries are read with getString, so every bound preference must be stored as a string.
		bindPreferenceSummaryToValue(findPreference("dice_visualization"));
		bindPreferenceSummaryToValue(findPreference("color_scheme"));
		bindPreferenceSummaryToValue(findPreference("game_difficulty"));
		bindPreferenceSummaryToValue(findPreference("end_turn_button_height"));
		bindPreferenceSummaryToValue(findPreference("animation_speed"));
		
		// Runs after the bindings so that on a small heap its "Low" summary replaces the bound
		// one.
		correctLandSizeOptions();
	}
	
	// With less than 50 MB of heap only the low land quality is offered
	@SuppressWarnings("deprecation")
	void correctLandSizeOptions() {
		// Converts bytes to megabytes; for example, 67108864 bytes / 1024 / 1024 = 64.
		long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		System.out.println("Max memory: " + maxMemory);
		landQualityList = (ListPreference) findPreference("land_quality");
		if (maxMemory < 50) {
			landQualityList.setEntries(new String [] {"Low"});
			landQualityList.setEntryValues(new String [] {"0"});
			// Forces the stored value to "0" so a previously chosen "1" is not kept. The summary
			// is set directly because setValue does not pass through the change listener.
			landQualityList.setValue("0");
			landQualityList.setSummary("Low");
		} else {
			landQualityList.setEntries(new String [] {"Low", "High"});
			landQualityList.setEntryValues(new String [] {"0", "1"});
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// With ALWAYS_SIMPLE_PREFS set, this is always false.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen.
	 */
	private static boolean isXLargeTablet(Context context) {
		// The mask isolates the screen size bits, so any size from extra-large up counts.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if ALWAYS_SIMPLE_PREFS is set or the device is older than Honeycomb.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

		    if (preference instanceof ListPreference) {
		        // For list preferences, look up the correct display value in
		        // the preference's 'entries' list.
		        ListPreference listPreference = (ListPreference) preference;
		        // Gives -1 when the value is not among the entry values, such as the empty string
		        // on first run, and the summary is then cleared.
		        int index = listPreference.findIndexOfValue(stringValue);

		        // Set the summary to reflect the new value.
		        preference.setSummary(
		                index >= 0
		                        ? listPreference.getEntries()[index]
		                        : null);

		    } else {
		        // For all other preferences, set the summary to the value's
		        // simple string representation.
		        preference.setSummary(stringValue);
		    }
		    // Returning true lets the new value be stored.
		    return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 *
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	@SuppressWarnings("deprecation")
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}
}
