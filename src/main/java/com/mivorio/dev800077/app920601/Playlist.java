/*
 * Holds a list of AudioItems and a current index, and computes the next and previous track from
 * shuffleMode and repeatMode. In SEQUENTIAL mode the play order is rebuilt as 0..n-1 on each call.
 * In SHUFFLE mode a drawn permutation is kept and is redrawn whenever its size no longer matches
 * the items. PlaylistBuilder fills a playlist from parallel arrays and fetches RSS feeds for
 * expandable track types; its volatile LoadState lets cancel from another thread stop it.
 * PlaylistLoader saves a playlist as JSON in the app's private files and restores it.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the order they are played in.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: a user's next, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    public String id = "";
    public String title = "";
    public String description = "";
    public String url = "";
    public String audioFolder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public String ownerClassName = "";
    // Header fields that the playlist managers carry from a template to its expanded playlist.
    public String directory = "", type = "", author = "", artwork = "", createdDate = "", options = "",
            flags = "", properties = "", settings = "", artist = "", album = "", image = "",
            imageName = "", genre = "";
    public int position;

    /**
     * Package-private so the loader and the adapter code can read it directly. Items keep the
     * order in which they were added.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The drawn play order as item indexes; empty until a shuffle draws it. */
    private List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means there is no current track, and getCurrentItem then returns null. playPosition is
     * then -1 too, so a next move lands on position 0 of the play order.
     */
    private int currentIndex = -1;

    /** Whether any track of the arrays is expanded by a playlist manager. */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The arrays are parallel: files[i] belongs to types[i], so files needs an entry for every
        // type. An expandable type with an empty file does not count.
        for (int i = 0; i < types.length; i++) {
            if (TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    void add(AudioItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /** The same playlist: same id. */
    boolean isSameAs(Playlist other) {
        // Compares ids only. Tracks and play order are not checked here; matches checks the
        // tracks.
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks. */
    boolean matches(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Items are compared pairwise by position, so the same tracks in a different order do
            // not match.
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares the drawn orders. Two playlists that have never shuffled both hold empty orders
        // and therefore match.
        return other != null && order.equals(other.order);
    }

    /** Draws a new play order; the current track stays current. */
    void shuffle() {
        // A fresh list of all item indexes is shuffled. For example, 3 items give [0,1,2], which
        // may become [2,0,1]. currentIndex is left untouched, so the current track stays current.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No bounds check is done here. Readers go through isValidIndex, so an out-of-range index
        // simply makes getCurrentItem return null.
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate items, the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the URL, first hit wins. Every item's url must be non-null.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK;
     * past the last track the list wraps under ALL_TRACKS or on a user's next, and otherwise ends:
     * false, with the current track unchanged.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK. The index is left as it is and true tells
        // the caller to replay it. A manual next still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Sequential example with 3 items and current 2: the position is 3, past the end. On
        // COMPLETED with repeatMode OFF the method returns false. On MANUAL, or under ALL_TRACKS,
        // it wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Maps the play-order position back to an item index. With the order [2,0,1] and current
        // 0, position 1 becomes position 2, which holds index 1.
        currentIndex = playOrder().get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the position is -2, which wraps to the last entry of the play
        // order.
        int position = playPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = playOrder().get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Redraws when items were added after the last shuffle. The previous drawn order is
            // discarded.
            if (order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is not stored in the order field, so it stays empty for
        // hasSameOrder.
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    private int playPosition() {
        // Returns -1 when currentIndex is -1 or does not appear in the play order.
        return playOrder().indexOf(currentIndex);
    }

    /**
     * A playlist under construction from four parallel arrays (files, titles, descriptions, track
     * types); an expandable track adds the episodes of its feed. build() gives the playlist, or
     * null when a feed could not be read or the builder was cancelled.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * volatile, so a cancel made on another thread is seen by the loops in addTracks and
         * addEpisodes at their next state check.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * The context is not kept, and id and title stay empty.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            // The state is checked before each track, so a cancel or a failed feed stops the
            // remaining tracks from being added.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoadState.RUNNING; i++) {
                TrackType trackType = TrackType.fromName(trackTypes[i]);
                // For an expandable type the file is a feed URL, and the matching title and
                // description are not used.
                if (trackType.isExpandable()) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoadState.FAILED;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoadState.FAILED;
                    }
                } else {
                    add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            // Only RUNNING becomes DONE, so FAILED and CANCELLED remain for build to see.
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /** Adds each item of an RSS feed that has an enclosure, as a downloadable file. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                // The loop ends at the end of the document, or as soon as cancel or a failure
                // moves the state away from RUNNING.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state == PlaylistLoader.LoadState.RUNNING; event = parser.next()) {
                    // getName is null for text events. Calling equals on the literal copes with
                    // that null.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // A new item start replaces any item still open.
                        episode = new AudioItem();
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(tag)) {
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // Only episodes whose enclosure supplied a non-empty url are added.
                        if (episode.url.length() > 0) {
                            add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist; its assets lie in the folder its id starts with ("Folder/name"). */
        Playlist build() {
            // PENDING, RUNNING and DONE all build. A builder whose tracks were never added gives
            // an empty playlist.
            if (state == PlaylistLoader.LoadState.FAILED || state == PlaylistLoader.LoadState.CANCELLED) {
                return null;
            }
            // The id "Jazz/evening" gives the folder "Jazz". An id with no slash, or one starting
            // with a slash, gives "", since the index must be above 0.
            audioFolder = id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
            return this;
        }

        void cancel() {
            // Cancelling after DONE also makes build return null.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. load reads the file and its saved
     * time (timestamp, in ms); build then makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        /**
         * Used only by save. A loader made with the no-argument constructor can only load.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String fileName) throws IOException {
            // Failures set FAILED and are rethrown. A JSONException is wrapped in an IOException,
            // so callers catch a single type.
            state = LoadState.RUNNING;
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without "saved" throws a JSONException here and counts as failed.
                timestamp = json.getLong("saved");
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Must follow a successful load, because json is set only there. Missing text fields
         * become "", and the modes fall back to SEQUENTIAL and OFF. A mode or track type name that
         * is not in its enum makes valueOf throw IllegalArgumentException.
         */
        Playlist build(Context context) {
            // The current index and the drawn order are not stored. A loaded playlist starts with
            // no current track and draws a new shuffle when it needs one.
            Playlist loaded = new Playlist();
            loaded.id = json.optString("id");
            loaded.title = json.optString("title");
            loaded.description = json.optString("description");
            loaded.audioFolder = json.optString("audioFolder");
            loaded.ownerClassName = json.optString("ownerClassName");
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            // A file with no tracks array gives an empty playlist.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                        track.optString("description"), TrackType.valueOf(track.optString("type")));
                item.album = track.optString("album");
                item.composer = track.optString("composer");
                item.genre = track.optString("genre");
                loaded.add(item);
            }
            return loaded;
        }

        void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("composer", item.composer).put("genre", item.genre));
                }
                // The whole document is built in memory and written in one call. The current time
                // is stored as "saved", which load reads back as timestamp.
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("audioFolder", playlist.audioFolder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("saved", System.currentTimeMillis()).put("tracks", tracks)
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
