package com.calsarex.Ada.Dand.Masih;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, the current track and the play modes. Shuffling changes the
 * play order only; the tracks keep the order in which the list shows them.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked, or the track ended. Repeating one track holds
     * only at the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Where the playlist comes from: the screen's resource arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    private static final Random random = new Random();

    /** Identifies the playlist; also the asset folder of its tracks, e.g. "Audio499227/playlist_3". */
    public String id;
    public String name;
    public String folder;
    public String className;
    public String description;
    public String artwork;
    public String artist;
    public String options;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Track indexes in shuffled play order; list order plays while shuffle is off. */
    private final List<Integer> order = new ArrayList<>();
    private final List<Integer> listOrder = new ArrayList<>();
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = new ArrayList<>(items);
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        listOrder.addAll(order);
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist, possibly another copy of it: the ids are equal.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very playlist object.
     */
    public boolean equalsPlaylist(Playlist other) {
        return this == other;
    }

    /**
     * The same tracks in the same list order.
     */
    public boolean sameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Comparisons use the playlists' own fields, so there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when a track type array names a podcast feed, which must be fetched to know the tracks.
     */
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back in play order. Before the first track it wraps to the last when all tracks
     * repeat, and stays otherwise.
     */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = sequence.get(position - 1);
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence.get(sequence.size() - 1);
        } else {
            currentIndex = sequence.get(0);
        }
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. At the end
     * of a track that repeats, the track stays. After the last track the list starts again when
     * all tracks repeat; otherwise the current track stays and the result is false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex);
        if (position + 1 < sequence.size()) {
            currentIndex = sequence.get(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence.get(0);
            return true;
        }
        return false;
    }

    /**
     * Draws a new play order. The current track goes first, so the rest of the list follows it.
     */
    public void shuffle() {
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffled = true;
    }

    /**
     * List order while shuffle is off. With shuffle on, the shuffled order, drawn first if the
     * mode was set without a shuffle (e.g. on a loaded playlist).
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return listOrder;
        }
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    /**
     * Builds a playlist from track arrays, fetching podcast feeds in place of their entries.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String className;
        public String description;
        public String artwork;
        public String artist;
        public String options;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * A screen's builder; the playlist is named after the screen's title.
         */
        public PlaylistBuilder(Context context) {
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        /**
         * Adds one track per array entry. A podcast entry is replaced by the episodes of its feed,
         * which is fetched here; a feed that can't be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        try {
                            items.addAll(readFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Null when a feed could not be read or the builder was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.className = className;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.artist = artist;
            playlist.options = options;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * The episodes of an RSS feed: each item's enclosure URL, title and description.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String title = null;
                String text = null;
                String url = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(parser.getName())) {
                            inItem = true;
                            title = text = url = null;
                        } else if (inItem && "title".equals(parser.getName())) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(parser.getName())) {
                            text = parser.nextText();
                        } else if (inItem && "enclosure".equals(parser.getName())) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (!TextUtils.isEmpty(url)) {
                            episodes.add(new AudioItem(url, title, text, AudioItem.Type.FILE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (episodes.isEmpty()) {
                throw new IOException("Feed " + feedUrl + " has no episodes");
            }
            return episodes;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is no
         * playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes a temporary file first, so a failed save leaves the previous file in place.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            File temp = new File(context.getFilesDir(), fileName + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Can't write playlist " + fileName, e);
            }
            if (!temp.renameTo(file)) {
                state = LoaderState.FAILED;
                throw new IOException("Can't replace " + file);
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("savedAt", savedAt)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("className", playlist.className)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("artist", playlist.artist)
                    .put("options", playlist.options)
                    .put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.artist = json.optString("artist", null);
            playlist.options = json.optString("options", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
