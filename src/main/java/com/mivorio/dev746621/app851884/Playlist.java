/*
 * Holds an ordered track list with a current index and shuffle and repeat modes, along with three
 * helpers that produce such lists. Builder turns aligned resource arrays into tracks.
 * PlaylistExpander does the same on a worker thread but replaces each podcast entry with the
 * episodes of its feed. PlaylistStore writes a list to a private JSON file and reads it back.
 * Builder and PlaylistExpander both go through track(), so a missing title, description or type is
 * handled the same way. The current index is never checked against the size; readers go through
 * getItem, which yields null for any index outside 0..size-1.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with the current index and the shuffle and repeat modes. The id
 * ("Folder/name") is the identity; its first segment is the asset folder of the list's tracks.
 */
public class Playlist {

    public enum StartMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    /**
     * Set through setId to keep folder and title in step with it; assigning the field directly
     * leaves folder and title as they were.
     */
    public String id;
    public String title;
    public String folder;
    public String creator, image, description, info;
    public String ownerClassName;
    public StartMode startMode = StartMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Package-visible so Builder, PlaylistStore and PlaylistExpander can fill it directly; list
     * order is play order.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(String id) {
        setId(id);
    }

    /**
     * Splits the id at its slashes: for "Jazz/Late night" the folder becomes "Jazz" and the title
     * "Late night". With no slash the folder is the empty string and the title is the whole id.
     * With several slashes the folder is the text before the first one and the title the text
     * after the last. It is final because the constructor calls it, so a subclass cannot change it
     * while the object is being built.
     */
    final void setId(String id) {
        this.id = id;
        if (id == null) {
            title = null;
            folder = null;
            return;
        }
        int slash = id.indexOf('/');
        folder = slash >= 0 ? id.substring(0, slash) : "";
        title = id.substring(id.lastIndexOf('/') + 1);
    }

    /**
     * The list has an entry that must be expanded in the background: a podcast feed.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Returns on the first PODCAST type, so a single feed entry is enough to make the list
        // expandable.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the start of a reconciliation between a screen's list and the service's list.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Compares ids only, so two lists with different tracks or order still count as the same
     * playlist; a null id never matches.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Playlist other) {
        // Stricter than isSamePlaylist: it also needs the same tracks in the same order and the
        // same current index. A list always matches itself, even with a null id.
        return other == this || (isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    public boolean hasSameOrder(Playlist other) {
        // A different size ends the check at once; otherwise the tracks are compared pairwise with
        // AudioItem.sameTrack.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new index.
     */
    public void shuffle() {
        // Remembered before shuffling so the index can follow the track to its new position; with
        // no current track the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, new Random());
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * No range check is made; an index outside the list simply makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first match by AudioItem.isSameTrack, or -1, so with duplicate tracks the
     * earliest one wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match on uri; a null uri finds nothing and gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The track's uri, which is its cache key.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves back one track. Before the first one it wraps to the last only when all tracks repeat.
     */
    public void previous() {
        // Example with 5 tracks: index 3 goes to 2, while index 0 goes to 4 under ALL_TRACKS and
        // stays 0 otherwise. An index of -1 likewise lands on the last track or on 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves on one track, wrapping to the first after the last.
     */
    public void next(AdvanceReason reason) {
        // With 5 tracks, index 4 goes to 0, and -1 also goes to 0. An empty list gives 0, which
        // getItem treats as out of range.
        currentIndex = items.isEmpty() || currentIndex + 1 >= items.size() ? 0 : currentIndex + 1;
    }

    /**
     * Track i of the four aligned track arrays; a shorter title, description or type array leaves
     * that field unset.
     */
    static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // The files array decides how many tracks there are; the other arrays may be shorter. With
        // three files and two titles, track 2 gets a null title, and a missing type reaches
        // TrackType.parse as null.
        return new AudioItem(files[i], i < titles.length ? titles[i] : null,
                i < descriptions.length ? descriptions[i] : null,
                AudioItem.TrackType.parse(i < types.length ? types[i] : null));
    }

    public static class Builder {
        public String name;
        public StartMode startMode = StartMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Reads the four aligned string arrays, one track per index.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // One track per file entry, appended after any tracks from earlier calls, so calling
            // addTracks twice concatenates both sets.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // The name becomes the id, so folder and title come from setId, and a null name leaves
            // both null. The builder's tracks are copied into the playlist's own list, so later
            // addTracks calls don't change a playlist that was already built.
            Playlist playlist = new Playlist(name);
            playlist.startMode = startMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Loads or saves one playlist as a JSON file in the app's private files directory. It runs on
     * a manager's worker thread; the main thread cancels it by writing CANCELLED to state.
     */
    public static class PlaylistStore {

        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because load and save run on the worker thread while the main thread may write
         * CANCELLED at any moment.
         */
        public volatile State state = State.IDLE;
        /**
         * The save time, read from the file.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The file was read but holds no usable list.
         */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a JSON error gives FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // Set before the read so isLoading is true for the whole read and parse.
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file; that leaves the state
            // at LOADING and goes to the caller.
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, read);
                }
            }
            // A cancel that arrived during the read skips parsing, so the state stays CANCELLED
            // and getPlaylist returns null.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // The id sets folder and title through the constructor, but both are then
                // overwritten with the stored values.
                Playlist loaded = new Playlist(string(json, "id"));
                loaded.title = string(json, "title");
                loaded.folder = string(json, "folder");
                loaded.creator = string(json, "creator");
                loaded.image = string(json, "image");
                loaded.description = string(json, "description");
                loaded.info = string(json, "info");
                loaded.ownerClassName = string(json, "ownerClassName");
                // getString throws JSONException for a missing key, and valueOf throws
                // IllegalArgumentException for an unknown name; both are caught below and give
                // FAILED.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                            string(entry, "description"), AudioItem.TrackType.parse(string(entry, "type")));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    loaded.items.add(item);
                }
                // optInt keeps -1, meaning no current track, when the key is absent.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // A missing timestamp is a JSONException too, so the whole load fails even though
                // the items were already read.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel during parsing keeps CANCELLED; playlist is still assigned, but
                // getPlaylist hides it in that state.
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // playlist keeps whatever it held before, but getPlaylist returns null while the
                // state is FAILED.
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            // Written into the file under the same key that load later reads back into timestamp.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put with a null value leaves the key out, and string() reads a missing key
                    // back as null, so null fields survive the round trip. item.type.name()
                    // requires every item to have a type.
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("creator", playlist.creator).put("image", playlist.image)
                        .put("description", playlist.description).put("info", playlist.info)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.getCurrentIndex()).put("items", items).toString();
            } catch (JSONException e) {
                // Wrapped so callers see every failure as an IOException; the state stays SAVING
                // in that case.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file with that name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                out.write(text);
            }
            // A cancel during the write keeps CANCELLED, although the file has already been
            // written by then.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /**
         * The loaded list, or null unless the load succeeded.
         */
        public Playlist getPlaylist(Context context) {
            // A save also ends in DONE, so after a successful save this returns the playlist given
            // to the constructor.
            return state == State.DONE ? playlist : null;
        }

        private static String string(JSONObject json, String name) {
            // isNull is true both for a missing key and for JSON null, so either one becomes null
            // rather than some string.
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from the four track arrays, turning each podcast feed into its episodes.
     */
    public static class PlaylistExpander {
        /**
         * Namespace URI of the iTunes podcast tags; an author in this namespace outranks all other
         * artist sources.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Matches a standalone run of four digits. Applied to a pubDate, the first such group is
         * kept, and the two-digit day and time parts never match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * Playlist metadata; creator is the artist of episodes that name none.
         */
        public String creator, image, description, info;
        private final String playlistId;
        private final String playlistTitle;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because expand runs on a worker thread while other threads read these flags and
         * call cancel.
         */
        private volatile boolean running, finished, cancelled, failed;

        public PlaylistExpander(String playlistId, String playlistTitle) {
            this.playlistId = playlistId;
            this.playlistTitle = playlistTitle;
        }

        /**
         * Created and not finished: waiting or running.
         */
        public boolean isStarted() {
            // True before expand is called and while it runs; finished is set only in expand's
            // finally block.
            return !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * A PODCAST entry becomes the episodes of its RSS feed, any other entry one item. A feed
         * that cannot be read fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // The loop stops before the next entry once the expansion is cancelled or has
                // failed; a feed already being parsed is finished first.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem track = track(files, titles, descriptions, trackTypes, i);
                    if (track.type == AudioItem.TrackType.PODCAST) {
                        // Episodes are appended where the feed entry stood, so the result keeps
                        // the order of the arrays.
                        readFeed(track.uri);
                    } else {
                        items.add(track);
                    }
                }
            } finally {
                // Inside finally so the flags are correct even when an unchecked exception leaves
                // the loop.
                running = false;
                finished = true;
            }
            return this;
        }

        private void readFeed(String url) {
            try {
                HttpURLConnection connection = HttpTransfer.openConnection(url,
                        "application/rss+xml, application/xml, text/xml", null, 15000, 30000);
                // A null connection is turned into an IOException, so it fails the expansion just
                // like a network error.
                if (connection == null) {
                    throw new IOException("Not a feed URL: " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    parseFeed(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // Any read or parse error sets failed, which stops expand's loop and makes build
                // return null.
                e.printStackTrace();
                failed = true;
            }
        }

        /**
         * Each item (depth 3) with an enclosure url becomes a REMOTE track; the channel title
         * (depth 3) is every episode's album.
         */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            // Remembers where this feed's episodes start, so only they receive this feed's album
            // at the end.
            int first = items.size();
            String album = null;
            AudioItem item = null;
            // Lower rank wins. 3 is worse than every author source, so the first author seen in an
            // item is always taken.
            int artistRank = 3;
            // Depth counts open elements: rss is 1, channel 2, the channel's children and items 3,
            // and an item's children 4.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // With namespace processing on, tags without a prefix report the empty namespace,
                // so plain excludes prefixed tags such as itunes:title.
                boolean plain = "".equals(parser.getNamespace());
                int depth = parser.getDepth();
                // An item is kept only when an enclosure gave it a url. The artist falls back to
                // the expander's creator, which must be set before expand for this to take effect.
                if (event == XmlPullParser.END_TAG && item != null && depth == 3 && "item".equals(name)) {
                    if (item.uri != null) {
                        if (item.artist == null) {
                            item.artist = creator;
                        }
                        items.add(item);
                    }
                    item = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if (depth == 3 && plain && "title".equals(name)) {
                    album = parser.nextText();
                } else if (depth == 3 && plain && "item".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    // Reset for every item so one item's author rank does not carry over into the
                    // next.
                    artistRank = 3;
                } else if (depth == 4 && item != null) {
                    if (plain && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if (plain && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (plain && "enclosure".equals(name)) {
                        // A null namespace matches the attribute by its name alone; an enclosure
                        // without a url leaves uri null.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (plain && "pubDate".equals(name)) {
                        Matcher year = YEAR.matcher(parser.nextText());
                        // A pubDate without a four-digit group gives a null year.
                        item.year = year.find() ? year.group(1) : null;
                    } else if ("author".equals(name) || "creator".equals(name)) {
                        // itunes:author before author before (dc:)creator
                        int rank = ITUNES.equals(parser.getNamespace()) ? 0 : "author".equals(name) ? 1 : 2;
                        String artist = parser.nextText();
                        // Strict less-than, so among tags of equal rank the first one wins.
                        if (rank < artistRank) {
                            item.artist = artist;
                            artistRank = rank;
                        }
                    }
                }
            }
            // Applied after the whole document is read, because the channel title may come after
            // some of the items.
            for (int i = first; i < items.size(); i++) {
                items.get(i).album = album;
            }
        }

        /**
         * The expanded list, or null when cancelled or when nothing could be built.
         */
        public Playlist build() {
            // An empty result also counts as nothing built, for example a list made only of feeds
            // whose items have no enclosures.
            if (cancelled || failed || items.isEmpty()) {
                return null;
            }
            // The id gives folder and title through setId; the title is then replaced by
            // playlistTitle, and the modes keep their defaults.
            Playlist playlist = new Playlist(playlistId);
            playlist.title = playlistTitle;
            playlist.creator = creator;
            playlist.image = image;
            playlist.description = description;
            playlist.info = info;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
