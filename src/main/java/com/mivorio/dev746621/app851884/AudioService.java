/*
 * Owns one MediaPlayer subclass at a time and moves it through Stopped, Preparing, Playing and
 * Paused. Every state change, track change, position tick and error is announced by local
 * broadcast. Commands arrive as start intents or as calls from bound screens. A PLAY that names a
 * playlist the service does not hold parks its request in static fields and sends the manager's
 * load intent; onPlaylistLoaded later hops to the main thread and plays it. While playing, the
 * service holds audio focus through AudioFocusManager and stays in the foreground with a
 * notification. The protected on* hooks let subclasses react to these events.
 */
package com.mivorio.dev746621.app851884;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the held playlist, or a one-off address, in the background. The screens bind
 * to it and send it the audio actions; it reports through local broadcasts and a foreground
 * notification. SoundboardService extends it with its own action strings and focus handling.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Broadcast by name in STATE_CHANGED. Preparing covers the gap from prepareAsync to
     * onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Focused only after a granted request. A permanent loss sets NoFocus, so the next start asks
     * again.
     */
    enum AudioFocusState { Focused, NoFocus }

    /**
     * ACTION plus a command word, such as ACTION + "PLAY", forms the intent actions that
     * onStartCommand dispatches on.
     */
    private static final String ACTION = "com.mivorio.dev746621.app851884.audio.action.";
    private static final String EXTRA = "com.mivorio.dev746621.app851884.extra.";
    private static final String BROADCAST = "com.mivorio.dev746621.app851884.broadcast.";
    private static final String CHANNEL_ID = "audio";

    // A PLAY for a playlist the service does not hold waits here until the manager loads it.
    private static AudioService waitingService;
    /**
     * All four waiting fields are read and written only under the AudioService.class lock, because
     * onPlaylistLoaded runs on the manager's worker thread.
     */
    private static String waitingPlaylistId;
    private static int waitingTrackIndex;
    /**
     * Cleared after one resend in onPlaylistExpanded, so an expansion triggers at most one extra
     * load per PLAY.
     */
    private static PendingIntent waitingLoadIntent;

    /**
     * Offset in ms for the next start; used once.
     */
    public int startPosition;
    /**
     * Changed only through setPlayerState, which also broadcasts the change.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Null after releasePlayer. start creates a new Player for every track, including a ONE_TRACK
     * repeat.
     */
    Player player;
    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusManager audioFocusManager;

    /**
     * The held list. Its current index moves with playIndex, skip, rewind and complete.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null means the item's title is used instead. Both start and stop reset it.
     */
    private String nowPlayingText;
    private boolean resume;
    /**
     * Last position per uri, sampled once a second by progressTick and read back in
     * preparedListener when resume is on. It lives as long as the service.
     */
    private final Map<String, Integer> savedProgress = new HashMap<>();
    private AudioFocusRequest focusRequest;
    /**
     * Main-looper handler: progress ticks and the hop from onPlaylistLoaded both run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The manager loaded a fresh playlist (on its worker thread). A PLAY waiting for this id adopts
     * it and plays the waiting index; any other list is ignored.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service;
        final int index;
        synchronized (AudioService.class) {
            // waitingPlaylistId is non-null whenever waitingService is, because play sets both
            // together and every clear resets both.
            if (playlist == null || waitingService == null || !waitingPlaylistId.equals(playlist.id)) {
                return;
            }
            service = waitingService;
            index = waitingTrackIndex;
            // Cleared inside the lock, so a second load of the same list finds nothing waiting and
            // the PLAY runs only once.
            waitingService = null;
            waitingPlaylistId = null;
            waitingLoadIntent = null;
        }
        // Posted to the main looper, so swapping the playlist and starting playback run on the
        // same thread as the progress ticks, not on the manager's worker.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.setPlaylist(playlist);
                service.playIndex(index);
            }
        });
    }

    /**
     * The list with this id was expanded again, and the manager saves it next. A PLAY waiting for
     * that id asks for the load once more, so it gets the expanded list. Only the id is used.
     */
    public static void onPlaylistExpanded(Playlist masterlist) {
        PendingIntent loadIntent;
        synchronized (AudioService.class) {
            if (masterlist == null || masterlist.id == null || !masterlist.id.equals(waitingPlaylistId)) {
                return;
            }
            // Taken and cleared under the lock but sent outside it. The parked PLAY itself stays
            // waiting for onPlaylistLoaded.
            loadIntent = waitingLoadIntent;
            waitingLoadIntent = null;
        }
        if (loadIntent != null) {
            sendLoad(loadIntent);
        }
    }

    private static void sendLoad(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // The manager cannot be reached; the PLAY keeps waiting.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        // Created before any play, so requestAudioFocus always has a manager.
        audioFocusManager = new AudioFocusManager(this);
        // Notification channels exist only from API 26. showNotification posts to this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        synchronized (AudioService.class) {
            // Only a PLAY parked by this instance is dropped, so a later onPlaylistLoaded does not
            // post to a destroyed service.
            if (waitingService == this) {
                waitingService = null;
                waitingPlaylistId = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so only the return value applies.
        String action = intent != null ? intent.getAction() : null;
        if ((ACTION + "PLAY").equals(action)) {
            play(intent);
        } else if ((ACTION + "PAUSE").equals(action)) {
            pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
        } else if ((ACTION + "STOP").equals(action)) {
            stop();
        } else if ((ACTION + "SKIP").equals(action)) {
            skip();
        } else if ((ACTION + "REWIND").equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            playUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // START only creates the service for binding.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * true: the next start continues from the track's last reported position; false: from
     * startPosition.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /**
     * The current source is a network address.
     */
    public boolean isStreaming() {
        return currentItem != null
                && (currentItem.type == AudioItem.TrackType.REMOTE || currentItem.type == AudioItem.TrackType.LIVE_STREAM);
    }

    /**
     * Also true while Preparing and Paused, not only while sound is playing.
     */
    public boolean hasTrack() {
        return player != null && playerState != PlayerState.Stopped;
    }

    /**
     * The last text given to onTrackTitle, else the current track's title, else "no track".
     */
    public String getNowPlayingText() {
        if (nowPlayingText != null) {
            return nowPlayingText;
        }
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        // The capability check keeps seeks away from a player that is still preparing or reports a
        // duration of 0 or less.
        if (player != null && player.supports(PlaybackControl.Capability.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    /**
     * -1 when unknown or there is no player.
     */
    public int getDuration() {
        // prepared is set in preparedListener, so this stays -1 throughout Preparing.
        return player != null && player.prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return player != null && player.prepared ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped, and getRepeatMode keeps answering OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * Plays item TRACK_INDEX of the held playlist (a negative index is item 0); the track already
     * on resumes if paused and otherwise goes on. With no index at all a paused track resumes. A
     * PLAY for another playlist that carries the manager's load intent sends it and waits for
     * onPlaylistLoaded.
     */
    void play(Intent intent) {
        // A bare PLAY with no TRACK_INDEX resumes a paused track. In any other state it falls
        // through and plays index 0.
        if (!intent.hasExtra(EXTRA + "TRACK_INDEX") && playerState == PlayerState.Paused) {
            resume();
            return;
        }
        // Example: a TRACK_INDEX of -3 becomes 0, and a missing extra is 0 as well.
        int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Parking needs both the id and the load intent. A PLAY that carries only an id for a
        // different list plays the index from the list already held.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            synchronized (AudioService.class) {
                waitingService = this;
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                waitingLoadIntent = loadIntent;
            }
            // Sent outside the lock. The call returns at once, and playback waits for
            // onPlaylistLoaded.
            sendLoad(loadIntent);
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        // When no playlist is held or getItem gives no item, nothing changes, not even the current
        // index.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same uri is already loaded: a paused track resumes, and a preparing or playing one
        // is left alone rather than restarted.
        if (player != null && playerState != PlayerState.Stopped && item.isSameTrack(currentItem)) {
            if (playerState == PlayerState.Paused) {
                resume();
            }
            return;
        }
        start(item);
    }

    private void playCurrent() {
        // playlist must be non-null here; skip, rewind and complete each check it before calling.
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            start(item);
        }
    }

    /**
     * Releases any player and prepares the item asynchronously; the prepared listener starts it.
     */
    private void start(AudioItem item) {
        // Compared before currentItem is replaced, so a ONE_TRACK repeat of the same uri sends no
        // TRACK_CHANGED.
        boolean trackChanged = !item.isSameTrack(currentItem);
        // Releasing first also cancels the progress ticks, so no tick reads the old player.
        releasePlayer();
        currentItem = item;
        nowPlayingText = null;
        // A refused request leaves focusState at NoFocus, and start continues either way.
        requestAudioFocus();
        player = new Player();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                complete();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder inside the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        // Preparing is broadcast before TRACK_CHANGED and the now-playing text, so receivers see
        // the state first.
        setPlayerState(PlayerState.Preparing);
        if (trackChanged) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "CURRENT_ITEM", item));
        }
        // nowPlayingText was cleared above, so this stores and broadcasts the new item's title.
        onTrackTitle(getNowPlayingText());
    }

    // Starts the prepared player at its start offset, then hands over to onPrepared.
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            ((Player) mediaPlayer).prepared = true;
            // Example: with resume on and 42000 saved for this uri, playback seeks to 42 s. With
            // resume off and startPosition 5000, it seeks to 5 s. With resume on but nothing
            // saved, it falls back to startPosition.
            Integer saved = savedProgress.get(currentItem.uri);
            int position = resume && saved != null ? saved : startPosition;
            // Consumed once, so the next track starts at 0 unless a caller sets it again.
            startPosition = 0;
            if (position > 0) {
                mediaPlayer.seekTo(position);
            }
            mediaPlayer.start();
            // Kept separate from this listener so that the public onPrepared, which a subclass may
            // override, runs after the seek and start.
            AudioService.this.onPrepared(mediaPlayer);
        }
    };

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayerState(PlayerState.Playing);
        showNotification(getPlayingText());
        startProgress();
    }

    private String getPlayingText() {
        return getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    private void resume() {
        requestAudioFocus();
        // Callers reach this only while Paused. Paused implies a live player, because every
        // release is followed by Preparing or Stopped.
        player.start();
        setPlayerState(PlayerState.Playing);
        showNotification(getPlayingText());
        startProgress();
    }

    /**
     * Pauses a playing track; in any other state nothing changes, whatever ignoreIfStopped says.
     */
    void pause(boolean ignoreIfStopped) {
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
            // The notification drops the playing suffix and its button switches to Play. The
            // service stays in the foreground.
            showNotification(getNowPlayingText());
            onPaused();
        }
    }

    void stop() {
        releasePlayer();
        // currentItem is cleared before the state change, so the STATE_CHANGED broadcast carries a
        // null item.
        currentItem = null;
        nowPlayingText = null;
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        // Passing true removes the notification along with foreground status.
        stopForeground(true);
        // onStopped and then onReleased run on every stop, even if nothing was playing.
        onStopped();
        onReleased();
    }

    private void releasePlayer() {
        // Pending ticks are cancelled together with the player, so none of them runs against a
        // released one.
        handler.removeCallbacks(progressTick);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Next track of the playlist.
     */
    void skip() {
        if (playlist != null) {
            // Playlist.next decides the new current index. playCurrent restarts the track even
            // when it lands on the same one.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /**
     * Previous track of the playlist.
     */
    void rewind() {
        if (playlist != null) {
            // playCurrent restarts the track even if previous leaves the same current track.
            playlist.previous();
            playCurrent();
        }
    }

    /**
     * Plays the intent's data as a one-off remote track, titled by the TITLE extra or the address.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // When this one-off track ends, complete stops unless its address matches the playlist's
        // current item.
        start(new AudioItem(url, title != null ? title : url, null, AudioItem.TrackType.REMOTE));
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * Resumes a paused track if AUDIO_ITEM is absent or names that track.
     */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        // A null AUDIO_ITEM, as AudioFocusManager passes, resumes whatever is paused.
        if (playerState == PlayerState.Paused && (item == null || item.isSameTrack(currentItem))) {
            resume();
        }
    }

    /**
     * The track ended: ONE_TRACK plays it again, otherwise the list advances (StartMode.AUTOMATIC);
     * after the last track ALL_TRACKS wraps and OFF stops. A one-off track just stops.
     */
    private void complete() {
        // The hook runs before any restart or stop below.
        onCompleted();
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        // With no playlist, index is -1 and the right side is never evaluated. Otherwise a
        // finished track that is not the list's current item, such as a one-off URL, stops.
        if (index < 0 || !currentItem.isSameTrack(playlist.getItem(index))) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // start with the same item releases and re-prepares it. trackChanged is false, so no
            // TRACK_CHANGED is sent.
            start(currentItem);
        } else if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || index + 1 < playlist.size()) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else {
            stop();
        }
    }

    private void fail() {
        // Read before stop, which nulls currentItem.
        String uri = currentItem != null ? currentItem.uri : null;
        // Stopped first: the screens blank the title on Stopped, and the error text must stay.
        stop();
        // The failed uri is the format argument of failed_to_open_url, and it is null if no item
        // was set.
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.failed_to_open_url, uri)));
    }

    @TargetApi(Build.VERSION_CODES.O)
    @SuppressWarnings("deprecation")
    void requestAudioFocus() {
        // Asks only when not already Focused. API 26 and later use the cached AudioFocusRequest;
        // older versions use the stream-type call.
        if (focusState != AudioFocusState.Focused
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusManager.requestFocus(getAudioFocusRequest())
                        : audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = AudioFocusState.Focused;
        }
    }

    /**
     * The API 26+ focus request, built once so that abandoning passes the same instance.
     */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusManager)
                    .build();
        }
        return focusRequest;
    }

    @SuppressWarnings("deprecation")
    void abandonAudioFocus() {
        // Focus is marked lost only if the abandon succeeds; a failed abandon leaves Focused.
        if (focusState == AudioFocusState.Focused
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusManager.abandonFocus(getAudioFocusRequest())
                        : audioFocusManager.abandonFocus())) {
            focusState = AudioFocusState.NoFocus;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        // Usage and content type come from the two getters below, so a subclass in this package
        // can change them by overriding.
        return new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build();
    }

    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        // Every call broadcasts, even when the state is unchanged. PLAYER_TYPE is always 0 here.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    /**
     * Every broadcast gets CATEGORY_DEFAULT, so receivers that filter on that category match.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The foreground notification: the text, a pause (or play) and a stop button, and a tap that
     * reopens the playlist's screen.
     */
    void showNotification(String text) {
        // While Playing, the button shows Pause and sends PAUSE. In any other state it shows Play
        // and sends a PLAY with no index, which resumes a paused track.
        boolean playing = playerState == PlayerState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", serviceIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", serviceIntent(getStopAction()));
        if (playlist != null && playlist.ownerClassName != null) {
            // The screen named by ownerClassName is opened in a new task, with the
            // fromNotification extra set to true.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Calling startForeground again with the same id replaces the notification, so every
        // update reuses this one slot.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private PendingIntent serviceIntent(String action) {
        // Built with getClass(), so in a subclass the buttons start that subclass. Same-action
        // PendingIntents are matched and reused across notifications.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    /**
     * Every second while playing: POSITION_CHANGED and onProgress.
     */
    void startProgress() {
        handler.removeCallbacks(progressTick);
        // Callbacks are removed first, so repeated starts never run two tick chains at once.
        handler.post(progressTick);
    }

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing or the player is gone;
            // startProgress restarts it.
            if (playerState == PlayerState.Playing && player != null) {
                int position = player.getCurrentPosition();
                // Stored per uri for a later start with resume on. Example: a track 95 s in saves
                // 95000.
                savedProgress.put(currentItem.uri, position);
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
                onProgress(currentItem.uri, position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Empty hooks for subclasses. stop calls onStopped and onReleased, pause calls onPaused,
     * complete calls onCompleted, and progressTick calls onProgress with the uri and the position
     * in ms.
     */
    protected void onStopped() {
    }

    protected void onPaused() {
    }

    protected void onCompleted() {
    }

    protected void onReleased() {
    }

    /**
     * A new now-playing text: kept for getNowPlayingText and broadcast.
     */
    protected void onTrackTitle(String s) {
        nowPlayingText = s;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", s));
    }

    protected void onProgress(String name, long progress) {
    }

    /**
     * The platform player, which can seek once prepared with a known duration.
     */
    static class Player extends MediaPlayer implements PlaybackControl {
        boolean prepared;

        @Override
        public boolean supports(Capability c) {
            // Example: a duration of 180000 after prepare allows seeking. An unprepared player, or
            // a duration of 0 or -1, does not. No other capability is supported.
            return c == Capability.SEEK_TO && prepared && getDuration() > 0;
        }
    }

    /**
     * Requests and abandons audio focus for the service. A loss of focus pauses playback; the
     * gain that follows resumes it when that loss paused it.
     */
    static class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;
        /**
         * Recomputed on every loss, so a second loss while already paused clears it and the gain
         * that follows does not resume.
         */
        private boolean pausedByLoss;

        AudioFocusManager(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean requestFocus(AudioFocusRequest request) {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts. Any other result is false, and focusState
            // stays NoFocus.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            // The pre-API 26 form, which registers this object itself as the change listener.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (pausedByLoss) {
                    pausedByLoss = false;
                    // An empty intent has no AUDIO_ITEM, so whatever track is paused resumes.
                    service.playIfPaused(new Intent());
                }
                return;
            }
            // Any change other than a gain lands here, including a transient loss that allows
            // ducking.
            pausedByLoss = service.isPlaying();
            if (pausedByLoss) {
                // pause acts only while Playing, which pausedByLoss has just confirmed.
                service.pause(true);
            }
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss: focus must be asked for again on the next start.
                service.focusState = AudioFocusState.NoFocus;
            }
        }
    }
}
