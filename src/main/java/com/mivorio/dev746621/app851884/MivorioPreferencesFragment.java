/*
 * A preference screen that hands all its content loading to PreferenceLoader.
 */
package com.mivorio.dev746621.app851884;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        PreferenceLoader.loadPreferences(this);
    }
}
