/*
 * When run, it closes the progress dialog, clears the loading state and refreshes the info dialog,
 * then fills the track fields with the item's title and description, blanks the rest and opens the
 * track info dialog.
 */
package com.calsarex.Ada.Dand.Masih;

/**
 * Fallback that shows the track info dialog with only the item's own title and description.
 */
final class Audio499227AssetFailureRunnable
	implements Runnable
{

	Audio499227AssetFailureRunnable(Audio499227 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio499227.DIALOG_PROGRESS);
		audio.clearTrackInfoLoading();
		audio.refreshTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio499227.DIALOG_TRACK_INFO);
	}

	final Audio499227 audio;
	final AudioItem item;

}
