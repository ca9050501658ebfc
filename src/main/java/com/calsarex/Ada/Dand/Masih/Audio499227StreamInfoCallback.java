package com.calsarex.Ada.Dand.Masih;

/**
 * Fills the track info fields from the lookup result and swaps dialog 3 for dialog 2.
 */
final class Audio499227$17
	implements TrackInfoListener
{

	Audio499227$17(Audio499227 pAudio499227, AudioItem pAudioitem) {
		this.this$0 = pAudio499227;
		this.val$audioItem = pAudioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoading();
		this.this$0.trackTitle = val$audioItem.title;
		// A null result blanks artist, album and year, so values from the previously shown track
		// don't linger.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		}
		else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The shoutcast field is always cleared for these items.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoDialog();
		this.this$0.showDialog(2);
	}

	final Audio499227 this$0;
	final AudioItem val$audioItem;

}
