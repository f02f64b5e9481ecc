package helpers;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.torlenex.android.altimeter.R;

/**
 * Shows the widget preferences (widget_pref, the refresh interval in seconds).
 */
public class WidgetPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.widget_preferences, rootKey);
    }
}
