package com.calsarex.Ada.Dand.Masih;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track highlighted and each
 * track's cache state. A tap on a row selects its track and a long press opens the row's context
 * menu: the activity's entries, then the cache entries that apply to the track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        /**
         * Adds the entries for the track at index; each entry's item id is that index.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /** The cache file both audio screens select; the rows show the states of its items. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** Context menu groups of the cache entries, as the activities' onContextItemSelected read them. */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_DOWNLOADED = 14;
    private static final int MENU_PLAY_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REPLAY = 18;
    private static final int MENU_DELETE = 19;

    private final LayoutInflater inflater;
    private final String[] cacheStateNames;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        this.cacheStateNames = context.getResources().getStringArray(R.array.cache_state_names);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    /**
     * The cache's entry for a track; an empty item while the cache file is not known.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.status.setText(cacheStateNames[getCacheItem(item).state.ordinal()]);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, index);
            addCacheEntries(menu, index);
        }
    }

    /**
     * Downloads are offered for remote files that are not live, and cancelled while queued or
     * running; a downloaded track can be played or deleted, any other remote track streamed;
     * pause and stop act on the current track, replay also on a track with a kept position.
     */
    private void addCacheEntries(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        if (item.isCacheable() && !item.type.isLive() && !cacheItem.keep && !downloading) {
            menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (cacheItem.keep) {
            menu.add(MENU_PLAY_DOWNLOADED, index, 0, R.string.audio_context_menu_play_downloaded);
        } else if (item.isStream()) {
            menu.add(MENU_PLAY_STREAM, index, 0, R.string.audio_context_menu_play_stream);
        }
        if (playlist.isCurrentIndex(index)) {
            menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
        }
        if (playlist.isCurrentIndex(index) || cacheItem.position > 0) {
            menu.add(MENU_REPLAY, index, 0, R.string.audio_context_menu_replay);
        }
        if (cacheItem.keep) {
            menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
        }
    }
}
