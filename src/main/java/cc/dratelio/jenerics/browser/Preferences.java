package cc.dratelio.jenerics.browser;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cc.dratelio.jenerics.R;

/**
 * Settings screen for the keys the app reads from the default shared preferences.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
