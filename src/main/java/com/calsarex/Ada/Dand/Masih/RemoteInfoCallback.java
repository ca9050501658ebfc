package com.calsarex.Ada.Dand.Masih;

final class RemoteInfoCallback
    implements RemoteInfoTask.ResultListener {

    RemoteInfoCallback(Audio499228 audio499228audio, AudioItem audioitem) {
        audio = audio499228audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamStats streamstats) {
        audio.showTrackInfo(item, streamstats);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only message codes -3 and -1 are kept as the stream error message. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }

    final AudioItem item;
    final Audio499228 audio;
}
