/*
 * Tests AudioService and SoundboardService under Robolectric, driving them by start intents and by
 * calls on the instance reached through the binder, with ShadowMediaPlayer serving each registered
 * data source with a set duration and preparation delay. A local-broadcast receiver turns each
 * broadcast into a line of action, selected extras and "@uri" of the current item, joined with "|"
 * in events; position updates only set lastPosition. idle(duration) advances the main looper clock
 * and returns and clears that log, so each assertion compares exactly the broadcasts caused since
 * the previous call. bind builds a service, gets it through its binder and gives it a playlist
 * built from resource arrays.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * AudioService and SoundboardService driven by Intent and binding, with ShadowMediaPlayer as the
 * device's player (asset 2 s, remote file 3 s, live stream 1 s after 100 ms of buffering).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String A = "com.mivorio.dev746621.app851884.audio.action.";
    private static final String SB = "com.mivorio.dev746621.app851884.soundboard.action.";
    private static final String X = "com.mivorio.dev746621.app851884.extra.";
    private static final String BC = "com.mivorio.dev746621.app851884.broadcast.";
    /**
     * No server listens on these addresses; ShadowMediaPlayer answers from the MediaInfo
     * registered for each data source instead of connecting.
     */
    private static final String REMOTE = "http://127.0.0.1:18746/sample.mp3";
    /**
     * Not in the playlist; played through the URL action and registered with a 5000 ms duration.
     */
    private static final String ONE_OFF = "http://127.0.0.1:18746/other.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reset by every idle call, so it holds only the broadcasts since the last one.
     */
    private final StringBuilder events = new StringBuilder();
    /**
     * Stays -1 until a POSITION_CHANGED broadcast arrives.
     */
    private int lastPosition = -1;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BC + action);
        }
        // IntentFilter matching requires every category of the intent in the filter, so
        // CATEGORY_DEFAULT is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(BC.length());
                // Position updates are kept out of the log, so the expected strings do not depend
                // on how many are sent; only the latest value is kept.
                if (action.equals("POSITION_CHANGED")) {
                    lastPosition = intent.getIntExtra(X + "SEEK_POSITION", -1);
                    return;
                }
                // A "|" goes before every entry but the first, giving strings like "STATE_CHANGED
                // Preparing @sample.ogg|TRACK_CHANGED @sample.ogg".
                events.append(events.length() > 0 ? "|" : "").append(action);
                // Extra values are appended in this fixed order, whatever order the intent holds
                // them in.
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(X + extra)) {
                        events.append(' ').append(intent.getStringExtra(X + extra));
                    }
                }
                AudioItem item = intent.getParcelableExtra(X + "CURRENT_ITEM");
                if (item != null) {
                    events.append(" @").append(item.uri);
                }
            }
        }, filter);

        // The asset's descriptor is known by its offset, the same in the service and here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the asset yields the offset and length the service's own descriptor will have.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio420995/sample.ogg");
        // MediaInfo(2000, 0) means 2000 ms of audio and no preparation delay, so the asset is
        // prepared within the same idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(2000, 0));
        afd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(3000, 0));
        // The live stream lasts 1000 ms after a 100 ms preparation delay, so it starts playing
        // only once the clock moves 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18746/;"), new MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE_OFF), new MediaInfo(5000, 0));
    }

    private <T extends AudioService> T bind(Class<T> type, String name) {
        T created = Robolectric.buildService(type).create().get();
        @SuppressWarnings("unchecked")
        T service = ((ServiceBinder<T>) created.onBind(new Intent(A + "START"))).serviceRef.get();
        service.setPlaylist(playlist(name));
        return service;
    }

    private Playlist playlist(String name) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = name;
        // This class name is what the notification's content intent opens.
        builder.ownerClassName = "com.mivorio.dev746621.app851884.Audio420995";
        return builder.addTracks(app, R.array.Audio420995_track_files, R.array.Audio420995_track_titles,
                R.array.Audio420995_track_descriptions, R.array.Audio420995_track_types).build();
    }

    private String send(AudioService service, Intent intent) {
        // Start id 1 for every call; the log returned holds what the command broadcast once
        // pending main-looper work has run.
        service.onStartCommand(intent, 0, 1);
        return idle(Duration.ZERO);
    }

    private static Intent play(String action, int index) {
        return new Intent(action).putExtra(X + "TRACK_INDEX", index);
    }

    /** Runs the main looper for the given time and returns the broadcasts seen since the last call. */
    private String idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        String seen = events.toString();
        events.setLength(0);
        return seen;
    }

    private static String actionOf(PendingIntent pendingIntent) {
        // Reads the action of the intent a notification button would send.
        return shadowOf(pendingIntent).getSavedIntent().getAction();
    }

    private static ShadowMediaPlayer shadowPlayer(AudioService service) {
        // Reaches the shadow of the service's current player to check its real state or inject
        // errors.
        return Shadow.extract(service.player);
    }

    @Test
    public void playByIntentBroadcastsStatesShowsNotificationSeeksAndStops() {
        AudioService service = bind(AudioService.class, "Audio420995/playlist_851884_746621_420995");
        // Before anything is played the now-playing text is "no track".
        assertEquals("no track", service.getNowPlayingText());
        // The asset has no preparation delay, so Preparing, the track change, the title and
        // Playing all arrive within one idle.
        assertEquals("STATE_CHANGED Preparing @sample.ogg|TRACK_CHANGED @sample.ogg|NOW_PLAYING_TEXT_CHANGED Sample tone"
                + "|STATE_CHANGED Playing @sample.ogg", send(service, play(A + "PLAY", 0)));
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertTrue(shadowPlayer(service).isReallyPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The duration is the 2000 ms registered for the asset.
        assertEquals(2000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The playback notification is posted in the foreground on the "audio" channel, with Pause
        // first and Stop second while playing.
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("audio", notification.getChannelId());
        assertEquals("Sample tone (playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(A + "PAUSE", actionOf(notification.actions[0].actionIntent));
        assertEquals(A + "STOP", actionOf(notification.actions[1].actionIntent));
        // Tapping the notification opens the playlist's owner class, marked with fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev746621.app851884.Audio420995", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Seeking is immediate: the position is 500 after an idle of zero.
        service.seekTo(500);
        idle(Duration.ZERO);
        assertEquals(500, service.getCurrentPosition());
        // One second of playback from 500 gives 1500 as the latest reported position.
        idle(Duration.ofSeconds(1));
        assertEquals(1500, lastPosition);

        // Stopped is broadcast without an item because the current item has been cleared.
        assertEquals("STATE_CHANGED Stopped", send(service, new Intent(A + "STOP")));
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getDuration());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Stopping abandons the very focus request made for playback.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void pauseResumeSkipRewindAndOneOffUrl() {
        AudioService service = bind(AudioService.class, "Audio420995/playlist_851884_746621_420995");
        send(service, play(A + "PLAY", 0));
        // Once paused, the notification's first action becomes Play.
        assertEquals("STATE_CHANGED Paused @sample.ogg", send(service, new Intent(A + "PAUSE")));
        assertEquals(A + "PLAY", actionOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent));
        // PAUSE_IF_PLAYING on a paused track broadcasts nothing.
        assertEquals("", send(service, new Intent(A + "PAUSE_IF_PLAYING")));
        AudioItem other = service.getPlaylist().getItem(1);
        // With AUDIO_ITEM naming a track other than the paused one, PLAY_IF_PAUSED does not
        // resume; without it, the paused track resumes.
        assertEquals("", send(service, new Intent(A + "PLAY_IF_PAUSED").putExtra(X + "AUDIO_ITEM", other)));
        assertEquals("STATE_CHANGED Playing @sample.ogg", send(service, new Intent(A + "PLAY_IF_PAUSED")));
        assertEquals("STATE_CHANGED Paused @sample.ogg", send(service, new Intent(A + "PAUSE_IF_PLAYING")));
        // PLAY of the paused track resumes it; PLAY of the playing track leaves it on.
        assertEquals("STATE_CHANGED Playing @sample.ogg", send(service, play(A + "PLAY", 0)));
        assertEquals("", send(service, play(A + "PLAY", 0)));

        // SKIP moves to index 1, the remote file, which counts as streaming.
        assertEquals("STATE_CHANGED Preparing @" + REMOTE + "|TRACK_CHANGED @" + REMOTE + "|NOW_PLAYING_TEXT_CHANGED Remote sample"
                + "|STATE_CHANGED Playing @" + REMOTE, send(service, new Intent(A + "SKIP")));
        assertTrue(service.isStreaming());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // REWIND here goes back to index 0, the asset.
        send(service, new Intent(A + "REWIND"));
        assertEquals("sample.ogg", service.getCurrentItem().uri);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // The URL action plays the intent's data URI as a one-off track titled by the URI itself.
        send(service, new Intent(A + "URL", Uri.parse(ONE_OFF)));
        assertEquals(ONE_OFF, service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(5000, service.getDuration());
        // A one-off track does not go on into the playlist when it ends.
        assertTrue(idle(Duration.ofSeconds(5)).endsWith("STATE_CHANGED Stopped"));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void completionFollowsRepeatMode() {
        AudioService service = bind(AudioService.class, "Audio420995/playlist_851884_746621_420995");
        // A new playlist starts with repeat off and sequential order.
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        send(service, play(A + "PLAY", 1));
        // The remote track's 3000 ms elapse, so completion has moved to index 2, the live stream,
        // still preparing.
        idle(Duration.ofSeconds(3));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Its 100 ms preparation delay must pass before Playing is broadcast.
        assertEquals("STATE_CHANGED Playing @http://127.0.0.1:18746/;", idle(Duration.ofMillis(100)));
        // The stream's 1000 ms end; with repeat off, playback stops instead of going on.
        assertEquals("STATE_CHANGED Stopped", idle(Duration.ofSeconds(1)));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, play(A + "PLAY", 2));
        // 1100 ms covers the stream's 100 ms preparation and 1000 ms of play; with ALL_TRACKS
        // completion wraps round to index 0.
        idle(Duration.ofMillis(1100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // The mode is stored on the playlist itself.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // After the asset's 2000 ms the same track is prepared again: no TRACK_CHANGED, as the
        // track does not change, and the index stays 0.
        assertEquals("STATE_CHANGED Preparing @sample.ogg|NOW_PLAYING_TEXT_CHANGED Sample tone|STATE_CHANGED Playing @sample.ogg",
                idle(Duration.ofSeconds(2)));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void focusLossPausesAndPlayerErrorsStop() throws IOException {
        AudioService service = bind(AudioService.class, "Audio420995/playlist_851884_746621_420995");
        send(service, play(A + "PLAY", 0));
        // The listener the service registered with its last focus request, called directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and a regain resumes, each with one broadcast.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("STATE_CHANGED Paused @sample.ogg", idle(Duration.ZERO));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("STATE_CHANGED Playing @sample.ogg", idle(Duration.ZERO));
        // A loss while the user has paused leaves the track paused when focus comes back.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Playing during the loss and then pausing makes the pause the user's, so the later regain
        // must not resume.
        send(service, play(A + "PLAY", 0));
        assertEquals("STATE_CHANGED Paused @sample.ogg", send(service, new Intent(A + "PAUSE")));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("", idle(Duration.ZERO));

        // A player error stops playback and reports which source failed to open.
        shadowPlayer(service).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("STATE_CHANGED Stopped|ERROR Failed to open sample.ogg", idle(Duration.ZERO));
        // setDataSource for the remote file now throws, so playing index 1 ends in Stopped and an
        // error naming the URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        assertEquals("STATE_CHANGED Stopped|ERROR Failed to open " + REMOTE, send(service, play(A + "PLAY", 1)));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        AudioService service = bind(AudioService.class, "Audio420995/playlist_851884_746621_420995");
        // A service intent for the playlist manager, named by class and handed over as a
        // PendingIntent.
        Intent load = new Intent("LOAD").setClassName(app, "com.mivorio.dev746621.app851884.Audio420995_PlaylistManager");
        // The PLAY asks for a playlist other than the bound one, so the service sends the load
        // intent and stays stopped instead of playing.
        send(service, play(A + "PLAY", 1).putExtra(X + "PLAYLIST_ID", "Audio420995/saved")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // An expansion of that list asks for the load once more; other lists change nothing.
        Playlist saved = playlist("Audio420995/saved");
        // Expansion of an unrelated list starts nothing; the awaited list's expansion sends the
        // load again, but only once.
        AudioService.onPlaylistExpanded(playlist("Audio420995/other"));
        assertNull(shadowOf(app).getNextStartedService());
        AudioService.onPlaylistExpanded(saved);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        AudioService.onPlaylistExpanded(saved);
        assertNull(shadowOf(app).getNextStartedService());
        // Loading an unrelated list changes nothing and broadcasts nothing.
        AudioService.onPlaylistLoaded(playlist("Audio420995/other"));
        assertEquals("", idle(Duration.ZERO));

        // When the awaited list loads, the service adopts that very instance and plays the
        // requested index 1, the remote file.
        AudioService.onPlaylistLoaded(saved);
        idle(Duration.ZERO);
        assertSame(saved, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        // Handled once: a second load of the same list does not play again.
        service.onStartCommand(new Intent(A + "STOP"), 0, 2);
        AudioService.onPlaylistLoaded(saved);
        idle(Duration.ZERO);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardActionsRestartOnPlayAndPauseWhenNoisy() {
        // Soundboard actions use their own prefix; the binder and playlist setup are the same as
        // for AudioService.
        SoundboardService service = bind(SoundboardService.class, "Audio420995/playlist_851884_746621_420995");
        send(service, play(SB + "PLAY", 0));
        assertTrue(service.isPlaying());
        assertTrue(shadowPlayer(service).isReallyPlaying());
        // The soundboard asks for full AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sample tone (playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SB + "PAUSE", actionOf(notification.actions[0].actionIntent));

        // After 700 ms of playback the position is 700.
        idle(Duration.ofMillis(700));
        MediaPlayer player = service.player;
        assertEquals(700, service.getCurrentPosition());
        // PLAY of the track already playing broadcasts nothing, keeps the same player and restarts
        // it from 0.
        assertEquals("", send(service, play(SB + "PLAY", 0)));
        assertSame(player, service.player);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        // A global becoming-noisy broadcast, sent on the app and not locally, pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("STATE_CHANGED Paused @sample.ogg", idle(Duration.ZERO));
        send(service, new Intent(SB + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        send(service, new Intent(SB + "SKIP"));
        assertEquals(REMOTE, service.getCurrentItem().uri);
        // The soundboard's STOP broadcasts Stopped.
        assertEquals("STATE_CHANGED Stopped", send(service, new Intent(SB + "STOP")));
        // The audio actions are not the soundboard's.
        assertEquals("", send(service, play(A + "PLAY", 0)));
    }
}
