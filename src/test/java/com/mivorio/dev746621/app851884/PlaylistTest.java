/*
 * Checks Playlist on its own: moving the current index, shuffling, the three ways of comparing
 * lists, item lookups, and a save and load through PlaylistStore, including malformed and missing
 * files. build makes the three-track Audio420995 list from the app's resource arrays. describe
 * flattens every persisted field into one string, so two lists compare with a single assertEquals;
 * PlaylistManagerTest uses both helpers to check manager results.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The Audio420995 list as its screen builds it: sample.ogg, sample.mp3 and the live stream. */
    static Playlist build(Context context, String name) {
        // The name is the id in folder/title form; the first test expects folder Audio420995 and
        // title a from Audio420995/a.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = name;
        builder.ownerClassName = "com.mivorio.dev746621.app851884.Audio420995";
        return builder.addTracks(context, R.array.Audio420995_track_files, R.array.Audio420995_track_titles,
                R.array.Audio420995_track_descriptions, R.array.Audio420995_track_types).build();
    }

    /** Every persisted field of the list and its items, for comparing two lists at once. */
    static String describe(Playlist p) {
        // String.join writes null fields as "null", which is why expected descriptions contain
        // that word. The current index is appended as a number, -1 when no track is current.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.folder, p.creator, p.image,
                p.description, p.info, p.ownerClassName, p.shuffleMode.name(), p.repeatMode.name(), "" + p.getCurrentIndex()));
        for (int i = 0; i < p.size(); i++) {
            AudioItem it = p.getItem(i);
            // One line per item follows the header line, in playlist order.
            s.append("\n").append(String.join("|", it.title, it.uri, it.description, it.artist, it.album, it.year, it.type.name()));
        }
        return s.toString();
    }

    @Test
    public void shuffleStepsIdentityAndLookups() {
        Playlist list = build(app, "Audio420995/a");
        assertEquals("Audio420995|a", list.folder + "|" + list.title);
        // Shuffling a list with no current track leaves the index at -1, and the first next then
        // moves to index 0.
        list.shuffle();
        assertEquals(-1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // Index 2 is the last of the three tracks; next from it is expected to wrap to 0 under the
        // repeat mode the list was built with.
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("after the last comes the first", 0, list.getCurrentIndex());
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            list.repeatMode = mode;
            list.previous();
            assertEquals("no wrap before the first unless all repeat", 0, list.getCurrentIndex());
        }
        // Only ALL_TRACKS wraps backwards: from 0, previous gives 2 and then 1.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        for (int i = 0; i < 20; i++) {
            AudioItem current = list.getCurrentItem();
            list.shuffle();
            assertSame("shuffle keeps the current track current", current, list.getCurrentItem());
        }

        // Three lists are built alike, and shuffled is shuffled again until its order differs from
        // fresh.
        Playlist fresh = build(app, "Audio420995/a"), copy = build(app, "Audio420995/a"), shuffled = build(app, "Audio420995/a");
        while (shuffled.hasSameOrder(fresh)) {
            shuffled.shuffle();
        }
        // matches needs the same id and the same order, isSamePlaylist only the id, and
        // hasSameOrder only the order. The asserts below show this for a shuffled copy and for a
        // list named Audio420995/b.
        assertTrue(fresh.matches(copy) && fresh.matches(fresh));
        assertTrue(fresh.isSamePlaylist(shuffled));
        assertFalse(fresh.matches(shuffled));
        Playlist other = build(app, "Audio420995/b");
        assertFalse(fresh.isSamePlaylist(other) || fresh.matches(other) || fresh.isSamePlaylist(null) || fresh.matches(null));
        assertTrue("order alone, whatever the id", fresh.hasSameOrder(other));
        Playlist.Builder empty = new Playlist.Builder(app);
        empty.name = "Audio420995/a";
        assertFalse(fresh.hasSameOrder(empty.build()));

        // A new item carrying the remote address is found at 1, so the lookup does not go by
        // object identity. The stream address is found at 2.
        assertEquals(1, fresh.indexOf(new AudioItem("http://127.0.0.1:18746/sample.mp3", null, null, AudioItem.TrackType.REMOTE)));
        assertEquals(2, fresh.indexOfUri("http://127.0.0.1:18746/;"));
        assertEquals("sample.ogg", fresh.getItemKey(0));
        // An empty item, a null item, and null or unknown addresses all give -1, and a key past
        // the end gives null.
        assertEquals(-1, fresh.indexOf(AudioItem.empty()));
        assertEquals(-1, fresh.indexOf(null));
        assertEquals(-1, fresh.indexOfUri(null));
        assertEquals(-1, fresh.indexOfUri("x"));
        assertNull(fresh.getItemKey(3));
    }

    @Test
    public void storeRoundTripAndFailures() throws Exception {
        Playlist list = build(app, "Audio420995/a");
        // Every persisted field gets a non-default value, including quotes and a non-ASCII letter,
        // so the round trip must keep them exactly.
        list.creator = "Creator";
        list.info = "Info \"quoted\" \u00fc";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        AudioItem remote = list.getItem(1);
        remote.artist = "Artist";
        remote.album = "Album";
        remote.year = "2024";
        long before = System.currentTimeMillis();
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(list);
        // save has finished when it returns: the saver is neither busy nor failed, and its
        // timestamp lies between the two clock readings.
        saver.save(app, "t.json");
        assertFalse(saver.isSaving() || saver.hasFailed());
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        // Built without a list, the loader takes both the timestamp and the playlist from the
        // file.
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        loader.load(app, "t.json");
        assertFalse(loader.isLoading() || loader.isCancelled() || loader.hasFailed());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist back = loader.getPlaylist(app);
        assertEquals(describe(list), describe(back));
        assertTrue(back.matches(list));

        // The smallest file expected to load: a timestamp, an id, both modes and an empty items
        // array.
        String valid = "{\"timestamp\":1,\"id\":\"A/b\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"items\":[]}";
        Playlist.PlaylistStore ok = new Playlist.PlaylistStore();
        write("v.json", valid);
        ok.load(app, "v.json");
        assertEquals(0, ok.getPlaylist(app).size());
        // Text that is not JSON, JSON with only a timestamp, and an unknown repeat mode name each
        // mark the load as failed and leave no playlist.
        for (String bad : new String[] {"not json", "{\"timestamp\":1}", valid.replace("\"OFF\"", "\"SIDEWAYS\"")}) {
            write("bad.json", bad);
            Playlist.PlaylistStore failing = new Playlist.PlaylistStore();
            failing.load(app, "bad.json");
            assertTrue(bad, failing.hasFailed());
            assertNull(failing.getPlaylist(app));
        }
        try {
            // A file that does not exist is not marked as failed; instead, load throws
            // FileNotFoundException.
            new Playlist.PlaylistStore().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    private void write(String name, String text) throws Exception {
        // Writes into the app's private files dir, the same place load reads a name from.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
