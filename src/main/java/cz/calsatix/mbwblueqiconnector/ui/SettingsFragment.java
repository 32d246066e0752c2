package cz.calsatix.mbwblueqiconnector.ui;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import cz.calsatix.mbwblueqiconnector.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey picks a nested preference screen. Null shows the whole hierarchy.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
