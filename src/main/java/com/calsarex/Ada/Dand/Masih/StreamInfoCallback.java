package com.calsarex.Ada.Dand.Masih;

final class StreamInfoCallback
    implements TrackInfoListener
{

    StreamInfoCallback(Audio499228 audio499228audio, AudioItem audioitem)
    {
       audio = audio499228audio;
       item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dismisses dialog 3 before filling the fields and showing dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings so values from a previous track
        // are not shown.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The text is rebuilt only after every field is assigned, and dialog 2 is shown last.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio499228 audio;
}
