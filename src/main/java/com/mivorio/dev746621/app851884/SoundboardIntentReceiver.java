/*
 * A BroadcastReceiver with a no-argument constructor whose onReceive ignores every broadcast it
 * gets.
 */
package com.mivorio.dev746621.app851884;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
