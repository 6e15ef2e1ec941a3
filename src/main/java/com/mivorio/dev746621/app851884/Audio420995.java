/*
 * Shows an audio playlist in a list with a control bar and drives playback through AudioService,
 * sending commands as start-service intents and reading state from the bound instance. The
 * playlist is either built from resource arrays in onCreate or, when those arrays make it
 * expandable, loaded, expanded and saved by Audio420995_PlaylistManager, whose results arrive as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers
 * three receivers. onStop saves the playlist when the manager is idle, then unbinds and
 * unregisters, so AudioServiceReceiver gets service updates only between those calls and only
 * while the service plays this playlist. The per-track context menu opens a track-info dialog
 * filled by async tasks, sets system sounds through a write-settings and storage-permission chain,
 * shares, and drives the audio cache, while CacheSyncTask reconciles cache states with playback.
 */
package com.mivorio.dev746621.app851884;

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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the music controls and the adapter's row-click and
 * row-menu listener, so PlaylistAdapter is built with this activity in all three roles. Playback
 * commands leave as start-service intents to AudioService, while the bound service reference is
 * read for state such as position, duration and the playlist it holds.
 */
public class Audio420995 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Ids for the managed dialogs. showDialog with DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start the fetch, and the fetch result leads to showDialog with DIALOG_SHOW_TRACK_INFO. Each
     * is created once by onCreateDialog and refreshed by onPrepareDialog on every display.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one state object serves every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ActivityState activityState = new MivorioActivity.ActivityState();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled in by serviceConnection from the binder's reference and cleared in onDestroy. It may
     * be null before the first connection, so the methods below check it before use.
     * onServiceDisconnected only clears serviceBound and leaves this reference set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set by cacheConnection when the cache service connects.
     * Context-menu cache actions use the bound instance when it is present and otherwise send an
     * equivalent start-service intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are the content of the track-info dialog. showTrackInfo sets them,
     * onSaveInstanceState stores them and onCreate restores them, so a recreated activity can show
     * the same dialog text without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to pick the task;
     * showTrackInfo, cancellation and onDestroy clear it. While non-null it is saved under
     * "GettingTrackInfo", which also makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, a StreamInfoTask, AssetInfoTask or RemoteInfoTask. It is kept so the
     * progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl: a live stream whose uri equals this value gets its info dialog without
     * a network fetch. volatile makes a write from any thread visible to the next read. The value
     * is saved and restored under "LastBad7Html".
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager loads,
     * expands and saves as a JSON file. False means onCreate builds the playlist directly from the
     * arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once both the service and the playlist
     * are ready. Each consumer resets it to false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu is built or when the playlist is not expandable.
     * While it is null, startRefreshAnimation sets startProgressWhenReady instead, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * The playlist shown in the list. It may be replaced by the service's copy on connection or by
     * a playlist the manager loaded or expanded, so the code compares playlists with
     * isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource for the generic share title. -1 means not yet resolved; onCreate resolves it
     * once through TitleHelper.
     */
    int labelRes = -1;
    /**
     * Set-as-sound request carried across the write-settings screen and the permission dialog. The
     * code is 1 for ringtone, 2 for notification or 3 for alarm, the track is the playlist index,
     * and -1 in both means none. Both are cleared on every refusal, cancel and permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text tint for the music controls; the initial value lasts only until
     * setToolbarColors runs at the end of onCreate. accentColorDim is the tint for inactive
     * shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int accentColorDim = -536870913;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding marks a bindService call in
     * flight, so onStart does not bind twice and onStop still unbinds a connection that has not
     * completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags adds one context-menu entry; only sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls the per-track share entry; shareMenuEnabled controls the share item in
     * the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker gives the current-time text on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted here from task callbacks can touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
     * consumed once, either on service connection or in refreshPlaylistAdapter, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable()
    {
        return activityState.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio420995_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio420995_activity_title);

        // Configure the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is filled with the controls layout. NO_ID as the inflated id leaves the
            // inflated root with whatever id its own layout gives it, and later findViewById calls
            // for the control buttons search inside it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because setPlayPauseVisibility toggles them often;
        // the other buttons only need a click listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        this.recyclerView = findViewById(R.id.recycler);

        // Adapter changes do not change the list's own size, so setHasFixedSize lets the
        // RecyclerView skip relayout of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (labelRes == -1)
        {
            labelRes = TitleHelper.getLabelRes(this);
        }

        // Restores the fields onSaveInstanceState wrote, using the same keys. A saved pending item
        // means a fetch was under way, and a saved showing flag means the dialog was open; both
        // feed the max-age choice below.
        if (savedInstanceState != null)
        {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.trackInfoShowing;
            this.lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (this.pendingTrackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title text is shown right away, before the service connects and
            // updatePlayerUi refines it.
            if (this.statusText != null)
            {
                setTrackTitleText(this.statusText);
            }

            // startProgressWhenReady carries over a refresh spinner that was requested before the
            // menu existed.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an intent to start playing a track
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no autoplay. Any other value is used once the service connects or the
            // playlist arrives.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the playlist manager is idle, this instance starts its own load or builds the
        // playlist. When the manager is still loading or expanding, a result broadcast is
        // expected, so no new request is issued and only the flags are set.
        if (!Audio420995_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio420995_track_types, R.array.Audio420995_track_files);

            if (playlistExpandable)
            {
                this.needRefreshAction = true;
                // Passing 0 instead of the usual day happens only when the activity is being
                // recreated while the track-info dialog was showing or still being fetched.

                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                // PlaylistManagerReceiver, registered in onStart, adopts the loaded playlist or
                // asks for an expansion.
                loadPlaylistFile(maxAge);
            }
            else
            {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays, with shuffle and repeat taken from preferences. The name and owner match
                // those requestPlaylistExpand uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio420995/playlist_851884_746621_420995";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio420995_track_files,
                        R.array.Audio420995_track_titles,
                        R.array.Audio420995_track_descriptions, R.array.Audio420995_track_types);
                tracksBuilder.startMode = Playlist.StartMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();

                // With the service not yet bound, this only attaches the adapter and restores the
                // scroll position; the autoplay part runs later from onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A fresh start while the manager is busy still needs the flags. After recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio420995_track_types, R.array.Audio420995_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner is requested before the menu exists, so startRefreshAnimation only
            // records startProgressWhenReady here.
            if (Audio420995_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 asks setToolbarColors to take the icon color from the toolbar theme.
        setToolbarColors(-1);
    }

    /**
     * Tints the music controls. A color of -1 means read the icon color from the toolbar theme,
     * and if the theme lookup yields 0 the previous accentColor stays. The dim variant is derived
     * from accentColor through the same theme. Play, pause, previous, next and the time and title
     * texts get the full color, while the shuffle and repeat indicators start dim and are
     * brightened by updateShuffleIcon and updateRepeatIcon for active modes.
     */
    private void setToolbarColors(int color)
    {
        if (color == -1)
        {
            // Grab the icon color from the toolbar theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            accentColor = color;
        }
        accentColorDim = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColorDim = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        // Color the music controls icons
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means there is no swatch background; the control bar keeps its color, but the text
        // color is still applied.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        this.setToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so a preference changed on another screen
        // applies when the user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. BIND_AUTO_CREATE creates the service if needed, and the START
        // action and the PLAYER_TYPE 0 extra reach the service with the bind.
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev746621.app851884.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
            this.bindService(i, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if absent, and onStop unregisters it and sets it to
        // null, which keeps registrations paired across start and stop cycles. All use
        // LocalBroadcastManager, so only broadcasts sent inside this process arrive.
        if (this.audioServiceReceiver == null)
        {
            // Service events: state changes, now-playing text, seek position, track change and
            // errors. AudioServiceReceiver acts on them only while the service plays this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev746621.app851884.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService for the set-as-sound actions.
        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev746621.app851884.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and errors, all under this
        // activity's own action prefix.
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference exists now; onServiceConnected
        // redraws them once the binding completes.
        updatePlayerUi();
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service in a reference whose get() may return null, which is
            // why the code below checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            // A service already paused on this playlist makes the current-time text blink at once,
            // as a Paused broadcast would.
            if ((audioService != null) &&
                    (Audio420995.this.isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Playlist handshake. An empty service takes the activity's playlist. A service
            // holding the same playlist is adopted, so both share one object that carries the
            // service's current index. A service holding a different, non-empty playlist is left
            // alone until the user plays a track here.
            Playlist servicePlaylist = null;
            if ((playlist != null) && (audioService != null))
            {
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Pass the playlist to the service
                    audioService.setPlaylist(playlist);
                    // startPosition 0 with resume off means the next play starts from the
                    // beginning of the track.
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        // The adapter is repointed at the adopted object so row states follow the
                        // service's playlist.
                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null)
                        {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay happens here only when the playlist already existed at connection;
                // otherwise refreshPlaylistAdapter handles it after the playlist arrives. An
                // explicit track index wins over autoPlayPending.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio420995_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // A lost cache connection clears the binding flag and the CacheBinding reference,
            // while audioCacheService itself stays set.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    @Override
    protected void onRestart()
    {
        // Only expandable playlists react to a restart. A manager status of EXPANDED asks for a
        // fresh expansion, SAVED reloads the file with a one-day max age, and any other status
        // leaves the current playlist as it is.
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio420995_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list scroll position, player state and current index each time the activity
        // leaves the foreground, so refreshPlaylistAdapter can scroll back later.
        savePlaybackPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change recreates the activity.
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop only while the manager is idle, so a save is not issued in
        // the middle of another save or an expansion.
        if (playlistExpandable &&
            !Audio420995_PlaylistManager.isSavingOrExpanding(this))
        {
            // The save goes through the manager and carries the activity's current playlist.
            savePlaylistFile();
        }

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list refresh
        // follows after stop.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even when a bind is still pending, because bindService was already called. The
        // flags reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached title view makes updatePlayerUi rewrite the title from the service
        // after the next start; the seek bar is looked up again there anyway.
        this.trackTitleView = null;
        this.seekBar = null;

        // This also clears startProgressWhenReady, so a spinner requested before stop is not
        // replayed when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the info task and clearing pendingTrackInfoItem keeps a late result from
        // reopening a dialog on a destroyed activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved. On restore, a non-null item tells onCreate that a
        // fetch was running.
        if (this.pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7HtmlUrl);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);

        // The scroll offset is taken from the live dialog only while it is showing. Otherwise no
        // key is written and onCreate's default of 0 applies.
        if ((this.trackInfoShowing) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion. The manager gets an empty playlist carrying the name, modes and owner
     * through setCurrentPlaylist, and the four resource arrays through the intent;
     * SAVE_AFTER_EXPANDING has it write the JSON file afterwards. The answer is a
     * PLAYLIST_EXPANDED broadcast or an ERROR with ERROR_EXPANDING, and both stop the spinner
     * started here.
     */
    private void requestPlaylistExpand()
    {
        // Have the playlist manager expand the playlist
        Intent i = new Intent("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio420995_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio420995/playlist_851884_746621_420995";
        builder.startMode = Playlist.StartMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio420995_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILES_RES_ID", R.array.Audio420995_track_files);
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio420995_track_titles);
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio420995_track_descriptions);
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio420995_track_types);
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio420995_playlist.json");
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * Shows this.playlist. The first call creates the adapter with the activity as click and menu
     * listener, and later calls swap the playlist into the existing adapter. It then scrolls to
     * the row stored by savePlaybackPosition and, if both the playlist and the service are ready,
     * performs any pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        // Returns early if onCreate has not yet found the list.
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this,
                            this.playlist, R.layout.audio_list_row_audio420995));
        }
        else
        {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null)
            {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is the activity's own preference file, separate from the getPrefs file
        // that stores the modes; listIndex defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Now if the playlist should be playing and is not, start it properly
        if (this.playlist != null && this.audioService != null)
        {
            // Autoplay starts only when the service is stopped, or paused on another playlist. For
            // example, with autoPlayTrack 3, a service paused on a different playlist gets
            // playTrack(3), while one paused on this playlist, or playing anything, is left alone.
            // The index is cleared in both cases.
            if (this.autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Do not change the already working playlist state
                return;
            }
            // Reached only after one of the autoplay branches; the else branch returns early
            // because no autoplay was pending.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected(final int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        // Logs a play event under the audio category after the playback request has been sent.
        Analytics.logEvent("Audio", "Play", "Audio420995");
    }

    /**
     * Selects trackIndex in the local playlist. Only if the adapter has an item there and the
     * service reference exists does it hand the playlist to the service with a fresh start and
     * send the service's play action with the index. Without a service reference only the
     * selection changes.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (audioListAdapter != null ?
                audioListAdapter.getItem(trackIndex) : null);
        if(audioItem != null)
        {
            if (audioService != null)
            {
                // The service always gets the activity's playlist here, replacing whatever it
                // played before.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResume(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Force the player text to refresh
                this.trackTitleView = null;

                // If the binding was lost, the same play intent is used to bind again and
                // onServiceConnected redraws the controls; otherwise they are redrawn now.
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;
                    this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE as enum names; getRepeatMode
     * and getShuffleMode read them back.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev746621.app851884.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, persists it, and
     * shows toastText when it is non-empty; menu selections pass null and get no toast. commit
     * writes synchronously, so getRepeatMode sees the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, then redraws, persists and
     * optionally shows a toast. Choosing SHUFFLE reshuffles the local playlist every time and
     * refreshes the list. The service's playlist is reshuffled only when its order differs from
     * the local one, so a service that shares the local object is not shuffled twice. Choosing
     * SEQUENTIAL only changes the mode field and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
                refreshPlaylistAdapter();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The fallback to the playlist, then the
     * service, then OFF is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default. valueOf throws for a stored
     * name that is not a ShuffleMode constant, and the fallback chain runs only without a
     * preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, plus the playlist's player state name and current
     * index, in the activity's own preferences. findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION when no row is fully visible, for example with an empty list, and that is stored
     * as 0. Nothing is written before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState",
                                this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists (needRefreshAction). Otherwise it is
        // removed and the animation calls become no-ops.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested while the menu did not exist starts now that the item is known.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored mode each time the menu opens, so it
        // reflects changes made with the control-bar indicators. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subItem = subMenu.findItem(
                        this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF is the default entry; ONE_TRACK and ALL_TRACKS map to their own entries.
                Playlist.RepeatMode rm = this.getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                if (rm == Playlist.RepeatMode.ONE_TRACK)
                {
                    menuId = R.id.repeat_mode_single;
                }
                else if (rm == Playlist.RepeatMode.ALL_TRACKS)
                {
                    menuId = R.id.repeat_mode_all;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            // This item does not move the list; it only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist replaces the adapter's contents.
                savePlaybackPosition();
                requestPlaylistExpand();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio420995");
                Analytics.logCustomEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries apply only when a playlist exists; otherwise handled stays
                // false and the base class gets the item.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text by source. With the service holding a track, it is the now-playing
                // text (skipped when it equals the no-track string) plus the current item's uri if
                // that item has a link. Otherwise it is the local playlist's current item through
                // buildNowPlayingText. If the text is still empty, the generic title is used.
                String text = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.hasLink()))
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    // Fall back to the generic title
                    text = getString(R.string.listening_to, TitleHelper.getTitle(this, this.labelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the base class also receives these items
            // after the mode is applied.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent only with a service reference but counts as handled either way.
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service reference and a local playlist exist and the service's playlist
     * is the same playlist. Most playback UI updates depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Builds the per-track menu. Each entry's group id is its action code and its item id is the
     * track index, which is how onContextItemSelected recovers both: 6 for info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Nothing is added for an invalid index, and the info entry
     * also needs a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(trackIndex)))
        {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. hasPhoneService treats a device whose phone
            // type is NONE as having no phone.
            if (this.ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 means the item did not come from the track menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The item must be stored before showDialog, because onPrepareDialog reads
            // pendingTrackInfoItem to choose and start the fetch.
            case 6: // Track info
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Cases 1 to 3 run the same chain with their own code. Without write-settings access
            // the settings screen comes first and onActivityResult resumes; then the storage
            // permission is checked; then setAsSound runs. Each case does nothing when its flag is
            // off.
            case 1:
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSetAs(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSetAs(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSetAs(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSetAs(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSetAs(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSetAs(3, trackIndex);
                    }
                }
                break;

            // Shares one track. buildNowPlayingText formats it, and an empty result falls back to
            // the generic title. A missing item or playlist gives an error toast instead of a
            // share.
            case 4:
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                // Fall back to the generic title
                                text = getString(R.string.listening_to, TitleHelper.getTitle(this, this.labelRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download and play. A PLAY intent for this track, carrying the playlist id, the
            // manager prefix, an optional title and a PendingIntent that reloads the playlist
            // file, is wrapped in a PendingIntent that the cache service fires after the download.
            // Live streams and items that cannot be downloaded are skipped.
            case 11: // Download and play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ((audioItem != null) &&
                            (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream()))
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // Intents that differ only in extras match an existing PendingIntent, and
                        // with flags 0 the old one would be returned with its old extras.
                        int cacheRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev746621.app851884.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio420995_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            playIntent.putExtra("com.mivorio.dev746621.app851884.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio420995_PlaylistManager.createLoadIntent(this,
                                "Audio420995_playlist.json");
                        playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent cachePlayIntent = PendingIntent.getService(
                                this, cacheRequestCode, playIntent, 0);
                        // With a bound cache service the download starts directly; otherwise a
                        // DOWNLOAD intent carries the same uri, the autoplay flag and the
                        // PendingIntent.
                        if (cachePlayIntent != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.startDownload(audioItem.uri,
                                        false, true, cachePlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT", cachePlayIntent);
                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio420995");
                        }
                        else
                        {
                            Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same path as above but without autoplay. Live streams and items
            // that cannot be downloaded are skipped.
            case 12: // Download
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ((audioItem != null) &&
                            (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream()))
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent path for it.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Codes 14 and 15 both start the chosen track and log a play event.
            case 14:
                playTrack(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio420995");
                break;

            case 15: // Play
                playTrack(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio420995");
                break;

            // Pause and stop act only when the service holds this playlist and trackIndex is its
            // current track; otherwise the selection is consumed with no effect.
            case 16: // Pause
                if ((audioService != null) &&
                        (this.playlist != null))
                {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((isSamePlaylist) && (this.playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;

            case 17: // Stop
                if ((audioService != null) &&
                        (this.playlist != null))
                {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((isSamePlaylist) && (this.playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;

            // Restarts a track. The current track of this playlist is sought to 0 in the service,
            // and for any track the cached progress is set to 0 when the cache service is bound.
            // The list is redrawn only if one of these happened, so the progress shown in rows
            // updates.
            case 18: // Back to the start of the track
                if ((audioService != null) &&
                        (this.playlist != null))
                {
                    boolean refresh = false;
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((isSamePlaylist) && (this.playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: // Delete from the cache
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev746621.app851884.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guard skipped the action.
        return true;
    }

    /**
     * Stores the pending request first. Without the storage permission it either shows a rationale
     * whose OK button requests the permission or requests it directly. With the permission already
     * granted it calls setAsSound at once and clears the pending request. The request code is the
     * type itself, 1 to 3, so onRequestPermissionsResult can map it back to a sound type.
     */
    private void requestStoragePermissionThenSetAs(final int type, final int trackIndex)
    {
        this.pendingRequestCode = type;
        this.pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.
                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type here, so the request
                                // code is 1, 2 or 3, as in the direct path.
                                ActivityCompat.requestPermissions(Audio420995.this,
                                        new String[]{android.Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                // Declining, or any other button, clears the pending request.
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest
                                .permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Maps the code to a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to
                // alarm.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Code 3 maps to TYPE_ALARM, which is 4, not 3. getSoundTypeName accepts only
                    // the three RingtoneManager types and throws for anything else.
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback follows when the permission was already
            // held.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing with back or by touching outside calls the cancel listener instead.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    // The request code selects the sound type
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code is the sound type code stored by requestStoragePermissionThenSetAs.
        // Only one permission is requested, so grantResults[0] is its result, and an empty array
        // means the request was interrupted and nothing is set. The track comes from
        // pendingRequestTrack, and the pending pair is cleared after every result, including codes
        // passed to the base class.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Shows a rationale whose OK button opens the system write-settings screen for this package
     * with request code 50; onActivityResult then checks access again and continues with the
     * storage permission. The pending code and track are stored first so they survive the trip.
     */
    private void requestWriteSettingsThenSetAs(int curRequestCode, int trackIndex)
    {
        this.pendingRequestCode = curRequestCode;
        this.pendingRequestTrack = trackIndex;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev746621.app851884"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the WRITE_SETTINGS permission is granted from the manifest at install
        // time, so this returns true there without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Called by the track-info listeners when a fetch finishes. The fields are cleared first, so a
     * later save no longer records a fetch in progress. The dialog work is posted to mainHandler
     * so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem,
                                final TrackMetadata loadResult)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.mainHandler != null)
        {
            this.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so it is not
                    // restored if the activity is recreated.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With no result, or the TrackMetadata.empty() marker, the Shoutcast section is
                    // set to "" and is hidden when the dialog is prepared.
                    if ((loadResult == null) || (loadResult == TrackMetadata.empty()))
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String separator = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0)
                        {
                            // For example, an item titled "Morning Show" with the song title
                            // "Track A" becomes "Morning Show", a blank line, then "Track A",
                            // using the platform line separator.
                            trackInfoTitle = audioItem.title + separator + separator + loadResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline depending on whether streamStatus is
                        // non-zero, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each through its format string.
                        trackInfoShoutcast =
                                getString((loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator +
                                        getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, loadResult.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections. The description comes from the item, and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // Because trackInfoShowing is already true, onPrepareDialog fills the view
                    // with the values set above.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // The analytics label only records whether the uri differs from
                    // lastBad7HtmlUrl.
                    if (isNewUrl(audioItem.uri))
                    {
                        Analytics.logCustomEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logCustomEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null url or one equal to lastBad7HtmlUrl. In that case a live stream's
     * info is shown without starting a network fetch.
     */
    private boolean isNewUrl(String url)
    {
        if ((url == null) || (url.equals(this.lastBad7HtmlUrl)))
        {
            return false;
        }
        return true;
    }

    /**
     * Creates each managed dialog once; the activity reuses it until removeDialog, and
     * onPrepareDialog refreshes it on each display. After recreation the activity rebuilds any
     * dialog that was showing and runs onPrepareDialog for it again, which is how a fetch in
     * progress restarts with the restored pendingTrackInfoItem.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so a late
                // result does not open the info dialog. Nothing happens when no task is running.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio420995.this.trackInfoTask != null)
                        {
                            Audio420995.this.trackInfoTask.cancel(true);
                            Audio420995.this.trackInfoTask = null;
                            Audio420995.this.pendingTrackInfoItem = null;
                            Audio420995.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it. The reference is
                // kept for onPrepareDialog and for saving the scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not show the dialog again and onPrepareDialog stops refilling
                                // the view.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                trackInfoShowing = false;
                            }
                        });

                // Create the AlertDialog object and return it
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Each section has a heading, a divider line and a text view. A section is shown
                // only when its text is non-null and non-empty; otherwise all three views are
                // GONE, and absent views are skipped one by one. The title has no hidden state and
                // falls back to the no-title string.
                if ((this.trackInfoShowing) && (this.trackInfoView != null))
                {
                    TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        {
                            textView.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoItemView =
                            this.trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoItemLine =
                            this.trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.GONE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoItemView = this.trackInfoView.findViewById(R.id.album_heading);
                    trackInfoItemLine = this.trackInfoView.findViewById(R.id.album_line);
                    textView = this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.GONE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoItemView = this.trackInfoView.findViewById(R.id.year_heading);
                    trackInfoItemLine = this.trackInfoView.findViewById(R.id.year_line);
                    textView = this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.GONE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoItemView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoItemLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.GONE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoItemView = this.trackInfoView.findViewById(R.id.description_heading);
                    trackInfoItemLine = this.trackInfoView.findViewById(R.id.description_line);
                    textView = this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it runs after layout,
                            // because ScrollView clamps scrollTo to its content height, which is
                            // still zero before layout. It is restored only when the description
                            // section is shown.
                            final ScrollView scrollView =
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (trackInfoItemView != null)
                        {
                            trackInfoItemView.setVisibility(View.GONE);
                        }
                        if (trackInfoItemLine != null)
                        {
                            trackInfoItemLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Chooses the fetch for the pending item. Each task reports to a listener that
                // ends in showTrackInfo, which removes this progress dialog.
                AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null)
                {
                    // Live streams fetch stream metadata only when isNewUrl allows it.
                    // Non-streams always run an asset or remote info task.
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream whose uri is null or equals lastBad7HtmlUrl skips the
                        // fetch and shows the dialog at once with the empty marker, which hides
                        // the Shoutcast section.
                        if (isNewUrl(audioItem.uri))
                        {
                            this.pendingTrackInfoItem = audioItem;
                            StreamInfoTask.TrackLoadListener listener = new Audio420995TrackLoadListener(this, audioItem);

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new Audio420995TrackInfoListener(this, audioItem);

                        // Bundled assets are read through a file descriptor; anything else goes to
                        // RemoteInfoTask with the uri.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;

                            try
                            {
                                // Get the file name with any folder path
                                String filename = audioItem.uri;
                                // The path is the playlist folder plus the uri: folder "audio" and
                                // uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                                // leaves the uri alone.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null)
                                {
                                    if (!"".equals(folder))
                                    {
                                        filename = folder + "/" + filename;
                                    }
                                }
                                // openFd throws an IOException when the asset is absent or stored
                                // compressed in the package. That case clears the task and pending
                                // item and shows the dialog without metadata through a posted
                                // runnable.
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Audio420995ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item nothing is fetched; a posted Audio420995ToastRunnable
                    // runs instead and the failure is logged.
                    if (this.mainHandler != null)
                    {
                        this.mainHandler.post(new Audio420995ToastRunnable(this));
                    }
                    Analytics.logCustomEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetAs. Its
     * result code is not used: access is checked again, and when it is granted with a request
     * pending the chain continues with the storage permission; otherwise the pending request is
     * dropped. Every result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRequestTrack != -1))
                    {
                        requestStoragePermissionThenSetAs(
                                pendingRequestCode, pendingRequestTrack);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when no
     * TelephonyManager is returned, it also counts as a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony is present unless the type is not a ringtone. Each
     * failure shows a toast naming the problem. Success hands the item, folder and type to
     * SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = (this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // getSoundTypeName gets a RingtoneManager type here, which is the only
                        // kind of value it accepts.
                        String message = getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Valid types are exactly TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the values
     * setAsSound receives. Any other value throws IllegalArgumentException.

     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Formats one item for sharing: the title, then album, artist and year in parentheses joined
     * by commas in that order, then the uri after a space if the item has a link. For example,
     * title "Song", artist "B", year "1999" and no album give "Song (B, 1999)". Without a title
     * the uri alone is used, and with neither the text is empty. The result always goes through
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String trackName = audioItem.title;
            if ((trackName != null) && (trackName.length() > 0))
            {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName += " (";
                    if (hasAlbum)
                    {
                        trackName += albumTitle;
                        if (hasArtist)
                        {
                            trackName += ", " + artistName;
                        }
                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackName += artistName;
                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += year;
                    }
                    trackName += ")";
                }

                text = trackName;

                if (audioItem.hasLink())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    //==============================================================================
    // View.OnClickListener Methods
    //==============================================================================

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play sends the service the local playlist and its current index, or 0 without a
        // playlist, with PLAYER_TYPE 0. It resets the start position but does not change the
        // resume flag.
        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(
                        this.audioService.getPlayAction(), null,
                        this,
                        this.audioService.getClass());
                int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio420995");
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to the service as intents and do nothing without a service
            // reference.
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next become the service's rewind and skip actions while it plays this
            // playlist. Otherwise only the local selection moves and the list is redrawn, without
            // starting playback.
            if (this.isPlayingThisPlaylist())
            {
                startService(new Intent(this.audioService.getRewindAction(), null,
                        this, this.audioService.getClass()));
            }
            else
            {
                if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingThisPlaylist())
            {
                startService(new Intent(this.audioService.getSkipAction(), null,
                        this, this.audioService.getClass()));
            }
            else
            {
                if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, with a toast naming the new state.
            Playlist.ShuffleMode curMode = this.getShuffleMode();
            if (curMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new state.
            Playlist.RepeatMode curMode = this.getRepeatMode();
            switch (curMode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the progress layout. Without the menu item it records
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later. With the item the
     * flag is cleared because the request has been served.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service, looking the seek bar up each time because onStop
     * drops it. The controls are live only while the service plays this playlist. Otherwise they
     * are disabled and reset to zeros with the no-track title, blinking stops, and the list is
     * redrawn so rows lose their playing state.
     */
    private void updatePlayerUi()
    {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService != null) &&
                    (isPlayingThisPlaylist()))
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    // Progress and maximum both use the service's position and duration units,
                    // which TimeFormatter also formats.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is rewritten only when the title view was dropped, nothing is
                    // shown yet, or the no-track string is shown, so an error or stream title
                    // already on screen is kept.
                    if ((this.trackTitleView == null) ||
                            (this.statusText == null) ||
                            (this.statusText.equals(getString(R.string.no_track))))
                    {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getCurrentPosition();
                    // A position of -1 from the service means no position yet and is shown as
                    // 0:00; a duration of -1 below is handled the same way.
                    if (currentPosition != -1)
                    {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1)
                    {
                        this.setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        this.setTotalTimeText("0:00");
                    }

                    // The progress ticks start one second later, and only while playing;
                    // progressUpdater reschedules itself for as long as playback continues.
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each redraw. Only drags by the user seek, and only
                // while the service still plays this playlist; the time text follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                setPlayPauseVisibility(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file. maxAgeMillis is sent as MAX_AGE_MILLISECS:
     * 0 after a recreation with the info dialog, one day otherwise.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent i = new Intent("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.action.LOAD", null,
                this, Audio420995_PlaylistManager.class);
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio420995_playlist.json");
        i.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager through
     * setCurrentPlaylist before the service starts. The manager answers with PLAYLIST_SAVED or an
     * ERROR broadcast.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.action.SAVE", null,
                this, Audio420995_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio420995_playlist.json");
        Audio420995_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
     * this playlist. The buttons are looked up lazily in case onCreate found none.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gets the full accent tint. SEQUENTIAL and any other
     * mode restore the shuffle drawable with the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Apply a color filter in order to indicate this state
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other unlisted mode use the plain repeat drawable with the dim tint. ONE_TRACK
     * uses the repeat-one drawable and ALL_TRACKS the plain one, both in full accent. Each
     * setColorFilter call replaces the filter set before it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicatorRepeat.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    // Apply a color filter in order to indicate this state
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    // Apply a color filter in order to indicate this state
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColorDim, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. If the service holds no playlist, it
        // simply receives newPlaylist. Otherwise the service's current track is carried over,
        // unless the service plays a different playlist; in that case the method returns and the
        // service keeps its own.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginSync();

                // this.playlist is already newPlaylist when the receivers call this. When matches
                // returns true, the index mapping is skipped and only the player state is copied.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service is using a different playlist
                        return;
                    }

                    // The service's index is kept only if its playlist still holds the current
                    // item at that index; otherwise the item is searched for in newPlaylist, first
                    // as an item and then by uri. For example, if an item was inserted ahead of
                    // the playing track at index 4, the track is found at 5 and index 5 is
                    // selected. A result of -1 leaves the new playlist's index unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                            (!AudioItem.sameTrack(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())))
                    {
                        // The list is modified, so the index is not the same
                        AudioItem songSelected = audioService.getCurrentItem();
                        if (songSelected != null)
                        {
                            currentTrack = newPlaylist.indexOf(songSelected);
                            if (currentTrack == -1)
                            {
                                // Track not found, try the uri
                                currentTrack = newPlaylist.indexOfUri(songSelected.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's state is copied so row and button states match after the swap.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies service broadcasts to the control bar. Every broadcast is ignored unless the service
     * is playing this playlist, so another screen's playback does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Act on the intent only if we are playing this playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState =
                        intent.getStringExtra("com.mivorio.dev746621.app851884.extra.STATE");
                intent.getIntExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name. The STATE extra must hold an
                // AudioService.PlayerState name.
                switch (AudioService.PlayerState.valueOf(playbackState))
                {
                    // Preparing shows the pause button and resets the time to zero while the track
                    // loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and blanks a real title; the no-track
                    // text is left as it is.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = Audio420995.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        setPlayPauseVisibility(false);
                        stopBlinking();

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing redraws everything through updatePlayerUi, which also restarts the
                    // progress ticks.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinker on the current-time text.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev746621.app851884.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek position updates apply only while the seek bar is cached; the extra
                // defaults to 0.
                if (seekBar != null)
                {
                    int newPosition =
                            intent.getIntExtra("com.mivorio.dev746621.app851884.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.mivorio.dev746621.app851884.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or absent text shows the no-track string. When the service is stopped and
                // a real title is on screen, the new text is replaced by an empty string.
                String newNowPlayingText =
                        intent.getStringExtra("com.mivorio.dev746621.app851884.extra.NOW_PLAYING_TEXT");
                if ((newNowPlayingText == null) || (newNowPlayingText.length() == 0))
                {
                    newNowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // While stopped, keep an already shown title
                    if (audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            newNowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(newNowPlayingText);
            }
            else if ("com.mivorio.dev746621.app851884.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev746621.app851884.broadcast.ERROR".equals(action))
            {
                // Error messages are shown in the title slot and become statusText, so
                // updatePlayerUi keeps them until the title view is dropped or the no-track text
                // returns.
                String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist replaces the local one,
     * keeps the user's stored modes, takes over the service's current track and refreshes the
     * list; a file that could not be loaded leads to an expansion request.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should be switched to the loaded playlist
                boolean serviceHasOriginalPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Get the current repeat and shuffle modes from preferences (or playlist, if prefs empty)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new playlist and set the modes read above
                Playlist loadedPlaylist = Audio420995_PlaylistManager.getCurrentPlaylist();
                // serviceHasOriginalPlaylist is computed before playlist is reassigned, because
                // afterwards the comparison would be against the loaded playlist. It is true when
                // the service has no playlist or holds the one this activity had.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist file again
                    savePlaylistFile();

                    // Switches the service only if it had no playlist or held the one this
                    // activity showed before the load.
                    if (serviceHasOriginalPlaylist)
                    {
                        // Update the audio service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // Repeats the paused-blink check from onServiceConnected for the new playlist.
                    if ((audioService != null) &&
                            (Audio420995.this.isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file, so the playlist is rebuilt by expansion instead.
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether the service should be switched to the expanded playlist
                boolean serviceHasOriginalPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Get the current repeat and shuffle modes from preferences (or playlist, if prefs empty)
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new playlist and set the modes read above
                Playlist loadedPlaylist = Audio420995_PlaylistManager.getCurrentPlaylist();
                // Same adoption as for a load, except the file is not saved here, because the
                // expansion request asked the manager to save.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasOriginalPlaylist)
                    {
                        // Update the audio service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name, and valueOf throws for an unknown name. Only
                // an expansion error needs the spinner stopped; save and load errors leave the
                // screen unchanged.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev746621.app851884.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Updates the seek bar and time text once a second while playing. Each run reschedules itself
     * only while the service is playing, so the chain ends on pause or stop, or once the service
     * or seek bar reference is gone. A -1 position goes to setProgress, which clamps it to the
     * bar's minimum, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (Audio420995.this.seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        Audio420995.this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        Audio420995.this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        Audio420995.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused, so rapid indicator taps replace its text instead of queueing separate
     * toasts. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The text setters cache their view on the first successful lookup and do nothing while it
     * cannot be found.
     */
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is absent. updatePlayerUi, the receivers and
     * onSaveInstanceState rely on it as the title that should currently be shown.
     */
    private void setTrackTitleText(String text)
    {
        this.statusText = text;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinker and makes the time text visible, but only once setCurrentTimeText has
     * cached the time view.
     */
    private void stopBlinking()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time text while paused
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the current-time text between visible and invisible; DelayedBlinker
            // decides when ticks happen.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles the audio cache with the playlist on a background thread; activity must be
     * assigned before execute. Pinned items are unpinned when their file is gone or caching is
     * disabled, and downloaded items are pinned when their file exists and reset to NONE when it
     * does not. With a service, queued items are downloaded when the network allows, items marked
     * playing or streaming that are no longer current become STOPPED, and the current track is
     * marked STREAMING, PLAYING or PAUSED. The result says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio420995 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refresh = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean canDownload = NetworkState.canDownload();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, currentSong is the empty item, so
                    // no row counts as the current track and only the cache rules apply.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentSong = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++)
                    {
                        // Cancellation is checked at each item, so the cancel in onStop ends the
                        // loop early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem song = activity.playlist.getItem(i);
                        if (song == null)
                        {
                            continue;
                        }

                        String uri = song.uri;
                        boolean isCurrentTrack = song.isSameTrack(currentSong);

                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A file counts as present only when caching is enabled and the cache
                            // item's file name resolves to an existing file.
                            if (cacheItem.retained)
                            {
                                // The item is pinned to the cache
                                boolean itemHasData = (cacheEnabled &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                // Unpin only if the data is invalid, does not exist, or caching is disabled
                                if (!itemHasData)
                                {
                                    activity.audioCacheService.setRetained(uri, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean itemHasData = (cacheEnabled &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (itemHasData)
                                {
                                    // Force the existing media data to be cache-pinned
                                    activity.audioCacheService.setRetained(uri, true);
                                }
                                else
                                {
                                    // Reset the file to download
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            // Update the cache item state
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // cacheState comes from the cache item fetched before the updates
                            // above.
                            if (canDownload && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                // This is a queued item
                                if ((song.isDownloadable()) && (!song.type.isLiveStream()))
                                {
                                    activity.audioCacheService.download(song.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                if ((!isCurrentPlaylist) || (!isCurrentTrack))
                                {
                                    // This item was playing, but no longer
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // Mark the playback state of the current track
                        if ((isCurrentPlaylist) && (isCurrentTrack))
                        {
                            // The current track's state follows the service: streaming or local
                            // playback while it plays, PAUSED while it is paused. A stopped
                            // service changes nothing here.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service reference only the pin and download checks run, since
                    // there is no current track to mark.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem song = activity.playlist.getItem(i);
                        if (song == null)
                        {
                            continue;
                        }

                        String uri = song.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.retained)
                            {
                                // The item is pinned to the cache
                                boolean itemHasData = (cacheEnabled &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                // Unpin only if the data is invalid, does not exist, or caching is disabled
                                if (!itemHasData)
                                {
                                    activity.audioCacheService.setRetained(uri, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean itemHasData = (cacheEnabled &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                if (itemHasData)
                                {
                                    // Force the existing media data to be cache-pinned
                                    activity.audioCacheService.setRetained(uri, true);
                                }
                                else
                                {
                                    // Reset the file to download
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses AsyncTask's raw Object result type.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsUpdate = (Boolean) result;
            // The list is redrawn only when some cache state changed and the task was not
            // cancelled.
            if ((!isCancelled()) && (needsUpdate) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
