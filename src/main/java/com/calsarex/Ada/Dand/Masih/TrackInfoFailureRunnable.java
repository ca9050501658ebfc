/*
 * Runs when track info cannot be read: it dismisses the getting-track-info progress dialog, then
 * shows a long toast saying so.
 */
package com.calsarex.Ada.Dand.Masih;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable
{

    TrackInfoFailureRunnable(Audio499228 audio)
    {
       this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio499228.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio499228 audio;
}
