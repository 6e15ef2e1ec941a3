/*
 * Robolectric tests of the Audio420995 screen. Each test opens the screen inside a ScreenHost and
 * calls host.run() after each action. It then checks views, started service intents, toasts and
 * shared preferences, and reads host.service for the player's side. The private helpers lay out
 * the track list so that rows exist, prepare the toolbar menu, drive the long-press menu and the
 * track-info dialogs, and join the dialog texts into one string for comparison. Playback, shuffle
 * and repeat, the Shoutcast status, cancelling and restoring after recreation are covered.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenHost.ManagedDialogs.class, ScreenHost.ManagedDialogsCompat.class})
public class Audio420995Test {
    // Prefixes of the extra and action names the screen sends to the service; the tests append
    // names such as TRACK_INDEX, PLAY, SKIP and REWIND.
    private static final String EXTRA = "com.mivorio.dev746621.app851884.extra.";
    private static final String ACTION = "com.mivorio.dev746621.app851884.audio.action.";

    // RecyclerView creates no child views until it is measured and laid out, and nothing lays it
    // out in the test, so it is fixed at 480 by 800 first. The index counts laid-out children,
    // which match playlist positions while the list is not scrolled.
    private static View row(Audio420995 a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private static String text(Audio420995 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Audio420995 a, int id) {
        return a.findViewById(id).getVisibility();
    }

    // Idles the main looper so pending main-thread work reaches the toolbar's menu, then prepares
    // the menu so its checked and shown items reflect the screen's current modes.
    private static Menu menu(Audio420995 a) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void openingShowsRowsControlsAndNoTrack() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            Audio420995 a = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            assertEquals("Audio 420995", a.getSupportActionBar().getTitle().toString());
            String[] titles = {"Sample tone", "Remote sample", "Live stream"};
            for (int i = 0; i < 3; i++) {
                assertEquals(titles[i], ((TextView) row(a, i).findViewById(R.id.row_title)).getText().toString());
            }
            assertEquals("no track", text(a, R.id.track_title));
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(View.VISIBLE, visibility(a, R.id.play));
            assertEquals(View.GONE, visibility(a, R.id.pause));
            assertFalse(a.findViewById(R.id.seekbar).isEnabled());
            // Prev, next, both mode indicators and the total time stay visible even with no track.
            for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.time_total}) {
                assertEquals(View.VISIBLE, visibility(a, id));
            }
        }
    }

    @Test
    public void tappingARowPlaysItPausesBlinkingAndStopResets() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            Audio420995 a = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            row(a, 1).performClick();
            // peekNextStartedService looks at the intent without taking it off the queue; the row
            // click sends PLAY with the row's index 1 as TRACK_INDEX.
            Intent play = shadowOf(host.app).peekNextStartedService();
            assertEquals(ACTION + "PLAY", play.getAction());
            assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            host.run();
            assertEquals(View.GONE, visibility(a, R.id.play));
            assertEquals(View.VISIBLE, visibility(a, R.id.pause));
            assertEquals("Remote sample", text(a, R.id.track_title));
            // A total of "0:03" means a length of 3000 to 3999 ms; after 1000 ms of run time the
            // position reads "0:01".
            assertEquals("0:03", text(a, R.id.time_total));
            host.run(Duration.ofMillis(1000));
            assertEquals("0:01", text(a, R.id.time_current));
            // The playing row is marked activated.
            assertTrue(row(a, 1).isActivated());

            a.findViewById(R.id.pause).performClick();
            host.run();
            assertTrue(host.service.isPaused());
            assertEquals(View.VISIBLE, visibility(a, R.id.play));
            assertEquals(View.GONE, visibility(a, R.id.pause));
            // While paused, the current time blinks every 500 ms: it is hidden after the first
            // half second and shown again after the second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, visibility(a, R.id.time_current));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, visibility(a, R.id.time_current));

            assertTrue(a.onOptionsItemSelected(menu(a).findItem(R.id.stop)));
            host.run();
            assertTrue(host.service.isStopped());
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
            assertEquals(View.VISIBLE, visibility(a, R.id.play));
            assertEquals(View.GONE, visibility(a, R.id.pause));
            // Stop clears the title to "", unlike the "no track" shown at start, and the 500 ms
            // check shows that the blinking ended with it.
            assertEquals("", text(a, R.id.track_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, visibility(a, R.id.time_current));
        }
    }

    @Test
    public void controlsPlaySkipSeekAndKeepShuffleAndRepeat() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            Audio420995 a = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            // Play with no row picked starts the first track.
            a.findViewById(R.id.play).performClick();
            host.run();
            assertEquals("Sample tone", text(a, R.id.track_title));
            a.findViewById(R.id.next).performClick();
            assertEquals(ACTION + "SKIP", shadowOf(host.app).peekNextStartedService().getAction());
            host.run();
            assertEquals("Remote sample", text(a, R.id.track_title));
            // A refresh while it plays keeps the service on the track: next goes on from it.
            shadowOf(a).clickMenuItem(R.id.refresh);
            host.run();
            assertEquals(1, host.service.getPlaylist().getCurrentIndex());
            a.findViewById(R.id.next).performClick();
            host.run();
            assertEquals("Live stream", host.service.getCurrentItem().title);
            // The first prev leaves Live stream; the second is checked to send REWIND, after which
            // the screen shows Sample tone.
            a.findViewById(R.id.prev).performClick();
            host.run();
            a.findViewById(R.id.prev).performClick();
            assertEquals(ACTION + "REWIND", shadowOf(host.app).peekNextStartedService().getAction());
            host.run();
            assertEquals("Sample tone", text(a, R.id.track_title));
            SeekBar seekBar = a.findViewById(R.id.seekbar);
            // Calls the listener as a user drag would (fromUser true) with 1500 ms; the service
            // seeks there, and 1500 / 1000 = 1 s shows as "0:01".
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            host.run();
            assertEquals(1500, host.service.getCurrentPosition());
            assertEquals("0:01", text(a, R.id.time_current));

            // Another playlist in the service: prev and next only move the screen's own index.
            Playlist.Builder other = new Playlist.Builder(a);
            other.name = "Other/list";
            // Starting from Sample tone at index 0, two nexts move the highlight to row 2 and prev
            // moves it back to row 1, and no intent is started.
            host.service.setPlaylist(other.build());
            a.findViewById(R.id.next).performClick();
            a.findViewById(R.id.next).performClick();
            assertNull(shadowOf(host.app).peekNextStartedService());
            assertTrue(row(a, 2).isActivated());
            a.findViewById(R.id.prev).performClick();
            assertTrue(row(a, 1).isActivated());

            // Mode 0 is MODE_PRIVATE; this is the file the screen stores its modes in.
            SharedPreferences prefs = a.getSharedPreferences("com.mivorio.dev746621.app851884.AudioActivity", 0);
            a.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
            a.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked());

            // Starting from OFF, each click moves repeat one step: ONE_TRACK, then ALL_TRACKS,
            // then OFF again. Each step has its own toast, stored name and ticked menu item, and
            // the arrays line up by index.
            String[][] cycle = {{"ONE_TRACK", "Repeating the current track"}, {"ALL_TRACKS", "Repeating all tracks"},
                {"OFF", "Repeat is off"}};
            int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            for (int i = 0; i < 3; i++) {
                a.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
                assertEquals(cycle[i][0], prefs.getString("REPEAT_MODE", null));
                assertTrue(menu(a).findItem(checked[i]).isChecked());
            }
            // The menu sets them too, and a new screen starts in the kept modes.
            Menu menu = menu(a);
            assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
            a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            // Repeat is read from the service's playlist object, while shuffle is checked in the
            // preferences.
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getPlaylist().repeatMode);
            // With the service's playlist cleared, the playlist the service holds after screen b
            // opens must carry both stored modes.
            host.service.setPlaylist(null);
            Audio420995 b = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            Playlist playing = host.service.getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
            // Shuffle reorders the list that plays in place; the rows show that order.
            String shown = ((TextView) row(b, 0).findViewById(R.id.row_title)).getText().toString();
            // Reshuffles until the list's first track differs from what row 0 showed, so a match
            // afterwards proves the rows were redrawn and not merely left as they were. playing is
            // the same object the shuffle reorders, so the loop sees each new order.
            while (shown.equals(playing.getItem(0).title)) {
                b.onOptionsItemSelected(menu(b).findItem(R.id.shuffle_mode_on));
            }
            assertEquals(playing.getItem(0).title, ((TextView) row(b, 0).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void optionsMenuSharesAndGoesToTheCurrentTrackWithNoRefresh() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            Audio420995 a = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            Menu menu = menu(a);
            // findItem also returns hidden items, so null means the refresh item is absent from
            // the menu while nothing plays.
            assertNull(menu.findItem(R.id.refresh));
            assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.share)));
            Intent share = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            // With no track the share text names the app; once Remote sample plays, it is the
            // track's title and address.
            assertEquals("Listening to Mivorio", share.getStringExtra(Intent.EXTRA_TEXT));
            row(a, 1).performClick();
            host.run();
            a.onOptionsItemSelected(menu.findItem(R.id.share));
            assertEquals("Listening to Remote sample " + ScreenHost.REMOTE,
                    shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
            // The item is handled, and with Remote sample playing the expected toast is still "No
            // current track".
            assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Long-presses the row and picks the context menu's item at position. */
    private static void contextItem(Audio420995 a, int row, int position) {
        // The long press opens an AlertDialog listing two entries, and position picks one of them
        // by index.
        assertTrue(row(a, row).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Track info", ((MenuItem) items.getItem(0)).getTitle().toString());
        assertEquals("Share", ((MenuItem) items.getItem(1)).getTitle().toString());
        shadowOf(menu).clickOnItem(position);
    }

    /** Picks Track info for the row, checks the progress dialog, and waits for its task. */
    private static void trackInfo(Audio420995 a, int row) throws Exception {
        contextItem(a, row, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // There is no task when the screen already holds the result, as for a stream whose page
        // was not a status page. Otherwise get blocks for up to 10 s until the background part
        // ends, and the idle that follows runs onPostExecute on the main looper, which closes the
        // progress dialog.
        if (a.trackInfoTask != null) {
            a.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    /** The visible texts of the showing track-info dialog, each followed by "|". */
    private static String info() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text}) {
            TextView t = d.findViewById(id);
            // Hidden sections are left out, so the expected strings list only the fields that have
            // values.
            if (t.getVisibility() == View.VISIBLE) {
                b.append(t.getText()).append('|');
            }
        }
        return b.toString();
    }

    private static void closeInfo() {
        // button1 is the positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contextMenuShowsTrackInfoAndShares() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            Audio420995 a = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            trackInfo(a, 2);
            // The title section holds the track title, a blank line and the stream's current song;
            // the status section lists the counters read from the page.
            assertEquals("Live stream\n\nArtist - Song|Online\nListeners: 7 (5 unique)\nPeak listeners: 12\n"
                    + "Max listeners: 50\nBitrate: 128 kbit/s|A Shoutcast live stream|", info());
            // A page that is no status page: title and description, and no fetch the next time.
            host.shoutcastPage = "<html><body>Welcome</body></html>";
            trackInfo(a, 2);
            assertEquals("Live stream|A Shoutcast live stream|", info());
            contextItem(a, 2, 0);
            // No task is created for this request, and the kept result appears after idling.
            assertNull(a.trackInfoTask);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Live stream|A Shoutcast live stream|", info());

            trackInfo(a, 0);
            // The asset has only an artist tag, so album and year are hidden; the remote file has
            // all three.
            assertEquals("Sample tone|Asset Artist|A short tone bundled with the app|", info());
            trackInfo(a, 1);
            assertEquals("Remote sample|Remote Artist|Remote Album|2021|A file fetched over HTTP|", info());
            // Cancelling the progress dialog drops the fetch: no info dialog follows.
            closeInfo();
            // The executor is held, so the fetch is still pending when the dialog is cancelled.
            CountDownLatch hold = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs one task at a time, so this blocker, queued first, keeps the
            // fetch from starting until the latch is released; the 10 s wait bounds it if the test
            // fails before then.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            contextItem(a, 1, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            TrackInfoTask task = a.trackInfoTask;
            // Cancelling the progress dialog cancels the task and clears the pending item while
            // the fetch has not yet run; the latch is released only afterwards.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            hold.countDown();
            assertTrue(task.isCancelled());
            assertNull(a.pendingTrackInfoItem);
            assertFalse(progress.isShowing());
            // The latest dialog is still the cancelled progress dialog, so no info dialog was
            // created.
            assertSame(progress, ShadowDialog.getLatestDialog());
            // With the playlist's folder set to "missing", the asset no longer yields its artist.
            host.service.getPlaylist().folder = "missing";
            trackInfo(a, 0);
            assertEquals("Sample tone|A short tone bundled with the app|", info());

            // Position 1 is Share.
            contextItem(a, 1, 1);
            Intent share = shadowOf(host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Listening to Remote sample " + ScreenHost.REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void aSecondOpenAfterAConfigurationChangeRestoresTrackInfoAndTitle() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            ActivityController<Audio420995> c = Robolectric.buildActivity(Audio420995.class).setup();
            host.run();
            Audio420995 a = c.get();
            // Sample tone is played and paused, and Remote sample's info dialog is left open, so
            // after recreate the new instance must restore the dialog, the title, the paused
            // controls and the blinking.
            row(a, 0).performClick();
            host.run();
            a.findViewById(R.id.pause).performClick();
            host.run();
            trackInfo(a, 1);
            c.recreate();
            host.run();
            Audio420995 b = c.get();
            assertEquals("Remote sample|Remote Artist|Remote Album|2021|A file fetched over HTTP|", info());
            assertEquals("Sample tone", text(b, R.id.track_title));
            assertEquals(View.VISIBLE, visibility(b, R.id.play));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, visibility(b, R.id.time_current));

            // State saved while a result is being swapped in: the restored progress dialog has
            // nothing left to fetch, so a toast says so.
            closeInfo();
            host.shoutcastPage = "<html><body>Welcome</body></html>";
            trackInfo(b, 2);
            closeInfo();
            contextItem(b, 2, 0);
            Bundle saved = new Bundle();
            // State is saved right after the long press, with no idle in between, so the kept
            // result has not been handed over yet; the screen built from that bundle shows no
            // progress dialog and shows the toast instead.
            c.saveInstanceState(saved);
            Robolectric.buildActivity(Audio420995.class).setup(saved);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                assertFalse(d instanceof ProgressDialog && d.isShowing());
            }
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void upGoesToTheStartPage() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio420995")) {
            Audio420995 a = Robolectric.buildActivity(Audio420995.class).setup().get();
            host.run();
            Toolbar toolbar = a.findViewById(R.id.toolbar);
            View up = null;
            // The toolbar's up arrow is an ImageButton child; the last one found is kept.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    up = toolbar.getChildAt(i);
                }
            }
            up.performClick();
            Intent start = shadowOf(a).getNextStartedActivity();
            assertEquals(Website651904.class.getName(), start.getComponent().getClassName());
            // CLEAR_TOP returns to the existing start screen, and this screen finishes.
            assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(a.isFinishing());
        }
    }
}
