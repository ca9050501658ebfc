package com.calsarex.Ada.Dand.Masih;

final class StreamInfoCallback
    implements TrackInfoListener
{

    StreamInfoCallback(Audio499228 audio, AudioItem item)
    {
       this.audio = audio;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dismisses the progress dialog before filling the fields and showing the track info dialog.
        audio.removeDialog(Audio499228.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings so values from a previous track
        // are not shown.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is assigned, and the track info dialog is shown last.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio499228.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio499228 audio;
}
