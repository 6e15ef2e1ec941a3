package com.mivorio.dev746621.app851884;

import android.widget.Toast;

final class Audio421005$19
implements Runnable {
	final Audio421005 this$0;

	Audio421005$19( Audio421005 audio ) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog( 3 );
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
	}
}
