package com.calsarex.Ada.Dand.Masih;

/**
 * Load callback that shows the loaded track's info and, for error codes -3 and -1, keeps the
 * message.
 */
final class Audio499227$16
	implements RemoteInfoTask.ResultListener
{

	Audio499227$16(Audio499227 pAudio499227, AudioItem pAudioitem) {
		this.this$0 = pAudio499227;
		this.val$audioItem = pAudioitem;
	}

	@Override
	public final void onResult(StreamStats result) {
		this.this$0.showTrackInfo(this.val$audioItem, result);
	}

	@Override
	public final void onMessage(String message, int error) {
		// All other error codes are ignored here.
		if (error == -3 || error == -1) {
			this.this$0.lastBadHtml = message;
		}
	}

	final Audio499227 this$0;
	final AudioItem val$audioItem;

}
