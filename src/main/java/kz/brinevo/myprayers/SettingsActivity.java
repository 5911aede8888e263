package kz.brinevo.myprayers;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys, types and defaults are the ones MainActivity reads from the default
        // preferences in readFontSettings and readNames.
        addPreferencesFromResource(R.xml.preferences);
    }
}
