package com.calsarex.Ada.Dand.Masih;

import android.widget.Toast;

final class Audio499228$19
    implements Runnable
{

    Audio499228$19(Audio499228 audio499228audio)
    {
       audio = audio499228audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio499228 audio;
}
