package com.calsarex.Ada.Dand.Masih;

final class AssetFailureRunnable
    implements Runnable
{

    AssetFailureRunnable(Audio499228 audio499228audio, AudioItem audioitem)
    {
       audio = audio499228audio;
       item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description. Unlike the listener version,
        // it prepares the dialog before assigning fields.
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio499228 audio;
}
