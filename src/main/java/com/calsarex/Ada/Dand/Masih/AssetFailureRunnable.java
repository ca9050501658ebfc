/*
 * Closes the getting-track-info dialog, then fills the Audio499228 track info fields from the
 * AudioItem. Only the item's title and description are used, and artist, album, year and shoutcast
 * are blanked. It then rebuilds the text and shows the track info dialog.
 */
package com.calsarex.Ada.Dand.Masih;

final class AssetFailureRunnable
    implements Runnable
{

    AssetFailureRunnable(Audio499228 audio, AudioItem item)
    {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio499228.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio499228.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio499228 audio;
}
