/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService for play, pause, skip, seek, shuffle and repeat. The playlist is either built at
 * once from resource arrays or, when expandable, loaded and expanded by
 * Audio421003_PlaylistManager, whose results return as local broadcasts and reach the service
 * through syncPlaylistToService. Service state flows back through AudioServiceReceiver into the
 * seek bar, time labels and title. The binding and every receiver are set up in onStart and
 * released in onStop. A per-track context menu leads to sharing, a track info dialog filled by
 * background tasks, and setting sounds after a permission chain.
 */
package com.mivorio.dev746621.app851884;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio421003 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Keys in the preferences file returned by getPrefs. The stored values are enum constant names
     * written with name() in setShuffleMode and setRepeatMode and read back with valueOf in
     * getShuffleMode and getRepeatMode, so renaming a ShuffleMode or RepeatMode constant makes an
     * already stored value throw IllegalArgumentException on the next read.
     */
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Group ids identify the chosen action in onContextItemSelected, while the menu item id
     * carries the track index, so each group value must stay distinct. onCreateTrackContextMenu
     * adds entries for the ringtone, notification, alarm, share and track info groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 0x00000001;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 0x00000002;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 0x00000003;
    private static final int CONTEXT_MENU_GROUP_SHARE = 0x00000004;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 0x00000006;

    /**
     * Cache and playback groups dispatched in onContextItemSelected: the download, delete and
     * cancel cases act on a track's uri through AudioCacheService, and the stop, pause and reset
     * cases go through AudioService.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 0x0000000B;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 0x0000000C;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 0x0000000D;
    private static final int CONTEXT_MENU_GROUP_STREAM_AND_PLAY = 0x0000000E;
    private static final int CONTEXT_MENU_GROUP_PLAY_LOCAL = 0x0000000F;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 0x00000010;
    private static final int CONTEXT_MENU_GROUP_STOP = 0x00000011;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 0x00000012;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 0x00000013;

    /**
     * Background color from the last onToolbarSwatchReady call that passed a color other than
     * opaque white; it is painted onto the music controls container.
     */
    private int toolbarBackgroundColor;
    /**
     * True while the track info dialog (id 2) is meant to be open. It is saved and restored with
     * the instance state, set by showTrackInfo and cleared by the dialog's OK button and cancel
     * listener.
     */
    boolean showingTrackInfo;
    /**
     * Last text handed to setTrackTitle. It is compared with the no_track string to decide whether
     * an incoming title may replace what is shown, and saved so onCreate can redisplay it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in audioServiceConnection; null on a fresh instance
     * until the connection arrives, and reset in onDestroy. Most commands check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flag and reference for the cache service connection; both are filled by
     * cacheServiceConnection, and CacheStateUpdateTask reads audioCacheService from its background
     * thread.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconcile task; onStop cancels it and drops the reference.
     */
    private CacheStateUpdateTask cacheStateTask;

    /**
     * Root of the track info layout inflated by onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog, kept in fields so onPrepareDialog can refill the view
     * and onSaveInstanceState can carry it across recreation. showTrackInfo overwrites all of them
     * and sets artist, album and year to empty, which hides those sections.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read in
     * onPrepareDialog(3) to start the fetch, saved as a Parcelable under GettingTrackInfo, and
     * cleared by showTrackInfo, a failed asset open or the progress dialog's cancel listener.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewUrl; a live stream with this uri skips the stream info fetch. Being
     * volatile, a value stored on another thread is visible to the UI thread that reads it.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * Chooses the playlist source. When true the playlist comes from Audio421003_PlaylistManager
     * through load and expand broadcasts, gets a refresh menu item and is saved in onStop; when
     * false onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both playlist and service are ready; consumed and
     * cleared in refreshPlaylistAdapter or onServiceConnected.
     */
    private boolean autoSelectFirst;
    private boolean retainingInstance;
    private static boolean debugEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item found in onCreateOptionsMenu, null before the menu exists or when
     * needRefreshAction is false. startProgressWhenReady records a spinner request made while it
     * was null, so onCreateOptionsMenu can start the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource for the app title, -1 until resolved through TitleHelper in onCreate; used as the
     * fallback text when sharing.
     */
    int labelRes = -1;
    /**
     * Pending sound-setting request: code 1 means ringtone, 2 notification and 3 alarm, with the
     * track index beside it; -1 in both means nothing is pending. Each outcome of the permission
     * chain resets both together.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colors for the playback controls, recomputed by applyToolbarColors. toolbarColor marks
     * active controls and toolbarAccentColor, a dimmed version, marks inactive shuffle and repeat
     * states.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in flight is released too, and
     * clearing both lets the next onStart bind again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when building the context menu and again when handling the
     * chosen entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility flag the blinker flips on each run; it starts false, so the first run hides the
     * current time.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * dialog work to it from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; played once when the
     * service connects or the adapter is refreshed, then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ActivityState activityState = new MivorioActivity.ActivityState();

    @Override
    protected boolean isParentReachable() {
        return activityState.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio421003_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio421003_activity_title);

        // The controls layout is inflated in the stub's place. With NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub controlsViewStub = findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while the field is still null; setPlayPauseVisibility uses
        // the same lazy lookup, so both paths share one reference.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // The shuffle and repeat indicators route through onClick, which cycles their modes.
        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a null check here and in several later methods, so
        // the layout must provide R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelRes == -1) {
            labelRes = TitleHelper.getLabelRes(this);
        }

        // Set from two saved facts, the ShowingTrackInfo flag and a non-null GettingTrackInfo
        // item; only the max age chosen for loadPlaylist reads it.
        boolean trackInfoPending;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBad7HtmlUrl = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText through setTrackTitle puts the last title back on screen before
            // the service has connected.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // autoPlayIndex stays -1 when the extra is missing.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared each time the activity is created, so first-track autoplay is off unless
        // something sets it later.
        autoSelectFirst = false;

        // When the manager is not busy loading, this instance decides the source itself; when it
        // is busy, the load already running delivers the playlist by broadcast to
        // PlaylistManagerReceiver.
        if (!Audio421003_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio421003_track_types, R.array.Audio421003_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day. If the track info dialog is showing or a fetch is pending, the load
                // asks for max age 0 instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0;
                // The answer arrives asynchronously: PLAYLIST_LOADED swaps in the stored playlist
                // and PLAYLIST_NOT_LOADED triggers expandPlaylist, both through the receiver
                // registered in onStart.
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays; the name string is the same one expandPlaylist gives its builder.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio421003/playlist_851884_746621_421003";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio421003_track_files, R.array.Audio421003_track_titles, R.array.Audio421003_track_descriptions, R.array.Audio421003_track_types);
                trackBuilder.startMode = Playlist.StartMode.AUTOMATIC;
                // Shuffle and repeat come from the persisted preferences, with the fallbacks
                // described in getShuffleMode and getRepeatMode.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // On a fresh instance audioService is still null here, because binding starts in
                // onStart, so this call sets up the adapter and scroll position and leaves
                // autoplay to onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {

            // Flags are recomputed only on a fresh start; after recreation the values restored
            // from the bundle stay in force while the busy load finishes.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio421003_track_types, R.array.Audio421003_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner request is deferred through startProgressWhenReady because the options
            // menu does not exist yet during onCreate.
            if (Audio421003_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the marker for no explicit color, so the initial colors come from the
        // toolbar theme.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * Colors the playback controls. Given the opaque white marker, toolbarColor is taken from the
     * toolbar theme's icon color and keeps its previous value when the theme attribute is missing;
     * any other argument is used directly. The accent is a dimmed form of toolbarColor when a
     * toolbar theme exists, otherwise equal to it. Play, pause, prev, next and the time and title
     * texts get toolbarColor; the shuffle and repeat indicators get the accent until
     * updateShuffleIcon or updateRepeatIcon recolor them.
     */
    private void applyToolbarColors(int toolbarColorFromRes) {
        if (toolbarColorFromRes == 0xFFFFFFFF) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = toolbarColorFromRes;
        }
        toolbarAccentColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The same marker applies here. An opaque white swatch leaves the controls' background as
        // it is, and textColor is passed on with the same meaning.
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarBackgroundColor = backgroundColor;
            // The found view is assigned to a LinearLayout, so if music_controls resolves to
            // another view type this throws ClassCastException.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Lowercases the literal type and appends a suffix, giving "audio_event".
     */
    private static String buildEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the guard also covers a bind already requested by playTrack.
        // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives in
        // audioServiceConnection.onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev746621.app851884.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. Each receiver field is non-null while registered: onStop unregisters and nulls
        // it, which lets this block register a fresh one on the next start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev746621.app851884.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Results of load, save and expand requests made through Audio421003_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a fresh start this runs before the service connects and shows the idle state;
        // onServiceConnected calls it again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's last status decides what to resend: EXPANDED asks
        // for a new expansion and SAVED reloads the file with a one day max age. Any other status
        // leaves things as they are.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio421003_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the scroll position, player state and current track to this activity's
        // preferences; refreshPlaylistAdapter scrolls back to the stored position.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager reports a save in progress, so a second SAVE request is not
        // queued behind it.
        if (playlistExpandable && !Audio421003_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background thread; the loop in doInBackground also checks
        // isCancelled between tracks.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbindService is valid once bindService has been called, even before the connection has
        // arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the progressUpdater chain at its next tick, since it reposts only
        // while seekBar is set; nulling trackTitleView makes the next updatePlaybackUi rewrite the
        // title. updatePlaybackUi in onStart looks both up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The track info fetch is cancelled and its pending item cleared so nothing stays in
        // progress for this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Only the reference is dropped here; onStop, which runs before onDestroy, has already
        // unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Keys written here mirror the reads in onCreate.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBad7HtmlUrl);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown and its view exists;
        // otherwise no TrackInfoScrollY entry is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    private void expandPlaylist() {
        // Sends an EXPAND request to the manager service. The manager gets the playlist settings
        // through the static setCurrentPlaylist slot and the track sources as four resource ids;
        // the result returns as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop
        // the spinner started at the end.
        Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio421003_PlaylistManager.class);

        // set up playlist manager with details so it can save a new version
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio421003/playlist_851884_746621_421003";
        builder.startMode = Playlist.StartMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The same static slot also carries savePlaylist's data and the load and expand results
        // read by PlaylistManagerReceiver, so each of these writes replaces the previous content.
        Audio421003_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421003_track_files);
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421003_track_titles);
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421003_track_descriptions);
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421003_track_types);
        // The file name matches loadPlaylist and savePlaylist, and SAVE_AFTER_EXPANDING asks for
        // the expanded list to be written there; the PLAYLIST_EXPANDED branch of the receiver,
        // unlike PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio421003_playlist.json");
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * index saved by savePlaybackState and serves any pending autoplay. autoPlayIndex wins over
     * autoSelectFirst. A track is started only when the service is stopped, or paused on a
     * different playlist, so audio already running is not cut off; the request is cleared either
     * way. Example: autoPlayIndex 2 with the service paused on this same playlist plays nothing
     * and sets autoPlayIndex to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, track click listener and track menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio421003);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so a first visit starts at the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoSelectFirst = false;
            } else if (autoSelectFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoSelectFirst = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative indices are ignored.
        if (i < 0) {
            return;
        }

        playTrack(i);

        String eventName = buildEventName();
        String eventValue = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio421003");
    }

    /**
     * Selects index i in the local playlist, then, when the adapter has an item there and the
     * service is available, hands the playlist to the service, resets its start position and
     * resume flag, and sends the play action with the index. startService keeps the service
     * running apart from the binding. With audioService null only the selection changes.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item is read through the adapter rather than the playlist, so before
        // refreshPlaylistAdapter has installed an adapter nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", i);
                startService(playIntent);

                // Clearing the cached title view makes updatePlaybackUi treat the title as stale
                // and fetch the service's now-playing text.
                trackTitleView = null;

                // If the binding was lost, the play intent doubles as the bind intent; otherwise
                // the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef; the
            // steps below check audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // The time label starts blinking when this playlist is loaded in the service but
            // paused.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist reports equal to ours, the activity adopts the service's instance so
            // index and order match what is playing. If the service has none or an empty one, it
            // receives ours. A different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }

                // Autoplay requests that onCreate could not serve are handled here; unlike
                // refreshPlaylistAdapter, this path plays without checking whether the service is
                // already playing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoSelectFirst = false;
                } else if (autoSelectFirst) {
                    playTrack(0);
                    autoSelectFirst = false;
                }
            }

            // Icons reflect the persisted modes now that the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file first and then loads this screen's cache file if it
            // exists, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio421003_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the binding holder along with the flag.
            cacheBinding = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; DelayedBlinker decides
     * when runs happen, and stopTimeBlink stops it and forces the label visible.
     */
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service, then reposts itself one second later
     * while the service reports playing. The chain ends when playback stops, when audioService is
     * null or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known; the bar is still given -1, which ProgressBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // run again in 1 second if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Turns service broadcasts into UI updates. Every action, errors included, is ignored unless
     * this activity's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED".equals(action)) {
                // The state string is parsed with valueOf, so a missing or unknown state throws.
                String state = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.STATE");
                intent.getIntExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing refreshes all playback UI, which also restarts the progress updater,
                    // then shows pause and stops blinking.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    // Preparing resets position and time and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped may arrive after onStop cleared seekBar, so the bar is looked up
                    // again. The title is blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev746621.app851884.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev746621.app851884.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev746621.app851884.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is replaced by an empty title unless the current title is the
                // no_track text. Example: stopped service, title "Song A", incoming "Song B" gives
                // ""; with the no_track title shown, "Song B" is displayed.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev746621.app851884.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev746621.app851884.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot and becomes statusText; updatePlaybackUi
                // leaves it until trackTitleView is cleared or the text equals no_track.
                String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with what the
     * service is playing, on a background thread. The activity field has to be set before execute,
     * since doInBackground dereferences it. The result is a Boolean telling onPostExecute whether
     * rows need redrawing.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio421003 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // With no playlist or no cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean canDownload = NetworkState.canDownload();

                // With a service, playback status is merged in as well; without one only retention
                // is reconciled.
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty();
                    // the status updates below also require playlistPlaying before treating a
                    // track as current.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(trackUri);

                                // A retained entry is un-retained when caching is off or its file
                                // is gone. A downloaded, unretained entry becomes retained if
                                // caching is on and its file exists, and drops to NONE otherwise.
                                // Example: DOWNLOADED, cache enabled, file missing gives status
                                // NONE and updated true.
                                if (item.retained) {
                                    if (!(cacheEnabled && activity.hasCachedFile(item.fileName))) {
                                        activity.audioCacheService.setRetained(trackUri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setRetained(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // status is read from the CacheItem fetched before the updates
                                // above. Queued tracks are downloaded when the network allows and
                                // the track is downloadable and not a live stream; PLAYING or
                                // STREAMING records for a track that is not the service's current
                                // one become STOPPED.
                                CacheItem.CacheState status = item.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state continue skips
                            // it without setting updated.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Same retention rules as above, with continue skipping tracks whose record
                    // needs no change, so updated is set only after an actual write.
                    int size = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackUri = playlistItem.uri;

                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(trackUri);

                                if (item.retained) {
                                    if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(trackUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                                        activity.audioCacheService.setRetained(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // Redraws only for a run that was not cancelled and changed something.
            if (!isCancelled() && ((Boolean) updated).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is absent or the name is null or empty; otherwise checks that a
     * file exists at the path the cache service resolves.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev746621.app851884.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced: true when the service has no playlist or
                // the one this activity showed until now, meaning the service should follow the
                // new list.
                boolean serviceHasOriginalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Persisted modes are stamped onto the received playlist, so the modes stored in
                // the file do not override the user's current choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio421003_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio421003.this.playlist = loadedPlaylist;
                    Audio421003.this.playlist.repeatMode = repeat;
                    Audio421003.this.playlist.shuffleMode = shuffle;
                    // syncPlaylistToService runs with the field already pointing at the new list;
                    // then the adapter, icons and saved file are updated.
                    syncPlaylistToService(Audio421003.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back so the file carries the current shuffle and
                    // repeat modes.
                    savePlaylist();
                    if (serviceHasOriginalPlaylist) {
                        audioService.setPlaylist(Audio421003.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // Same paused-blink rule as in onServiceConnected, applied after the swap.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist, so it is built again from the resource sources.
                expandPlaylist();
            } else if ("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean serviceHasOriginalPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio421003_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio421003.this.playlist = expandedPlaylist;
                    Audio421003.this.playlist.repeatMode = repeat;
                    Audio421003.this.playlist.shuffleMode = shuffle;
                    syncPlaylistToService(Audio421003.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasOriginalPlaylist) {
                        audioService.setPlaylist(Audio421003.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                        switch (status) {
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Both callers set this.playlist to newPlaylist before calling, so playlist and
        // newPlaylist are the same object here. If the service's playlist matches it, only the
        // player state is copied. If the service holds a different playlist altogether, the method
        // returns without handing anything over. When it is the same playlist in another form, the
        // current track is located in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise the current item is searched with indexOf, then by
                    // uri. Example: service index -1 and a current item whose uri sits at position
                    // 2 of newPlaylist give currentIndex 2, which isValidIndex accepts.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state copied here is what savePlaybackState later stores under
                // playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new list with its start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id. Track info
     * needs an item at the index, and the ringtone entry also needs telephony. An invalid index
     * produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 has no track attached and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent shareIntent;

        switch (menuItem.getGroupId()) {
            // Sound entries map to request codes 1, 2 and 3. With write-settings access already
            // granted the chain continues with the storage permission; otherwise the settings
            // screen comes first and onActivityResult resumes with the stored code and index.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            // Share text comes from getListeningToText, falling back to the app
                            // title when empty, and is sent as plain text through ACTION_SEND.
                            String listeningToText = getListeningToText(playlistItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, TitleHelper.getTitle(this, labelRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        // pendingTrackInfoItem has to be set before showDialog(3), because
                        // onPrepareDialog for the progress dialog reads it to start the fetch.
                        pendingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        // Tracks that are not downloadable or are live streams count as local and
                        // are not downloaded.
                        boolean local = !playlistItem.isDownloadable() || playlistItem.type.isLiveStream();
                        if (!local) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts it with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        boolean local = !playlistItem.isDownloadable() || playlistItem.type.isLiveStream();
                        if (!local) {
                            // A play intent for this track and a nested intent that reloads the
                            // playlist file are wrapped as PendingIntents and handed to the cache
                            // service for autoplay. Fresh request codes from IdGenerator keep each
                            // PendingIntent distinct, since PendingIntents differing only in
                            // extras are otherwise treated as the same one.
                            int autoplayRequestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String currentTrackTitle = playlistItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev746621.app851884.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_MANAGER_PREFIX", Audio421003_PlaylistManager.getActionPrefix());
                            if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev746621.app851884.extra.TITLE", currentTrackTitle);
                            }
                            Intent loadPlaylistIntent = Audio421003_PlaylistManager.createLoadIntent(this, "Audio421003_playlist.json");
                            playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playIntentForCache = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);

                            if (playIntentForCache != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.uri, false, true, playIntentForCache);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT", playIntentForCache);
                                    startService(downloadIntent);
                                }

                                String eventName = buildEventName();
                                String eventValue = getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio421003");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Streaming and local play both go through playTrack with the chosen index.
            case CONTEXT_MENU_GROUP_STREAM_AND_PLAY: {
                playTrack(index);
                String eventName = buildEventName();
                String eventValue = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio421003");
            }
            break;
            case CONTEXT_MENU_GROUP_PLAY_LOCAL: {
                playTrack(index);
                String eventName = buildEventName();
                String eventValue = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio421003");
            }
            break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(playlistItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev746621.app851884.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Stop and pause act only when the chosen row is the current track of the playlist the
            // service holds.
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is cleared; for
            // another track only the stored progress, keyed by getItemKey, is cleared, which needs
            // the cache service. Rows are redrawn when either happened.
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Each handled group reports the selection as consumed, even when its guard skipped the
        // action.
        return true;
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog
     * when the system suggests one, or, when it is already granted, sets the sound at once and
     * clears the request. A request sent to the system finishes in onRequestPermissionsResult with
     * the same code.
     */
    private void requestStoragePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, so onRequestPermissionsResult can
                                        // tell which sound type was asked for.
                                        ActivityCompat.requestPermissions(Audio421003.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, forgets the pending
                                        // request.
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio421003.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }

            return;
        }

        // Dispatches on the field just set from requestCode.
        switch (permissionRequestCode) {
            case 1:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; dismissing
     * by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, delivered when the request is interrupted, counts
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including codes passed on to the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen for this package's write-settings access with request code 50;
     * onActivityResult checks canWriteSettings again rather than reading the result code.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev746621.app851884"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the check reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives a fetch result, possibly off the main thread, clears the task state and does the
     * dialog work in a runnable posted to handler. Without metadata only the item title is shown
     * and the stream section is empty. Otherwise the song title follows the item title after a
     * blank line, and the stream section lists status, listeners, peak, maximum and bitrate.
     * Example: item "Radio" with song "Tune" gives "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a new one.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;

                    showDialog(2);

                    // Compares the track uri with lastBad7HtmlUrl; here only the analytics label
                    // depends on the result.
                    if (isNewUrl(item.uri)) {
                        Analytics.logCustomEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logCustomEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for null and for the value held in lastBad7HtmlUrl. Live streams with that uri skip the
     * fetch and show empty metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBad7HtmlUrl);
    }

    /**
     * Id 2 builds the track info dialog and keeps its inflated view in trackInfoView; id 3 builds
     * the indeterminate progress shown while a fetch runs. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK and on cancel keeps the dialog from
                                // being refilled or carried into a recreated activity.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // removeDialog runs only when a task was active.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For id 2 every section hides its heading, divider and text when its
     * value is null or empty and shows them otherwise. For id 3 it starts the fetch that suits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted to the scroll view's queue so it happens after the
                        // pending layout pass with the new text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless isNewUrl rejects the uri, in which case
                // empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        trackInfoTask = new StreamInfoTask(new Audio421003TrackLoadListener(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener taskHost = new Audio421003TrackInfoListener(this, item);

                    // Assets are opened from the playlist folder joined with the file name.
                    // Example: folder "audio" and uri "t1.mp3" give "audio/t1.mp3"; a null or
                    // empty folder gives "t1.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(taskHost);
                        try {
                            AssetFileDescriptor audioFile = null;
                            String filename = item.uri;
                            String audioFolder = playlist.folder;
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                            audioFile = getAssets().openFd(assetPath);
                            trackInfoTask.execute(new AssetFileDescriptor[]{audioFile});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio421003ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is fetched remotely by its uri.
                        trackInfoTask = new RemoteInfoTask(taskHost);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item a toast runnable is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new Audio421003ToastRunnable(this));
                }
                Analytics.logCustomEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If access is now granted and
        // a request is still pending, the chain moves on to the storage permission; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes telephony when the TelephonyManager is unavailable; only a phone type of NONE counts
     * as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone on a device without telephony; other cases start SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type. Each refusal shows a toast, most
     * naming the sound type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three RingtoneManager types used in this class and throws for anything else.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Builds the title followed by whichever of artist, album and year are present, comma
     * separated in parentheses, then the uri when the item has a link. Examples: title "Song",
     * artist "Art", year "1999" gives "Song (Art, 1999)"; title "Song" with album "Alb" alone
     * gives "Song (Alb)". A track without a title uses its uri, or an empty string. The result is
     * wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String currentTrackTitle = item.title;
            if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
                String currentTrackArtist = item.artist;
                String currentTrackAlbum = item.album;
                String currentTrackYear = item.year;

                boolean hasArtist = currentTrackArtist != null && currentTrackArtist.length() > 0;
                boolean hasAlbum = currentTrackAlbum != null && currentTrackAlbum.length() > 0;
                boolean hasYear = currentTrackYear != null && currentTrackYear.length() > 0;

                trackText = currentTrackTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = currentTrackTitle + " (";
                    if (hasArtist) {
                        trackText += currentTrackArtist;
                        if (hasAlbum) {
                            trackText += ", " + currentTrackAlbum;
                        }
                        if (hasYear) {
                            trackText += ", " + currentTrackYear;
                        }
                    } else if (hasAlbum) {
                        trackText += currentTrackAlbum;
                        if (hasYear) {
                            trackText += ", " + currentTrackYear;
                        }
                    } else if (hasYear) {
                        trackText += currentTrackYear;
                    }
                    trackText += ")";
                }

                if (item.hasLink()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                trackText = item.uri;
                if (trackText == null || trackText.length() <= 0) {
                    trackText = "";
                } else {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Without the menu item the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. When this activity's playlist is in the service,
     * it enables the bar, sets max and position from the service, refreshes a stale title, starts
     * the progress updater while playing and installs the seek listener. Otherwise it resets the
     * controls to the idle state with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view was cleared, no title was
                    // recorded yet, or the no_track text is showing, so an error message set by
                    // the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    // Only drags by the user seek, and only while this playlist is still the
                    // service's; the time label follows the thumb either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // audioService is non-null in this branch because of the check above.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, play button shown, times reset, title set
                // to no_track, blink stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis;
     * onCreate passes 0 when track info state is pending and one day otherwise. The reply comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.action.LOAD", null, this, Audio421003_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio421003_playlist.json");
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE request is sent,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio421003.PlaylistManager.action.SAVE", null, this, Audio421003_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio421003_playlist.json");
        Audio421003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause needs both a playing state and this playlist
     * being the service's.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds this activity's playlist, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the accent color; SHUFFLE
     * keeps the current drawable and uses the full color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the accent; ONE_TRACK uses the
     * repeat-one drawable in full color; ALL_TRACKS ends with the plain drawable under a
     * toolbarColor filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, persists it with a
     * synchronous commit and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString(PREF_KEY_REPEAT_MODE, newMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist and refreshes the adapter; the service's
     * playlist is reshuffled too unless it already has the same order, as when onServiceConnected
     * made both fields refer to one instance. Turning it off only records the mode and restores no
     * order. Both are persisted with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshPlaylistAdapter();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString(PREF_KEY_SHUFFLE_MODE, newMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Found lazily like the other controls; a missing view makes the call do nothing.
     */
    private void setTotalTime(String duration) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(duration);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title checks elsewhere still
     * know what was meant to be shown.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Forces the label visible because the blinker may have stopped on a hidden phase.
     */
    private void stopTimeBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible, so 0 is stored instead.
            // refreshPlaylistAdapter scrolls back to this index.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {

                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleIndex);
                    // The player state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file opened by name, unlike getPreferences, which is private to this
        // activity. It holds shuffle and repeat under the PREF_KEY keys.
        return getSharedPreferences("com.mivorio.dev746621.app851884.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf, with OFF as the default for a missing key. The
     * fallback to the playlist, then the service, then OFF applies only when the preferences
     * object is null. Example: a stored "ONE_TRACK" gives ONE_TRACK whatever the playlist's own
     * mode is.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Share stays as an always-shown action when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Check marks come from the persisted modes; any shuffle mode other than SEQUENTIAL ticks the
     * on entry, and a repeat mode other than ONE_TRACK or ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem tick = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (tick != null) {
                    tick.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem tick = repeatSubMenu.findItem(menuId);
                if (tick != null) {
                    tick.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text plus the current item's link;
            // without a service track it uses the selected playlist item; with neither, the app
            // title.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // include selection in share
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TitleHelper.getTitle(this, labelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();

                String eventName = buildEventName();
                String eventValue = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio421003");

                Analytics.logCustomEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes from the menu need a playlist, unlike the repeat indicator in
            // onClick.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Hands the playlist to the service and plays its current index; with no playlist
            // index 0 is sent, and a playlist without a selection sends its current index of -1.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String eventName = buildEventName();
                    String eventValue = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio421003");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, treating any
                // non-sequential mode as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }
        }
    }
}
