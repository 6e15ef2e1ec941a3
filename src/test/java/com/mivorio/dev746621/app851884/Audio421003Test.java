/*
 * Robolectric tests that drive the Audio421003 screen through its views and toolbar menu. They
 * read back views, shared preferences, started activities, toasts and host.service. open() builds
 * a new screen and makes it the one every helper acts on, and the list of controllers lets close()
 * tear down each screen, including second ones. ShadowMediaPlayer and ShadowMediaMetadataRetriever
 * are primed within tests to give lengths, delays and failures. awaitInfo waits for the background
 * track-info task and then idles the main looper before it reads the dialog.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Audio421003 screen (an asset, a remote file and a live stream) as the app joins it: the
 * app's own AudioService bound and run by ScreenHost, which also serves the tracks and 7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio421003Test {
    /**
     * Expected share text while Remote sample is the selected or playing track and no stream title
     * is set.
     */
    private static final String CURRENT = "Listening to Remote sample " + ScreenHost.REMOTE;

    /**
     * Every controller opened in a test, so that close() can take each through pause, stop and
     * destroy.
     */
    private final List<ActivityController<Audio421003>> opened = new ArrayList<>();
    /**
     * The most recently opened screen, which text, shown, row, click and the menu helpers read.
     */
    private Audio421003 activity;

    private Audio421003 open() {
        ActivityController<Audio421003> controller = Robolectric.buildActivity(Audio421003.class).setup();
        opened.add(controller);
        activity = controller.get();
        return activity;
    }

    @After
    public void close() {
        for (ActivityController<Audio421003> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        // Nothing lays the list out in the test, so it is measured and laid out here before its
        // children are read by position.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The options menu as the toolbar holds it, freshly prepared. */
    private Menu options() {
        // No looper idle comes first; preparing the menu refreshes which items are checked and
        // visible.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private boolean menu(int id) {
        // performIdentifierAction runs the item as a tap would and returns whether anything
        // handled it.
        return options().performIdentifierAction(id, 0);
    }

    private boolean checked(int id) {
        return options().findItem(id).isChecked();
    }

    private String shared() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next
        // share.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void longPress(int index, String entry) {
        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their string form against the given title, and a missing
            // entry fails the test.
            if (items.getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in menu");
    }

    @Test
    public void opensWithItsPlaylistAndIdleControls() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421003")) {
            open();
            host.run();
            assertEquals(3, ((RecyclerView) row(0).getParent()).getChildCount());
            assertEquals("Remote sample", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
            assertEquals("A Shoutcast live stream", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
            assertEquals("Audio 421003", activity.getSupportActionBar().getTitle().toString());
            assertEquals("no track", text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
            assertTrue(shown(R.id.play));
            assertFalse(shown(R.id.pause));
            assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
            assertEquals(3, host.service.getPlaylist().size());
        }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowTheServiceBroadcasts() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421003")) {
            // MediaInfo gives the remote file a length of 3000 ms and a preparation delay of 500
            // ms; the stream's source is made to fail with an IOException for the end of the test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ScreenHost.REMOTE), new MediaInfo(3000, 500));
            ShadowMediaPlayer.addException(DataSource.toDataSource(ScreenHost.STREAM), new IOException("down"));
            open();
            host.run();
            row(1).performClick();
            host.run();
            // Preparing
            assertEquals("Remote sample", text(R.id.track_title));
            assertTrue(shown(R.id.pause));
            assertFalse(shown(R.id.play));
            assertTrue(row(1).isActivated());
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            // After the 500 ms delay the player is prepared: the seek bar is enabled, with the
            // 3000 ms length as its maximum.
            host.run(Duration.ofMillis(500));
            // Playing
            assertTrue(seekBar.isEnabled());
            assertEquals(3000, seekBar.getMax());
            assertEquals("0:03", text(R.id.time_total));
            host.run(Duration.ofMillis(1000));
            // The progress only has to fall within 100 of 1000.
            assertEquals(1000, seekBar.getProgress(), 100);
            assertEquals("0:01", text(R.id.time_current));

            // A stream title from the service replaces the track title, and an empty one brings
            // back "no track".
            host.service.onTrackTitle("Artist - Song");
            host.run();
            assertEquals("Artist - Song", text(R.id.track_title));
            host.service.onTrackTitle("");
            host.run();
            assertEquals("no track", text(R.id.track_title));

            click(R.id.pause);
            host.run();
            assertTrue(shown(R.id.play));
            assertFalse(shown(R.id.pause));
            // While paused, the current time hides and shows again every 500 ms; play makes it
            // visible again.
            host.run(Duration.ofMillis(500));
            assertFalse(shown(R.id.time_current));
            host.run(Duration.ofMillis(500));
            assertTrue(shown(R.id.time_current));
            host.run(Duration.ofMillis(500));
            assertFalse(shown(R.id.time_current));

            click(R.id.play);
            host.run();
            assertTrue(shown(R.id.time_current));
            assertTrue(shown(R.id.pause));

            // Stop clears the title to "", sets the time and progress back to 0 and shows play.
            menu(R.id.stop);
            host.run();
            assertTrue(host.service.isStopped());
            assertEquals("", text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
            assertEquals(0, seekBar.getProgress());
            assertTrue(shown(R.id.play));

            row(2).performClick();
            host.run();
            // The IOException primed for the stream ends the play: the title shows the failure
            // with the stream's address, and play is shown again.
            assertEquals("Failed to open " + ScreenHost.STREAM, text(R.id.track_title));
            assertTrue(shown(R.id.play));
        }
    }

    @Test
    public void controlsPlaySkipSeekAndKeepShuffleAndRepeatInPreferences() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421003")) {
            open();
            host.run();
            click(R.id.play);
            host.run();
            assertEquals("Sample tone", text(R.id.track_title));
            click(R.id.next);
            host.run();
            assertEquals("Remote sample", text(R.id.track_title));
            assertTrue(row(1).isActivated());
            click(R.id.prev);
            host.run();
            assertEquals("Sample tone", text(R.id.track_title));

            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            host.run();
            assertEquals(1500, host.service.getCurrentPosition());
            assertEquals("0:01", text(R.id.time_current));

            SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev746621.app851884.AudioActivity", Context.MODE_PRIVATE);
            // Shuffle starts off; each indicator click flips it and changes the toast, the stored
            // name, the service's mode and the ticked menu item.
            assertTrue(checked(R.id.shuffle_mode_off));
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service.getShuffleMode());
            assertTrue(checked(R.id.shuffle_mode_on));
            // the list that plays is shuffled in place, and the rows show its order
            String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
            // Reshuffles until the first title in the service's list differs from what row 0
            // showed, so an equal row 0 afterwards proves that the rows follow the new order.
            while (shown.equals(host.service.getPlaylist().getItem(0).title)) {
                menu(R.id.shuffle_mode_on);
            }
            assertEquals(host.service.getPlaylist().getItem(0).title, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            // Shuffle off is stored as SEQUENTIAL.
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

            String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
            Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
            int[] ticks = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            // Starting from OFF, each click steps repeat through ONE_TRACK, ALL_TRACKS and OFF
            // again; the three arrays line up by index.
            for (int i = 0; i < 3; i++) {
                click(R.id.indicator_repeat);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
                assertEquals(modes[i], host.service.getRepeatMode());
                assertTrue(checked(ticks[i]));
            }

            // the menu sets the modes too, and a new screen starts with them
            assertTrue(menu(R.id.repeat_mode_all));
            menu(R.id.shuffle_mode_on);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            // A second screen, now the one the helpers use, must show the stored modes ticked.
            open();
            host.run();
            assertTrue(checked(R.id.repeat_mode_all));
            assertTrue(checked(R.id.shuffle_mode_on));
        }
    }

    @Test
    public void whileTheServicePlaysAnotherListTheScreenOnlyMovesItsSelectionUntilPlayTakesOver() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421003")) {
            open();
            host.run();
            Playlist.Builder builder = new Playlist.Builder(activity);
            builder.name = "Audio421003/other";
            // This list holds the same tracks as the screen's own under another name, and the
            // service is made to play its track 1 through a direct start with the play action.
            Playlist other = builder.addTracks(activity, R.array.Audio421003_track_files, R.array.Audio421003_track_titles,
                    R.array.Audio421003_track_descriptions, R.array.Audio421003_track_types).build();
            host.service.setPlaylist(other);
            activity.startService(new Intent(host.service.getPlayAction(), null, activity, AudioService.class)
                    .putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", 1));
            host.run();
            assertTrue(host.service.isPlaying());
            // the other list's broadcasts are dropped
            assertEquals("no track", text(R.id.track_title));
            // The screen keeps "no track" and shows play even though the service is playing.
            assertTrue(shown(R.id.play));
            click(R.id.next);
            host.run();
            // Next only moves the screen's highlight to row 0; the service stays on Remote sample.
            assertTrue(row(0).isActivated());
            assertEquals("Remote sample", host.service.getCurrentItem().title);

            click(R.id.play);
            host.run();
            // Play replaces the service's list with the screen's own and starts the highlighted
            // Sample tone.
            assertFalse(host.service.getPlaylist().isSamePlaylist(other));
            assertEquals("Sample tone", text(R.id.track_title));
            assertTrue(shown(R.id.pause));
        }
    }

    @Test
    public void optionsMenuSharesNowPlayingStopsAndGoesToTheCurrentTrack() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421003")) {
            open();
            host.run();
            assertTrue(menu(R.id.share));
            assertEquals("Listening to Mivorio", shared());

            row(1).performClick();
            host.run();
            menu(R.id.share);
            assertEquals(CURRENT, shared());
            host.service.onTrackTitle("Artist - Song");
            menu(R.id.share);
            // The share is read without a host.run after onTrackTitle, and it already uses the
            // stream title followed by the track's address.
            assertEquals("Listening to Artist - Song " + ScreenHost.REMOTE, shared());

            assertTrue(menu(R.id.stop));
            host.run();
            assertTrue(host.service.isStopped());
            // the selection is shared once nothing plays
            menu(R.id.share);
            assertEquals(CURRENT, shared());

            assertTrue(menu(R.id.goto_current_track));
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Waits for the running track info fetch and lets it show its result; returns the shown
     * section texts (null for a hidden section), then closes the dialog with OK.
     */
    private String[] awaitInfo() throws Exception {
        // A null task means the screen is showing a kept result. Otherwise get waits up to 10 s
        // for the background part, and idling then delivers the result on the main looper.
        TrackInfoTask task = activity.trackInfoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // showingTrackInfo follows the open dialog and must drop to false once OK closes it.
        assertTrue(dialog.isShowing() && activity.showingTrackInfo);
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        return texts;
    }

    @Test
    public void longPressShowsTrackInfoForEachKindWithItsFallbacksAndSharesATrack() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421003")) {
            open();
            host.run();
            // The expected status text is built with the system line separator.
            String nl = System.getProperty("line.separator");
            // Arrays.toString prints the six sections as "[a, b, ...]", with null for hidden ones;
            // this template fills the status slot of a stream, whose artist, album and year are
            // hidden.
            String stream = "null, null, null, %s, A Shoutcast live stream]";

            longPress(2, "Track info");
            assertEquals("[Live stream" + nl + nl + "Artist - Song, " + String.format(stream, "Online" + nl + "Listeners: 7 (5 unique)"
                    + nl + "Peak listeners: 12" + nl + "Max listeners: 50" + nl + "Bitrate: 128 kbit/s"), Arrays.toString(awaitInfo()));
            host.shoutcastPage = "<html><body>Welcome</body></html>";
            longPress(2, "Track info");
            assertEquals("[Live stream, " + String.format(stream, "null"), Arrays.toString(awaitInfo()));
            // a stream whose 7.html was bad is not fetched again
            host.shoutcastPage = ScreenHost.SHOUTCAST_PAGE;
            // Restoring the good page changes nothing: no task starts, and the status stays
            // missing.
            longPress(2, "Track info");
            assertNull(activity.trackInfoTask);
            assertEquals("[Live stream, " + String.format(stream, "null"), Arrays.toString(awaitInfo()));

            longPress(0, "Track info");
            assertEquals("[Sample tone, Asset Artist, null, null, null, A short tone bundled with the app]", Arrays.toString(awaitInfo()));
            longPress(1, "Track info");
            assertEquals("[Remote sample, Remote Artist, Remote Album, 2021, null, A file fetched over HTTP]", Arrays.toString(awaitInfo()));

            // fallbacks: no metadata, an asset that does not open, no track at all
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(ScreenHost.REMOTE), new IllegalArgumentException());
            longPress(1, "Track info");
            // With the retriever throwing, only the title and description are left.
            assertEquals("[Remote sample, null, null, null, null, A file fetched over HTTP]", Arrays.toString(awaitInfo()));
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // The adapter's item is changed in place, so the next request reads the new uri.
            adapter.getItem(0).uri = "missing.ogg";
            longPress(0, "Track info");
            assertEquals("[Sample tone, null, null, null, null, A short tone bundled with the app]", Arrays.toString(awaitInfo()));
            // Asking for dialog 3 directly, with no track picked before it, ends in the toast.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

            longPress(1, "Share");
            assertEquals(CURRENT, shared());
            longPress(0, "Share");
            // The asset's share text has no address after its title, unlike the remote track's.
            assertEquals("Listening to Sample tone", shared());
        }
    }
}
