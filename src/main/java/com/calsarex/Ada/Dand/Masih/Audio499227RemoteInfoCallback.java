/*
 * A lookup listener tied to one activity and item: results go to showTrackInfo, and a message is
 * kept in lastBadHtml only for the no-status-line and server-unreachable error codes.
 */
package com.calsarex.Ada.Dand.Masih;

final class Audio499227RemoteInfoCallback
	implements RemoteInfoTask.ResultListener
{

	Audio499227RemoteInfoCallback(Audio499227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onMessage(String message, int error) {
		if (error == RemoteInfoTask.NO_STATUS_LINE || error == RemoteInfoTask.SERVER_UNREACHABLE) {
			audio.lastBadHtml = message;
		}
	}

	final Audio499227 audio;
	final AudioItem item;

}
