package com.calsarex.Ada.Dand.Masih;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audio499227$18
	implements Runnable
{

	Audio499227$18(Audio499227 pAudio499227, AudioItem pAudioitem) {
		this.this$0 = pAudio499227;
		this.val$audioItem = pAudioitem;
	}

	@Override
	public final void run() {
			this.this$0.removeDialog(3);
			this.this$0.clearTrackInfoLoading();
			this.this$0.refreshTrackInfoDialog();
			this.this$0.trackTitle = this.val$audioItem.title;
			// Every field not taken from the item is blanked.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
			this.this$0.trackShoutcast = "";
			this.this$0.trackDescription = this.val$audioItem.description;
			this.this$0.updateTrackInfoFields();
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
	}

	final Audio499227 this$0;
	final AudioItem val$audioItem;

}
