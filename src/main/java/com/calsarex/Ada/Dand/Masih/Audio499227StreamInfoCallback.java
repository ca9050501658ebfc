package com.calsarex.Ada.Dand.Masih;

/**
 * Fills the track info fields from the lookup result and swaps the progress dialog for the
 * track info dialog.
 */
final class Audio499227StreamInfoCallback
	implements TrackInfoListener
{

	Audio499227StreamInfoCallback(Audio499227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio499227.DIALOG_PROGRESS);
		audio.clearTrackInfoLoading();
		audio.trackTitle = item.title;
		// A null result blanks artist, album and year, so values from the previously shown track
		// don't linger.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The shoutcast field is always cleared for these items.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(Audio499227.DIALOG_TRACK_INFO);
	}

	final Audio499227 audio;
	final AudioItem item;

}
