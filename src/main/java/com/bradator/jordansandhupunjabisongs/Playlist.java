package com.bradator.jordansandhupunjabisongs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen. Items keep their list order, so a row position on the screen is an
 * item index. Next and previous follow the play order: the list order, or a shuffled permutation
 * of it while shuffleMode is SHUFFLE.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for next/previous. COMPLETED: the track ended on its own. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TRACK_TYPE_PLAYLIST = "playlist";
    private static final Random RANDOM = new Random();

    /** Set by beginMerge, used up by the next matches(). Main thread only. */
    private static boolean mergeRequested = false;

    public String id;
    public String title;
    /** The asset folder of ASSET tracks: assets/folder/fileUrl. */
    public String folder;
    public String source;
    public String location;
    public String options;
    public String creator;
    public String description;
    public String version;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; null until the first shuffle. */
    private int[] shuffleOrder = null;

    private Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    /**
     * Whether the track types hold an entry of type "playlist" with a file (its URL), which must
     * be fetched and expanded before the tracks are known.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);

        for (int i = 0; i < types.length; i++) {
            if (TRACK_TYPE_PLAYLIST.equalsIgnoreCase(types[i].trim())
                    && i < files.length && files[i].trim().length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Makes the next matches() call that finds the same list also merge the playback position
     * into the other copy: its current index and shuffle order become this list's. Used when a
     * freshly loaded copy replaces the one the player holds.
     */
    public static void beginMerge() {
        mergeRequested = true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null if the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFileUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileUrl : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first index of the same track (AudioItem.isSameAs), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    /** The first index of a track with this file URL, or -1. */
    public int indexOf(String fileUrl) {
        for (int i = 0; i < items.size(); i++) {
            if (fileUrl != null && fileUrl.equals(items.get(i).fileUrl))
                return i;
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The same list: same id and the same track URLs in the same order. After beginMerge(), a
     * match also hands this list's current index and shuffle order to the other.
     */
    public boolean matches(Playlist other) {
        boolean merge = mergeRequested;
        mergeRequested = false;

        if (!isSameAs(other) || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            String url = items.get(i).fileUrl;
            if (url == null ? other.items.get(i).fileUrl != null : !url.equals(other.items.get(i).fileUrl))
                return false;
        }

        if (merge && other != this) {
            other.currentIndex = currentIndex;
            other.shuffleOrder = shuffleOrder != null ? shuffleOrder.clone() : null;
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track comes first in it, so every other track
     * follows before the order wraps back to it.
     */
    public void shuffle() {
        int count = items.size();
        int[] order = new int[count];

        for (int i = 0; i < count; i++)
            order[i] = i;
        for (int i = count - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < count; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        shuffleOrder = order;
    }

    /** Whether both have the same shuffle order (a list never shuffled has the list order). */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(shuffleOrderOrListOrder(), other.shuffleOrderOrListOrder());
    }

    /**
     * Moves the current track to the next one in play order. After the last track, COMPLETED
     * stops (false) with repeat OFF and wraps with ALL_TRACKS; ONE_TRACK repeats the track on
     * COMPLETED. MANUAL always moves one step and wraps. No current track starts at the first.
     *
     * @return whether there is a track to play.
     */
    public boolean moveToNext(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;

        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;

        int position = positionOf(order, currentIndex);
        if (position + 1 < count) {
            currentIndex = order[position + 1];
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
            return false;
        currentIndex = order[0];
        return true;
    }

    /**
     * Moves the current track one step back in play order, wrapping from the first to the last.
     * No current track starts at the last.
     *
     * @return whether there is a track to play.
     */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0)
            return false;

        int[] order = playOrder();
        int position = isValidIndex(currentIndex) ? positionOf(order, currentIndex) : 0;
        currentIndex = order[position > 0 ? position - 1 : count - 1];
        return true;
    }

    /** The order next/previous follow; shuffles on first use in SHUFFLE mode. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size())
                shuffle();
            return shuffleOrder;
        }
        return listOrder();
    }

    private int[] shuffleOrderOrListOrder() {
        return shuffleOrder != null ? shuffleOrder : listOrder();
    }

    private int[] listOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory. The
     * managers run it on their worker thread and may set state to CANCELLED from another thread;
     * loading stops at its next step then.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

        /** The loaded file's modification time (ms since the epoch). */
        public long lastModified;
        public volatile LoaderState state = LoaderState.IDLE;

        private final Playlist playlist;
        private JSONObject loaded;

        /** For loading. */
        public PlaylistLoader() {
            this(null);
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none, and IOException when it
         * can't be read or is not a playlist file. Returns early, with nothing read, if cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            loaded = null;
            try {
                lastModified = context.getFileStreamPath(filename).lastModified();

                StringBuilder text = new StringBuilder();
                try (Reader reader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        if (isCancelled())
                            return;
                        text.append(buffer, 0, read);
                    }
                }
                if (isCancelled())
                    return;

                loaded = new JSONObject(text.toString());
                if (state == LoaderState.LOADING)
                    state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null)
                throw new IOException("No playlist to save");

            state = LoaderState.SAVING;
            try {
                byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                if (state == LoaderState.SAVING)
                    state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Playlist could not be written: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        /** The playlist that load() read, or null if nothing was read. */
        public Playlist createPlaylist(Context context) {
            JSONObject json = loaded;
            if (json == null)
                return null;

            PlaylistExpander expander = new PlaylistExpander(context);
            expander.id = json.optString("id", null);
            expander.title = json.optString("title", expander.title);
            expander.folder = json.optString("folder", null);
            expander.source = json.optString("source", null);
            expander.location = json.optString("location", null);
            expander.options = json.optString("options", null);
            expander.creator = json.optString("creator", null);
            expander.description = json.optString("description", null);
            expander.version = json.optString("version", null);
            expander.ownerClassName = json.optString("ownerClassName", null);
            expander.loadMode = LoadMode.valueOf(json.optString("loadMode", expander.loadMode.name()));
            expander.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", expander.shuffleMode.name()));
            expander.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", expander.repeatMode.name()));

            JSONArray tracks = json.optJSONArray("tracks");
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.optJSONObject(i);
                    if (track == null)
                        continue;
                    AudioItem item = new AudioItem(
                            track.optString("title", null),
                            track.optString("description", null),
                            track.optString("fileUrl", null),
                            AudioItem.Type.fromString(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    expander.tracks.add(item);
                }
            }
            return expander.build();
        }

        /** Null values are left out (JSONObject.put drops them). */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("location", playlist.location);
            json.put("options", playlist.options);
            json.put("creator", playlist.creator);
            json.put("description", playlist.description);
            json.put("version", playlist.version);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);

            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("description", item.description);
                track.put("fileUrl", item.fileUrl);
                track.put("type", item.type != null ? item.type.name() : null);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }
    }

    /**
     * Builds a playlist from its fields and the tracks added. Entries of type "playlist" are
     * remote .m3u lists: their tracks are fetched and listed in their place. cancel() may come
     * from another thread; the expander then stops before its next entry.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private static final int TIMEOUT_MS = 10000;

        public String id;
        public String title;
        /** When left null, build() uses the id's part before '/'. */
        public String folder;
        public String source;
        public String location;
        public String options;
        public String creator;
        public String description;
        public String version;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        /** The title defaults to the screen's title, or the app's name for other contexts. */
        public PlaylistExpander(Context context) {
            CharSequence label = context instanceof Activity
                    ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager());
            title = label != null ? label.toString() : null;
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Not yet built nor cancelled, and not adding tracks right now. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Adding tracks (perhaps fetching a remote list) right now. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        /** Adds the tracks of the four resource arrays. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; an entry of type "playlist" adds the tracks of the .m3u list
         * at its URL instead, or nothing if that can't be fetched.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!changeState(State.PENDING, State.RUNNING))
                return this;

            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = at(titles, i);
                String description = at(descriptions, i);
                String typeName = at(types, i);

                if (TRACK_TYPE_PLAYLIST.equalsIgnoreCase(typeName != null ? typeName.trim() : null)) {
                    try {
                        List<AudioItem> fetched = fetchM3u(files[i], description);
                        if (!isCancelled())
                            tracks.addAll(fetched);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(new AudioItem(title, description, files[i], AudioItem.Type.fromString(typeName)));
                }
            }

            changeState(State.RUNNING, State.PENDING);
            return this;
        }

        /** The playlist, or null if cancelled. */
        public Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED)
                    return null;
                state = State.DONE;
            }

            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            if (playlist.folder == null && id != null && id.indexOf('/') > 0)
                playlist.folder = id.substring(0, id.indexOf('/'));
            playlist.source = source;
            playlist.location = location;
            playlist.options = options;
            playlist.creator = creator;
            playlist.description = description;
            playlist.version = version;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private synchronized boolean changeState(State from, State to) {
            if (state != from)
                return false;
            state = to;
            return true;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Fetches an .m3u list: "#EXTINF:-1,Title" names the URL line after it; other '#' lines
         * are skipped. Relative URLs resolve against the list's own URL.
         */
        private static List<AudioItem> fetchM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new FileNotFoundException("HTTP " + code + " for " + url);

                List<AudioItem> items = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF")) {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String fileUrl = new URL(connection.getURL(), line).toString();
                            items.add(new AudioItem(title != null ? title : line, description, fileUrl, AudioItem.Type.REMOTE));
                            title = null;
                        }
                    }
                }
                return items;
            } finally {
                connection.disconnect();
            }
        }
    }
}
