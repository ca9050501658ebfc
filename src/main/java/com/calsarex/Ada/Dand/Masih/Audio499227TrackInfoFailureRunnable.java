package com.calsarex.Ada.Dand.Masih;

import android.widget.Toast;

final class Audio499227$19
	implements Runnable
{

	Audio499227$19(Audio499227 pAudio499227) {
		this.this$0 = pAudio499227;
	}

	@Override
	public final void run() {
			this.this$0.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio499227 this$0;

}
