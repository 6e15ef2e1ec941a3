/*
 * Robolectric tests drive the Audio421005 podcast screen through loading, playback controls, the
 * options menu and the long-press track info dialog, each inside a ScreenHost that is closed when
 * the test ends. Manager work never runs by itself: next() takes the screen's queued manager
 * intent and handle() runs it on the test thread, so a test follows the order open, next, handle,
 * then host.run() before reading the rows. Every screen opened is kept in the opened list so that
 * it can be torn down. The started-service and started-activity queues are consumed in order, so
 * each next() or shared() call uses up the entry it reads.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The expandable podcast screen: its list comes from the podcast feed served by ScreenHost, through
 * the screen's playlist manager, and plays on the app's AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio421005Test {
    /**
     * Prefix shared by every manager action; next() uses it to tell manager intents apart from any
     * other service start in the queue.
     */
    private static final String PM = "com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.action.";
    /**
     * Controllers of every screen a test opened, including ones already destroyed, so that
     * closeScreens can find any screen still alive.
     */
    private final List<ActivityController<Audio421005>> opened = new ArrayList<>();

    private Audio421005 open() {
        // setup() takes the activity through create, start and resume, so the screen has already
        // queued its first manager request when this returns.
        ActivityController<Audio421005> controller = Robolectric.buildActivity(Audio421005.class).setup();
        opened.add(controller);
        return controller.get();
    }

    /** A screen left open keeps main-thread callbacks that shift the clock of later tests' players. */
    @After
    public void closeScreens() {
        for (ActivityController<Audio421005> controller : opened) {
            // closeScreens also runs in the middle of a test, and recreate() reuses a controller,
            // so screens already destroyed are skipped rather than destroyed a second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static Menu menu(Audio421005 activity) {
        // The options menu is read from the toolbar, so the refresh item's action view shows
        // whether the spinner is running.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Lays the list out and returns it, so its rows exist as children. */
    private static RecyclerView rows(Audio421005 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates child rows only during layout; a fixed 480 by 800 box means only
        // rows that fit on screen exist, which is enough for the short lists used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Reads the title of every laid-out row in order.
     */
    private static String titles(Audio421005 activity) {
        RecyclerView list = rows(activity);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        // List.toString gives the "[a, b, c]" form that the assertions compare against.
        return titles.toString();
    }

    /** The next intent the screen started for its manager, past the player's bind. */
    private static Intent next(ScreenHost host, String action) {
        Intent intent;
        // Non-manager starts such as the player's bind are taken off the queue and dropped, so
        // each call moves the queue forward and never sees those intents again.
        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (!intent.getAction().startsWith(PM));
        // The first manager intent found must be the expected action, so these checks also fix the
        // order in which the screen issues its requests.
        assertEquals(PM + action, intent.getAction());
        return intent;
    }

    /** Runs one manager intent, as the manager's worker thread would. */
    private static void handle(Intent intent) {
        // onHandleIntent is called directly, so the manager's work finishes on the test thread
        // before the next assertion.
        Robolectric.buildIntentService(Audio421005_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers whatever the manager posted back to the screen, for
        // example status changes or a list update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstOpenExpandsTheFeedAndSavesItTheNextOpenLoadsItAndRefreshExpandsAgain() throws Exception {
        // The try-with-resources block closes the host even when an assertion fails.
        try (ScreenHost host = new ScreenHost("Audio421005")) {
            Audio421005 activity = open();
            handle(next(host, "LOAD"));
            // no saved list: NOT_LOADED, so the screen asks for EXPAND and runs the refresh spinner
            assertEquals(PlaylistStatus.NOT_FOUND, Audio421005_PlaylistManager.getStatus(activity));
            Intent expand = next(host, "EXPAND");
            assertTrue(menu(activity).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
            handle(expand);
            // The spinner check before this line shows that it stays up until the expansion's
            // results reach the screen.
            host.run();
            assertNull(menu(activity).findItem(R.id.refresh).getActionView());
            assertEquals("[Episode 1, Episode 2, Sample tone]", titles(activity));
            assertEquals(PlaylistStatus.SAVED, Audio421005_PlaylistManager.getStatus(activity));
            assertTrue(new File(activity.getFilesDir(), "Audio421005_playlist.json").exists());
            // Destroying the first screen here lets the second open() start fresh and read the
            // file that the expansion saved; @After then skips this controller because the screen
            // is already destroyed.
            closeScreens();
            host.run();

            activity = open();
            handle(next(host, "LOAD"));
            // FRESH on the second open means the saved file was loaded instead of asking for
            // another EXPAND.
            assertEquals(PlaylistStatus.FRESH, Audio421005_PlaylistManager.getStatus(activity));
            host.run();
            assertEquals("[Episode 1, Episode 2, Sample tone]", titles(activity));

            // performIdentifierAction returns true only when the item's action was handled.
            assertTrue(menu(activity).performIdentifierAction(R.id.refresh, 0));
            expand = next(host, "EXPAND");
            assertTrue(menu(activity).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
            handle(expand);
            // No host.run() comes between handle and this check, so here the spinner stops as a
            // direct result of the manager's work.
            assertNull(menu(activity).findItem(R.id.refresh).getActionView());
            assertEquals("[Episode 1, Episode 2, Sample tone]", titles(activity));

            // with the feed unreachable the expansion fails: the spinner stops and the list stays
            host.server.stop(0);
            menu(activity).performIdentifierAction(R.id.refresh, 0);
            // The refresh is pressed with the feed stopped, so this EXPAND is the failing case.
            handle(next(host, "EXPAND"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio421005_PlaylistManager.getStatus(activity));
            assertNull(menu(activity).findItem(R.id.refresh).getActionView());
            assertEquals("[Episode 1, Episode 2, Sample tone]", titles(activity));
        }
    }

    private static String text(Audio421005 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(ScreenHost host, Audio421005 activity, int id) throws Exception {
        // performClick runs the view's click listener at once; host.run() then lets the service
        // react before state is read.
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421005")) {
            Audio421005 activity = open();
            host.run();
            AudioService service = host.service;
            // Row 0 is the first feed item, "Episode 1" in the list checked by the first test.
            rows(activity).getChildAt(0).performClick();
            host.run();
            assertEquals(AudioService.PlayerState.Playing, service.getState());
            assertEquals("Episode 1", text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertTrue(rows(activity).getChildAt(0).isActivated());
            // the playback notification reopens this screen
            Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(Audio421005.class.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));

            click(host, activity, R.id.pause);
            assertEquals(AudioService.PlayerState.Paused, service.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            click(host, activity, R.id.play);
            assertEquals(AudioService.PlayerState.Playing, service.getState());
            click(host, activity, R.id.next);
            assertEquals("Episode 2", text(activity, R.id.track_title));
            assertTrue(rows(activity).getChildAt(1).isActivated());
            click(host, activity, R.id.prev);
            assertEquals("Episode 1", text(activity, R.id.track_title));

            SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
            // The bar's maximum is the track length in milliseconds: 3000 ms makes the total read
            // "0:03".
            assertEquals(3000, bar.getMax());
            assertEquals("0:03", text(activity, R.id.time_total));
            // fromUser is true, so the screen treats this as a seek by the user: 1000 ms moves the
            // service to 1000 and the current time to "0:01".
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
            host.run();
            assertEquals(1000, service.getCurrentPosition());
            assertEquals("0:01", text(activity, R.id.time_current));
            // the service's position broadcast moves the bar on
            host.run(Duration.ofMillis(1000));
            assertTrue(bar.getProgress() >= 1000);

            click(host, activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            // the list that plays is shuffled in place, and the rows show its order
            String shown = titles(activity);
            // shown stays fixed while shuffle is selected from the menu again, until the
            // playlist's first item differs from the first row shown earlier; this gives a real
            // change of order to check.
            while (shown.startsWith("[" + service.getPlaylist().getItem(0).title + ",")) {
                activity.onOptionsItemSelected(menu(activity).findItem(R.id.shuffle_mode_on));
            }
            // The rows, laid out again, must now begin with the playlist's new first item, which
            // shows the list on screen follows the service's order.
            assertTrue(titles(activity).startsWith("[" + service.getPlaylist().getItem(0).title + ","));
            click(host, activity, R.id.indicator_shuffle);
            assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            // Toasts in the order the repeat indicator goes through its modes.
            int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
            for (int i = 0; i < 3; i++) {
                click(host, activity, R.id.indicator_repeat);
                assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
                // (i + 1) % 3 gives the modes at index 1, 2 and then 0, so the third click wraps
                // back to the first constant together with the repeat-off toast.
                assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
            }
        }
    }

    private static String shared(ScreenHost host) {
        // Takes the next started activity, so each call uses up one share.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theOptionsMenuSharesWhatPlaysStopsAndGoesToTheCurrentTrack() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421005")) {
            Audio421005 activity = open();
            host.run();
            Menu menu = menu(activity);
            // nothing chosen yet: the app's name
            assertTrue(menu.performIdentifierAction(R.id.share, 0));
            // With nothing chosen, the text falls back to a fixed app name and carries no link.
            assertEquals("Listening to Mivorio", shared(host));
            rows(activity).getChildAt(0).performClick();
            host.run();
            menu.performIdentifierAction(R.id.share, 0);
            // Once a track plays, the text holds its title followed by its URI.
            assertEquals("Listening to Episode 1 " + ScreenHost.BASE + "ep1.mp3", shared(host));

            assertTrue(menu.performIdentifierAction(R.id.stop, 0));
            host.run();
            assertEquals(AudioService.PlayerState.Stopped, host.service.getState());
            assertEquals("", text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            // with the player stopped the chosen episode is shared, with its feed's tags
            menu.performIdentifierAction(R.id.share, 0);
            // After stop, the share text also holds the feed's artist, album-like field and year,
            // in brackets.
            assertEquals("Listening to Episode 1 (Host, Show, 2023) " + ScreenHost.BASE + "ep1.mp3", shared(host));

            assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
            // Once playback is stopped, going to the current track finds none and only shows a
            // toast.
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Long-presses a row, picks a context menu entry and waits for the track info it fetches. */
    private static Dialog longPress(Audio421005 activity, int row, int entry) throws Exception {
        // Robolectric's showDialog prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        rows(activity).getChildAt(row).performLongClick();
        // Entry 0 of the row's context menu opens the info dialog and entry 1 shares the track.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // trackInfoTask may be null when no fetch was started; otherwise the wait is capped at 10
        // seconds before the main looper delivers the result.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog on screen after the fetch, which may be the same one already shown again.
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog info, int id) {
        TextView text = (TextView) info.findViewById(id);
        // Null stands for a field the dialog hides, so assertNull checks that a section is hidden
        // and not just empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    @Config(shadows = {ScreenHost.ManagedDialogs.class, ScreenHost.ManagedDialogsCompat.class})
    public void aLongPressShowsTrackInfoWithItsFallbacksAndSharesTheTrack() throws Exception {
        try (ScreenHost host = new ScreenHost("Audio421005")) {
            // a saved list (the manager's file) with a live stream, a tagged file, the asset and a lost asset
            String saved = "{'timestamp':" + System.currentTimeMillis() + ",'id':'Audio421005/playlist_851884_746621_421005',"
                    + "'title':'playlist_851884_746621_421005','folder':'Audio421005','shuffleMode':'SEQUENTIAL','repeatMode':'OFF','items':["
                    + "{'title':'Live','uri':'" + ScreenHost.STREAM + "','type':'LIVE_STREAM','description':'On air'},"
                    + "{'title':'Sample','uri':'" + ScreenHost.REMOTE + "','type':'REMOTE','artist':'Host','year':'2021'},"
                    + "{'title':'Sample tone','uri':'sample.ogg','type':'ASSET'},{'uri':'missing.ogg','type':'ASSET','description':'Gone'}]}";
            // The file is written before open(), so the screen's LOAD finds this list rather than
            // the feed.
            Files.write(new File(host.app.getFilesDir(), "Audio421005_playlist.json").toPath(), saved.getBytes(StandardCharsets.UTF_8));
            Audio421005 activity = open();
            host.run();
            // The item that has no title appears under its URI, missing.ogg.
            assertEquals("[Live, Sample, Sample tone, missing.ogg]", titles(activity));

            // a live stream shows its Shoutcast status page
            Dialog info = longPress(activity, 0, 0);
            // The stream's title is followed by the song named on the status page, after a blank
            // line.
            assertEquals("Live\n\nArtist - Song", shown(info, R.id.title_text));
            assertEquals("Online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 50\nBitrate: 128 kbit/s",
                    shown(info, R.id.shoutcast_text));
            assertEquals("On air", shown(info, R.id.description_text));
            assertNull(shown(info, R.id.artist_text));
            // a page that is not one shows no stats, and the same stream is not asked again
            host.shoutcastPage = "<html><body>Stream</body></html>";
            // The long press with the non-status page is what ends the stream's stats, as shown by
            // the checks after the real page is put back.
            info = longPress(activity, 0, 0);
            assertEquals("Live", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            host.shoutcastPage = ScreenHost.SHOUTCAST_PAGE;
            info = longPress(activity, 0, 0);
            assertNull(shown(info, R.id.shoutcast_text));

            // files show their tags; a lost asset shows what the list knows
            info = longPress(activity, 1, 0);
            // The file's own tags, Remote Artist and Remote Album, are shown instead of the list's
            // artist Host; the list's year still appears.
            assertEquals("Remote Artist", shown(info, R.id.artist_text));
            assertEquals("Remote Album", shown(info, R.id.album_text));
            assertEquals("2021", shown(info, R.id.year_text));
            info = longPress(activity, 2, 0);
            assertEquals("Asset Artist", shown(info, R.id.artist_text));
            assertNull(shown(info, R.id.album_text));
            info = longPress(activity, 3, 0);
            // The info title falls back to "(no title)" instead of the URI that the row shows.
            assertEquals("(no title)", shown(info, R.id.title_text));
            assertEquals("Gone", shown(info, R.id.description_text));
            assertNull(shown(info, R.id.artist_text));

            // Entry 1 shares the track using the list's own artist and year, not the file's tags.
            longPress(activity, 1, 1);
            assertEquals("Listening to Sample (Host, 2021) " + ScreenHost.REMOTE, shared(host));

            // turned while the asset's info loads: the new screen, its list not yet loaded, shows what the item knows
            rows(activity).getChildAt(2).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // recreate() keeps the same controller, so opened.get(0) now holds the new screen and
            // @After destroys it.
            activity = opened.get(0).recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The title comes from the item itself, because the new screen's list has not been
            // loaded yet.
            assertEquals("Sample tone", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }
}
