/*
 * Dismisses dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev746621.app851884;

import android.widget.Toast;

final class Audio421003ToastRunnable implements Runnable {
    // Instance Variables
	final Audio421003 audio;

	// Constructor
	Audio421003ToastRunnable(Audio421003 audio) {
		this.audio = audio;
	}
	
	@SuppressWarnings("deprecation")
	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
