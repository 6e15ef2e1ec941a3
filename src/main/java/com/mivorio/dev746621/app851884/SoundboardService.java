/*
 * An audio service built on AudioService that turns action-string intents into play, pause, skip,
 * stop, rewind and URL calls. A PLAY that arrives while a sound is playing restarts that sound
 * from the start. A receiver registered in onCreate and removed in onDestroy pauses playback when
 * audio becomes noisy. Audio focus uses a cached AudioFocusRequest on API 26 and up and the older
 * stream call below that. focusState records whether focus is held, so a request is made only
 * without focus and an abandon only with it.
 */
package com.mivorio.dev746621.app851884;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Background audio service for the soundboard.
 */

public class SoundboardService extends AudioService {

    /**
     * Holds a reference to an AudioFocusRequest used in API level 26+ to request
     * audio focus.
     */
    protected AudioFocusRequest audioFocusRequest;


    public SoundboardService() {
        // Left null so getAudioFocusRequest builds the request the first time it is needed.
        audioFocusRequest = null;
    }


    /**
     * Called when the media service is first created. Registers a receiver
     * that pauses playback when audio becomes noisy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The receiver is registered on the application context, so onDestroy must unregister
            // it on that same context. A failed registration is swallowed so that service creation
            // still completes.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws, for example after a
            // failed registration in onCreate, and that exception is swallowed here.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an action that matches none of the strings below both pass through
        // without doing anything.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev746621.app851884.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev746621.app851884.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it until a
        // new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    @Override
    final void play(Intent intent) {
        // if the sound is already playing, restart it from the beginning.
        if (playerState == PlayerState.Playing && player != null && player.supports(PlaybackControl.Capability.SEEK_TO)) {
            // The seek runs before the base play, and it is skipped when the player lacks the
            // SEEK_TO capability.
            player.seekTo(0);
        }
        super.play(intent);
    }



    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The PAUSE intent is handed straight to onStartCommand instead of being sent to
                // the system, so the pause runs at once on the receiver's thread.
                Intent pauseIntent = new Intent("com.mivorio.dev746621.app851884.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev746621.app851884.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /**
     * Request audio focus
     */
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressWarnings("deprecation")
    @Override
    final void requestAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes Focused only when the request succeeds, so a failed request
            // leaves the old state in place and a later call tries again.
            if (focusState != AudioFocusState.Focused
                    && audioFocusManager != null
                    && audioFocusManager.requestFocus(getAudioFocusRequest())) {
                focusState = AudioFocusState.Focused;
            }

        } else {
            // Before API 26 focus is requested by stream type, here the music stream.
            if (focusState != AudioFocusState.Focused
                    && audioFocusManager != null
                    && audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioFocusState.Focused;
            }
        }
    }

    /**
     * Creates an AudioFocusRequest for use with audio focus API 26+
     *
     * @return a cached AudioFocusRequest
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest getAudioFocusRequest() {

        // Caching keeps one request object, so abandonAudioFocus passes the same request that was
        // used to gain focus.
        if (audioFocusRequest == null) {

            // This asks for lasting focus and accepts a delayed grant. Because it will pause when
            // ducked, the system does not lower the volume itself but notifies the listener
            // instead.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusManager)
                    .build();
        }

        return audioFocusRequest;
    }

    @SuppressWarnings("deprecation")
    @Override
    final void abandonAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // focusState returns to NoFocus only when the abandon call reports success.
            if (focusState == AudioFocusState.Focused
                            && audioFocusManager != null
                            && audioFocusManager.abandonFocus(getAudioFocusRequest())) {

                focusState = AudioFocusState.NoFocus;
            }
        } else {
            if (focusState == AudioFocusState.Focused
                    && audioFocusManager != null
                    && audioFocusManager.abandonFocus()) {

                focusState = AudioFocusState.NoFocus;
            }
        }
    }

    @Override
    final int getAudioUsage() {
        // Usage and content type mark the stream as media playback of music.
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;

    }

    @Override
    public final String getPlayAction() {
        // Each action getter returns the same string that onStartCommand dispatches on for that
        // action.
        return "com.mivorio.dev746621.app851884.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev746621.app851884.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev746621.app851884.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev746621.app851884.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev746621.app851884.soundboard.action.REWIND";
    }


    /**
     * The playback lifecycle hooks from here down to onProgress are overridden with empty bodies.
     */
    @Override
    protected final void onStopped() {

    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onCompleted() {

    }

    @Override
    protected final void onReleased() {
    }

    @Override
    protected final void onTrackTitle(String s) {

    }

    @Override
    protected final void onProgress(String name, long progress) {
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification is shown. If the now-playing text is
        // X and the string resource is Y, the notification reads "X (Y)".
        setPlayerState(PlayerState.Playing);

        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

        startProgress();
    }
}
