/*
 * Adds the settings from the preferences XML resource to the given fragment.
 */
package com.mivorio.dev746621.app851884;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fills the Settings screen.
 */
public class PreferenceLoader {

    static void loadPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
    }
}
