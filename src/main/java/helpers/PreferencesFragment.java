package helpers;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.torlenex.android.altimeter.R;

/**
 * Shows units_preference, the same settings as the legacy Preferences screen.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.units_preference, rootKey);
    }
}
