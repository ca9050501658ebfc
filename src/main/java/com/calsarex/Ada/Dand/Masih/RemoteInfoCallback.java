/*
 * Passes a RemoteInfoTask's results back to an Audio499228: stats are shown as track info for the
 * item.
 */
package com.calsarex.Ada.Dand.Masih;

final class RemoteInfoCallback
    implements RemoteInfoTask.ResultListener {

    RemoteInfoCallback(Audio499228 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only these two codes store the message in lastBadHtml; any other message is dropped.
        if (code == RemoteInfoTask.NO_STATUS_LINE || code == RemoteInfoTask.SERVER_UNREACHABLE) {
            audio.lastBadHtml = message;
        }
    }

    final AudioItem item;
    final Audio499228 audio;
}
