/*
 * When run, it closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.calsarex.Ada.Dand.Masih;

import android.widget.Toast;

final class Audio499227TrackInfoFailureRunnable
	implements Runnable
{

	Audio499227TrackInfoFailureRunnable(Audio499227 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio499227.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio499227 audio;

}
