/*
 * Replaces the Audio420995 waiting dialog with a long toast when track info cannot be fetched.
 */
package com.mivorio.dev746621.app851884;

import android.widget.Toast;

final class Audio420995ToastRunnable implements Runnable {

	final Audio420995 audio;

	Audio420995ToastRunnable(Audio420995 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// On failure, the getting-track-info dialog closes and a long toast is shown instead.
		audio.removeDialog(Audio420995.DIALOG_GETTING_TRACK_INFO);
		// The Activity itself serves as the toast's context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
