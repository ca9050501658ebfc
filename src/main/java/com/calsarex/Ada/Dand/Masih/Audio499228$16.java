package com.calsarex.Ada.Dand.Masih;

final class Audio499228$16
    implements RemoteInfoTask.ResultListener {

    Audio499228$16(Audio499228 audio499228audio, AudioItem audioitem) {
        audio = audio499228audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamStats streamstats) {
        audio.updateTrackInfo(item, streamstats);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only message codes -3 and -1 are kept as the stream error message. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            audio.streamErrorMessage = s;
        }
    }

    final AudioItem item;
    final Audio499228 audio;
}
