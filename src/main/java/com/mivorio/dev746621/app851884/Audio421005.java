/*
 * Shows a track list with a playback bar, playing through a bound AudioService and caching through
 * AudioCacheService. The playlist is built from four parallel string-array resources or, when
 * expandable, loaded and expanded by Audio421005_PlaylistManager, which hands it back through a
 * static slot and a local broadcast handled by PlaylistManagerReceiver. AudioServiceReceiver
 * updates the seek bar, times, buttons and paused blinking only while the service plays this
 * playlist. onStart binds the player and registers receivers; onStop saves, unbinds and
 * unregisters them. Ringtone-type actions pass a settings-then-storage permission chain, and
 * preparing the progress dialog starts the track info fetch.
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

/**
 * The Song List activity.
 * 
 * This activity displays a list of songs for which there is an associated 
 * playback controller located at the bottom of the screen. 
 * 
 * A song can be selected from the list and played. 
 */
public class Audio421005 extends MivorioActivity 
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, 
        PlaylistAdapter.OnTrackMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it with the
	 * "material" key.
	 */
	private static ActivityState activityState = new ActivityState();

	// Even though we won't actually open the track info dialog here, 
	// we will if any screen orientation changes occur after the 
	// activity is launched.
	static final int DIALOG_ID_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts the metadata fetch for pendingTrackInfoItem,
	 * inside onPrepareDialog.
	 */
	static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each track entry uses the track index as its item id, so
	 * onContextItemSelected switches on the group. The ringtone, notification and alarm ids also
	 * serve as pendingType values and as the permission request codes matched in
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_CACHED_FILE = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_REMOVE = 19;

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; until the bind completes it is
	 * null, which is why every use here checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Filled by cacheConnection; where it is null, the cache actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync pass does not outlive the visible period.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog; reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;
	/**
	 * These dialog texts are produced by fillTrackInfo and carried through the saved instance
	 * state, so the dialog can be redrawn after recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending. It is
	 * parcelled into the saved state so onCreate knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task; cancelled from onDestroy and from the progress dialog's cancel
	 * listener.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl and carried through the saved state; a live stream whose uri equals it
	 * is shown with empty metadata instead of being fetched.
	 */
	volatile String lastBad7HtmlUrl;
	/**
	 * True when the resource arrays describe an expandable playlist; the list then arrives through
	 * Audio421005_PlaylistManager broadcasts instead of being built in onCreate, and onStop saves
	 * it back to the JSON file.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the service and the playlist are available; it is
	 * cleared after any such attempt.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Options menu refresh item; null before the menu exists or when the menu has no refresh item,
	 * in which case spinner requests are remembered in startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu applies it
	 * once the item is found. Saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; cleared by its OK button or by cancelling, and
	 * saved with the instance state.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it through TitleHelper, and both share actions use
	 * the resulting title as fallback text.
	 */
	int labelRes = -1;
	/**
	 * The context action and track index waiting on a permission answer; -1 means none. Every way
	 * out of the permission chain resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast kept for showMessage, so consecutive messages reuse it instead of creating new
	 * toasts.
	 */
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding marks a bind request in flight, serviceBound a live connection. onStart binds
	 * only when both are false, and onStop unbinds when either is true, so a bind requested but
	 * not yet connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blinker applies on its next tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; showTrackInfo and onPrepareDialog use it to defer dialog work.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none. It is reset to -1 after the
	 * first attempt to play it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, takes the service from the binder, refreshes the playback bar and reconciles
	 * playlists. If the service already holds a non-empty list that isSamePlaylist matches, the
	 * activity adopts the service's instance so both share one object; if the service holds
	 * nothing, it receives the activity's list. Pending auto-play runs last, with autoPlayTrack
	 * taking precedence over autoPlayFirst.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			reportMissingSeekBar();
			// A connection made while playback is paused on this playlist starts the blinking time
			// label at once rather than waiting for a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() && 
					audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinker();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setResume(syncCacheState());
						syncCacheState();
						// The adapter is switched to the object the service holds, so the list
						// displays the service's copy of the playlist, including its order.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResume(syncCacheState());
				}
				syncCacheState();
				// Auto-play clears both flags, so it runs at most once per activity creation even
				// when the service reconnects in a later onStart.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at its cache files and syncs; on disconnect cacheBound
	 * and cacheBinding are cleared while the service reference itself stays.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Audio421005_cache.dat");
			syncCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
			syncCacheState();
		}
	};

	// Toggles the current time label while playback is paused
	private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				// Each tick applies blinkVisible and then flips it, so the label alternates
				// between visible and hidden on every tick; the interval belongs to
				// DelayedBlinker.
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current-time label, then reposts itself every 1000 ms only while
	 * the service reports playing. Once playback pauses or stops the chain ends, and
	 * updatePlaybackUi starts it again. A position of -1 means the service has none and is shown
	 * as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar so it runs on the UI thread; after onStop nulls
						// seekBar the next run returns without rescheduling.
						seekBar.postDelayed(Audio421005.this.progressUpdater, 1000L);
					}
					return;
				}
				reportMissingSeekBar();
			}
		}
	};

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
		return getString(R.string.Audio421005_activity_title);
	}

	/**
	 * audio_main supplies the music_controls stub and the recycler list that onCreate looks up.
	 */
	@Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_main);
    }

	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Obtained first because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
    	setToolbarTitle(R.string.Audio421005_activity_title);

        // An inflated id of NO_ID leaves the inflated root with the id from its own layout, which
        // onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub   stub = findViewById(R.id.music_controls);
        // The stub is optional; when present it is replaced by the playback controls layout, and a
        // null inflation result just hides it.
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	            stub.setVisibility(View.GONE);
	        }
        }

        // Buttons are cached in fields and looked up only while still null; this activity is the
        // click listener for all six control buttons.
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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so item updates avoid relaying out the whole list.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelRes == -1) {
        	labelRes = TitleHelper.getLabelRes(this);
        }

        boolean keepProgressSpinner = false;
        // A restored bundle means recreation; keepProgressSpinner becomes true if the track info
        // dialog was open or a fetch was pending, which below drops the playlist load age from one
        // day to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            keepProgressSpinner = showingTrackInfo;
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
            	keepProgressSpinner = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            // The spinner request and refresh flags are restored here so onCreateOptionsMenu shows
            // the same refresh state after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for the presence of extras
        Intent intent = getIntent();
        if (intent != null) {
        	// -1, the default, means no track should start automatically.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading, no second load is started; its broadcast will
        // deliver the playlist to the receiver registered in onStart.
        if (! Audio421005_PlaylistManager.isLoading(this)) {
        	playlistExpandable = 
        			Playlist.isExpandable(this, 
        					R.array.Audio421005_track_types, 
        					R.array.Audio421005_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// The LOAD result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age
	        	// passed is DateUtils.DAY_IN_MILLIS (86 400 000 ms) on a fresh screen and 0 when
	        	// the track info dialog or its fetch was in progress.
	        	loadPlaylist(! showingTrackInfo && ! keepProgressSpinner ? DateUtils.DAY_IN_MILLIS : 0L);
	        }
	        else {
	        	// A fixed playlist is built straight from four parallel arrays (files, titles,
	        	// descriptions, types), with shuffle and repeat taken from the stored modes; its
	        	// name is the same string expandPlaylist uses.
	        	Playlist.Builder builder = new Playlist.Builder(this);
	        	builder.name = "Audio421005/playlist_851884_746621_421005";
	        	builder = builder.addTracks(this, 
	        			R.array.Audio421005_track_files,
	        			R.array.Audio421005_track_titles,
	        			R.array.Audio421005_track_descriptions,
	        			R.array.Audio421005_track_types);
	        	builder.startMode = Playlist.StartMode.AUTOMATIC;
	        	builder.shuffleMode = getShuffleMode();
	        	builder.repeatMode = getRepeatMode();
	        	builder.ownerClassName = getClass().getName();
	        	playlist = builder.build();
	        	
	        	refreshAdapter();
	        }
        }
        else {
        	// Flags are recomputed only on a fresh start, since a recreation already restored them
        	// from the bundle; a running expansion shows the refresh spinner again.
        	if (savedInstanceState == null) {
        		needRefreshAction = 
        				playlistExpandable = 
        						Playlist.isExpandable(this, 
        								R.array.Audio421005_track_types, 
        								R.array.Audio421005_track_files);
        	}
        	if (Audio421005_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
        	}
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
        
        Display disp = 
        		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 asks applyColors to take colours from the toolbar theme until onToolbarSwatchReady
        // supplies others.
        applyColors(-1);
	}
	
	/**
	 * Sets activeColor from textColor, or from the toolbar theme's icon colour when textColor is
	 * -1, then derives inactiveColor as a dimmed form of it when the theme is found, otherwise
	 * equal to it. Controls and labels get activeColor; shuffle and repeat start inactive and are
	 * retinted by their update methods. Because -1 is also opaque white (0xFFFFFFFF), a white text
	 * colour is treated as "use the theme".
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				Context wrapper = ThemeUtils.getThemedContext(this, id);
				activeColor = ThemeUtils.getIconColor(wrapper);
			}
		}
		else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		
		{
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				Context wrapper = ThemeUtils.getThemedContext(this, id);
				inactiveColor = ThemeUtils.getDimmedIconColor(wrapper, activeColor);
			}
		}
		
		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background colour was supplied; the controls bar then keeps its current
		// background while the text colours are still reapplied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(textColor);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called when the activity becomes visible to the user.
	 */
	@Override
	protected void onStart() 
	{
    	super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService, so another onStart while the connection is
		// pending does not bind again. BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = 
					new Intent("com.mivorio.dev746621.app851884.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// it, so each start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev746621.app851884.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev746621.app851884.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev746621.app851884.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev746621.app851884.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev746621.app851884.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Results of the manager's LOAD, EXPAND and SAVE requests, plus its errors, arrive here.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// While audioService is still null, as on first start, this shows the disabled no-track
		// state until onServiceConnected calls it again.
		updatePlaybackUi();
	}
	
    /**
     * Called when the activity has become visible when it was restarted here.
     * Indicates that the activity used to be stopped previously.
     */
    @Override
    protected void onRestart() 
    {
        // Always call the superclass method first
    	super.onRestart();

		// Only an expandable playlist reacts: an EXPANDED status starts a fresh expansion, a SAVED
		// status reloads the file with a one-day age, and other statuses leave the list alone.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus ps = Audio421005_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);

			}
		}
    }

    @Override
    protected void onResume() 
    {
        // Always call the superclass method first
    	super.onResume();
    }

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }

    /**
     * Called when the activity is going into the background.
     */
	@Override
	protected void onPause() 
	{
        // Always call the superclass method first
		super.onPause();
		
		// The list position and player state are written on every pause so refreshAdapter can
		// restore the scroll later.
		savePlaylistPosition();

		retainingInstance = false;
	}
	
	@Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
		
		AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

	/**
	 * Called when you are no longer visible to the user. You will next receive either onRestart(), onDestroy(), or nothing, depending on later user activity.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Skipped while the manager is already saving, so a save under way is not followed by
		// another of the same file.
		if (playlistExpandable && ! Audio421005_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only serviceBinding is set releases a bind that has not yet connected.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

    	// Cached views are dropped so they are found again on the next start; updatePlaybackUi
    	// re-finds the seek bar, and a null trackTitleView makes it rewrite the title.
    	trackTitleView = null;
    	seekBar = null;
    	
    	// hideRefreshAction also clears startProgressWhenReady.
    	hideRefreshAction();
	}
	
	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// A still-running fetch is cancelled and its item forgotten before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears it.
		retainingInstance  = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called as part of the activity lifecycle to save the current instance state.
	 * @param bundle A Bundle in which to place any state information you want to save.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) 
	{
		super.onSaveInstanceState(bundle);

		// The item is stored only while a fetch is pending, so onCreate sees it only then.
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		bundle.putString("LastBad7Html", lastBad7HtmlUrl);
		
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Saved so onCreate can show the same title before the service reconnects.
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call the superclass method first.
        super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a fresh expansion: a skeleton playlist carrying the name and modes goes into the
	 * manager's static slot before the EXPAND intent, which names the four resource arrays and the
	 * JSON file and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or an
	 * ERROR broadcast, and the refresh spinner stays up until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio421005_PlaylistManager.class);

    	Playlist.Builder builder = new Playlist.Builder(this);
    	builder.name = "Audio421005/playlist_851884_746621_421005";
    	builder.startMode = Playlist.StartMode.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = getClass().getName();
    	Audio421005_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILES_RES_ID", R.array.Audio421005_track_files);
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio421005_track_titles);
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio421005_track_descriptions);
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio421005_track_types);
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio421005_playlist.json");
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshAction();
	}

	/**
	 * Attaches a new PlaylistAdapter on first use, otherwise hands the existing one the new
	 * playlist; then scrolls to the saved position and runs any pending auto-play. A null
	 * recyclerView returns before any of this.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		else if (recyclerView.getAdapter() == null) {
	        // attach the list adapter to the list view
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
	        		R.layout.audio_list_row_audio421005));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
	    		adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's private file holding listIndex from
		// savePlaylistPosition; with nothing saved the list scrolls to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			// Auto-play happens only when the service is stopped, or paused on a different
			// playlist. autoPlayTrack is cleared either way, and autoPlayFirst is cleared whenever
			// the service is bound.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	
	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio421005");
	}

	/**
	 * Marks the track current in the activity's playlist, then sends the play action with
	 * TRACK_INDEX. The lookup through the adapter returns early for an index it cannot resolve,
	 * and nothing is sent while audioService is null. The service receives this playlist with
	 * startPosition 0 and resume off.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi rewrite the title
			// from the service's now-playing text.
			trackTitleView = null;
			
			// If the connection has dropped, the same play intent is used to bind again.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Unlike getPreferences, this file is named explicitly, so any class opening the same name
	 * reads the same REPEAT_MODE and PLAYLIST_MODE values.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences("com.mivorio.dev746621.app851884.AudioActivity", 
				Context.MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, updates the indicator, and
	 * stores the enum name with commit, which writes synchronously. A null or empty message shows
	 * no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}
	
	/**
	 * Shuffling reorders the activity's playlist and redraws the list. The service's list gets the
	 * mode too but is shuffled separately only when hasSameOrder says its order differs from the
	 * activity's. Switching to SEQUENTIAL only sets the mode; neither list is reordered here.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				refreshAdapter();
			}
		}
		
		// Also update the playlist held by the playback service.
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && 
					(playlist == null || ! serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Reads the stored name, defaulting to "OFF" when nothing is saved; valueOf throws
	 * IllegalArgumentException for a name that is not a RepeatMode. The playlist, service and OFF
	 * fallbacks below apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as default: no stored PLAYLIST_MODE gives
	 * "SEQUENTIAL" and so SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row plus the playlist's player state and current index.
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on screen,
	 * for example in an empty list, and that is stored as 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Get the item number currently first
			int position = 
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Called when the options menu is first created.
	 *   
	 * @return True to display the menu; false to hide it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With showShareAction the share item sits in the toolbar with its share icon; otherwise
		// it is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when needRefreshAction is set; a spinner request made
		// before the menu existed is applied now, and without the item refreshItem stays null so
		// later requests are remembered instead.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
  	// Runs before each display of the menu, so the checked shuffle and repeat entries reflect the
  	// stored modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
  	MenuItem item = menu.findItem(R.id.shuffle_mode);
  	if (item != null) {
  		SubMenu smenu = item.getSubMenu();
  		if (smenu != null) {
  			Playlist.ShuffleMode shuffleMode = getShuffleMode();
  			int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : 
  				R.id.shuffle_mode_on;
  			item = smenu.findItem(id);
  			if (item != null) {
  				item.setChecked(true);
  			}
  		}
  	}
  	item = menu.findItem(R.id.repeat_mode);
  	if (item != null) {
  		SubMenu smenu = item.getSubMenu();
  		if (smenu != null) {
  			Playlist.RepeatMode repeatMode = getRepeatMode();
  			int id = R.id.repeat_mode_off;
  			switch (repeatMode) {
  			case ONE_TRACK:
  				id = R.id.repeat_mode_single;
  				break;
  			case ALL_TRACKS:
  				id = R.id.repeat_mode_all;
  				break;
  			default:
  				break;
  			}
  			item = smenu.findItem(id);
  			if (item != null) {
  				item.setChecked(true);
  			}
  		}
  	}
  	return super.onPrepareOptionsMenu(menu);
  }

	/**
	 * @param item The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed, 
	 * 			  true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false result lets super.onOptionsItemSelected see the item too; the shuffle entries
		// pass on this way every time, as do repeat entries when there is no playlist.
		boolean result = true;
		switch (item.getItemId()) {
    case R.id.goto_current_track:
    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	break;

		case R.id.refresh:
			// The scroll position is saved first so refreshAdapter can restore it when the
			// expanded list arrives.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio421005");
			Analytics.logCustomEvent("Audio", "Refresh", null);
			break;

    case R.id.repeat_mode_all:
    	if (playlist != null) {
    		applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    	}
    	else {
    		result = false;
    	}
    	break;

    case R.id.repeat_mode_off:
    	if (playlist != null) {
    		applyRepeatMode(Playlist.RepeatMode.OFF, null);
    	}
    	else {
    		result = false;
    	}
    	break;
    	
    case R.id.repeat_mode_single:
    	if (playlist != null) {
    		applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    	}
    	else {
    		result = false;
    	}
    	break;
    	
    	case R.id.share:     
    	{
    		// Prefers the service's now-playing title, unless it is the no-track placeholder,
    		// followed by the current item's uri when it has a link; title "Song" with a linked
    		// uri gives listening_to("Song"), a space, then the uri. Without a service track the
    		// playlist's current item goes through buildShareText, and the app title is the last
    		// resort.
    		String shareText = "";
    		if (audioService != null && audioService.hasTrack()) {
    			String title = audioService.getNowPlayingText();
    			if (title != null && title.length() > 0 && 
    					!title.equals(getString(R.string.no_track))) {
    				shareText = getString(R.string.listening_to, title);
    			}
    			AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			shareText = buildShareText(playlist.getCurrentItem());
    		}
            if (shareText.length() == 0) {
            	shareText = getString(R.string.listening_to, 
            			TitleHelper.getTitle(this, labelRes));
            }
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	        startActivity(shareIntent);
    	}
    	break;

    case R.id.shuffle_mode_off:
    	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    	result = false;
    	break;

    case R.id.shuffle_mode_on:
    	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    	result = false;
    	break;

    case R.id.stop:
    	if (audioService != null) {
    		startService(new Intent(audioService.getStopAction(), null, this, 
    				audioService.getClass()));
    	}
    	break;

        default:
    		result = false;
        	break;
        }
        
        return result || super.onOptionsItemSelected(item);
    }
	
	/**
	 * True only when the service and a playlist both exist and isSamePlaylist matches them;
	 * seeking, prev/next and every AudioServiceReceiver action depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && 
		    	playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (! playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 is not a track index, so such items go to super.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
        return super.onContextItemSelected(item);
    }

		AudioItem audioItem;
		Intent intent;
		boolean invalidate;
    switch (item.getGroupId()) {
    case MENU_TRACK_INFO:
    	if (playlist != null) {
    		audioItem = playlist.getItem(trackIndex);
    		if (audioItem != null) {
    			audioItem.type.isLiveStream();
    	    	// The item is stored and the progress dialog shown; onPrepareDialog then picks the
    	    	// fetch task from the item's type.
    	    	pendingTrackInfoItem = audioItem;
    	    	showDialog(DIALOG_ID_GETTING_TRACK_INFO);
    		}
    	}
    	break;
    case MENU_RINGTONE:
    	if (ringtoneAllowed) {
    		// When the app may already write system settings, the chain continues with the storage
    		// permission; otherwise the system settings screen is offered first and
    		// onActivityResult resumes with the saved pendingType and pendingIndex.
    		if (canWriteSettings()) {
    			requestStoragePermission(MENU_RINGTONE, trackIndex);
    		}
    		else {
    			requestSettingsPermission(MENU_RINGTONE, trackIndex);
    		}
    	}
    	break;
    case MENU_NOTIFICATION:
    	if (notificationAllowed) {
    		if (canWriteSettings()) {
    			requestStoragePermission(MENU_NOTIFICATION, trackIndex);
    		}
    		else {
    			requestSettingsPermission(MENU_NOTIFICATION, trackIndex);
    		}
    	}
    	break;
    case MENU_ALARM:
    	if (alarmAllowed) {
    		if (canWriteSettings()) {
    			requestStoragePermission(MENU_ALARM, trackIndex);
    		}
    		else {
    			requestSettingsPermission(MENU_ALARM, trackIndex);
    		}
    	}
    	break;
    case MENU_SHARE:
    	if (shareAllowed) {
    		// The text describes the pressed track, not the playing one; an unresolvable index or
    		// missing playlist shows a toast and shares nothing.
    		Intent shareIntent = null;
    		if (playlist != null) {
    			AudioItem pitem = playlist.getItem(trackIndex);
    			if (pitem != null) {
    				String shareText = buildShareText(pitem);
    				if (shareText.length() == 0) {
    					shareText = getString(R.string.listening_to, 
    							TitleHelper.getTitle(this, labelRes));
    				}
    				shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("text/plain");
    				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    			}
    			else {
    				Toast.makeText(Audio421005.this, R.string.error_could_not_get_selected_item, 
    						Toast.LENGTH_LONG).show();
    			}
    		}
    		else {
    			Toast.makeText(Audio421005.this, R.string.error_no_playlist, 
    					Toast.LENGTH_LONG).show();
    		}
    		if (shareIntent != null) {
    			startActivity(shareIntent);
    		}
    	}
    	break;

    case MENU_CACHE:
        // Download with autoplay: a PLAY intent for this track, carrying the playlist id, the
        // manager's action prefix and a PendingIntent that reloads the playlist JSON, is wrapped
        // in a PendingIntent and handed to the cache service with the download request. Live
        // streams and non-downloadable items are skipped.
        if (playlist != null) {
        	audioItem = playlist.getItem(trackIndex);
        	if (audioItem != null && 
        			audioItem.isDownloadable() && 
        			! audioItem.type.isLiveStream()) {
        		// Each PendingIntent gets its own request code from IdGenerator; PendingIntents
        		// whose intents differ only in extras would otherwise be treated as the same one
        		// and keep the first extras.
        		int requestCode = IdGenerator.next();
        		final String title = audioItem.title;

			    Intent actionIntent = new Intent("com.mivorio.dev746621.app851884.audio.action.PLAY", null, 
			    		this, AudioService.class);
			    actionIntent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", trackIndex);
			    actionIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
			    if (playlist != null) {
			    	actionIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_ID", playlist.id);
			    }
			    actionIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_MANAGER_PREFIX", 
			    		Audio421005_PlaylistManager.getActionPrefix());
			    if (title != null && ! title.isEmpty()) {
			    	actionIntent.putExtra("com.mivorio.dev746621.app851884.extra.TITLE", title);
			    }

			    Intent loadIntent = Audio421005_PlaylistManager.createLoadIntent(this, "Audio421005_playlist.json");
			    actionIntent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYLIST_LOAD_INTENT", 
			    		PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
			    
				PendingIntent pendingResult = PendingIntent.getService(this, 
				    		requestCode, actionIntent, 0);
				if (pendingResult != null) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true, pendingResult);
					}
					else {
	        	    intent = new Intent("com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD", null, 
	        	    		getApplicationContext(), AudioCacheService.class);
	        	    intent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", audioItem.uri);
	        		intent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", true);
	        		intent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY_INTENT", pendingResult);
	        		startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio421005");
				}
				else {
		            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
		            		Toast.LENGTH_LONG).show();
				}
        	}
        }
    	break;
    	
    case MENU_DOWNLOAD:
        // Plain download; with no bound cache service the request goes out as a DOWNLOAD intent
        // with AUTOPLAY false.
        if (playlist != null) {
             	audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && 
            		audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
		    	if (audioCacheService != null) {
		    		audioCacheService.download(audioItem.uri);
		    	}
		    	else {
    	    	    intent = new Intent("com.mivorio.dev746621.app851884.AudioCache.action.DOWNLOAD", null, 
    	    	    		getApplicationContext(), AudioCacheService.class);
    	    	    intent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", audioItem.uri);
    	    		intent.putExtra("com.mivorio.dev746621.app851884.extra.AUTOPLAY", false);
    	    		startService(intent);
		    	}
            }
        }
    	break;
    	
    case MENU_CANCEL:
        // Cancelling needs the bound cache service; there is no intent route here.
        if (playlist != null && audioCacheService != null) {
             	audioItem = playlist.getItem(trackIndex);
             	if (audioItem != null) {
             		audioCacheService.cancelDownload(audioItem.uri);
             	}
        }
    	break;

    case MENU_PLAY:
    	playTrack(trackIndex);
    	getEventName();
    	getActivityTitleForAnalytics();
    	Analytics.logEvent("Audio", "Play", "Audio421005");
    	break;

    case MENU_PLAY_CACHED_FILE:
    	playTrack(trackIndex);
    	getEventName();
    	getActivityTitleForAnalytics();
    	Analytics.logEvent("Audio", "Play", "Audio421005");
    	break;

    case MENU_PAUSE:
    	// Pause and stop act only when the service plays this playlist and the pressed track is
    	// its current one.
    	if (audioService != null && playlist != null && 
    			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    			audioService.startPosition = 0;
    			audioService.setResume(false);
    			startService(new Intent(audioService.getPauseAction(), null, 
    					this, audioService.getClass()));
    	}
    	break;

    case MENU_STOP:
    	if (audioService != null && playlist != null && 
    			playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    			audioService.startPosition = 0;
    			audioService.setResume(false);
    			startService(new Intent(audioService.getStopAction(), null, 
    					this, audioService.getClass()));
    	}
    	break;

    case MENU_RESTART:
    	invalidate = false;
    	// For the track now playing, the service seeks to 0 and its stored progress is reset; for
    	// any other track only the stored progress in the cache service is reset. The list is
    	// redrawn only if one of these happened.
    	if (audioService != null && playlist != null) {
    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    			audioService.startPosition = 0;
    			audioService.setResume(false);
    			audioService.seekTo(0);
    			if (audioCacheService != null) {
    				audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
    			}
    			invalidate = true;
    		}
    		else if (audioCacheService != null) {
    			audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
    			invalidate = true;
    		}
		
    		if (invalidate) {
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
    	break;
    	
    case MENU_REMOVE:
        // Removes the track's cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        if (playlist != null) {
         	audioItem = playlist.getItem(trackIndex);
         	if (audioItem != null) {
		    	if (audioCacheService != null) {
		    		audioCacheService.deleteFromCache(audioItem.uri);
		    	}
		    	else {
		    	    intent = new Intent("com.mivorio.dev746621.app851884.AudioCache.action.DELETE", null, 
		    	    		getApplicationContext(), AudioCacheService.class);
		    	    intent.putExtra("com.mivorio.dev746621.app851884.extra.FROM_URI", audioItem.uri);
		    		startService(intent);
		    	}
         	}
        }
    	break;
		
    default:
        return super.onContextItemSelected(item);
    }
    
    return true;
	}

	/**
	 * Remembers the action, then runs it at once when WRITE_EXTERNAL_STORAGE is granted, or asks
	 * for the permission with the action id (1, 2 or 3) as request code. After an earlier refusal
	 * a rationale dialog comes first; OK asks again, while Cancel or back clears the pending
	 * action.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingType = type;
		pendingIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
						PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	    			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		String message = getString(R.string.file_save_permission_request);
	    		showPermissionRationale(message, new DialogInterface.OnClickListener() {
					// Need to check which button was pressed
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
				            case DialogInterface.BUTTON_POSITIVE:
				            	// OK -- request permission again
				        		ActivityCompat.requestPermissions(Audio421005.this,
				        				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				        				pendingType);
				            	break;
		
				            case DialogInterface.BUTTON_NEGATIVE:
				            default:
				            	// Cancel -- Go on without making a service request.
				        		pendingType = -1;
				        		pendingIndex = -1;
				                break;
			    		}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
		        		pendingType = -1;
		        		pendingIndex = -1;
					}
				});
	    	}
	    	else {
	    		ActivityCompat.requestPermissions(this,
	    				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	    				type);
	    	}
		}
		else {
	    	// Maps the menu group to the RingtoneManager type; the pending fields are cleared once
	    	// the request is handed to setAsSound.
	    	switch (type) {
	    	case MENU_RINGTONE:
	    		setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case MENU_NOTIFICATION:
	    		setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case MENU_ALARM:
	    		setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    		break;
	        default:
	        	break;
	    	}
	    	pendingType = -1;
	    	pendingIndex = -1;
		}
	}
	
    /**
     * OK and Cancel share one click listener that tells them apart by the button argument; the
     * cancel listener covers back-press and touches outside.
     */
    private void showPermissionRationale(String message, 
    		DialogInterface.OnClickListener clickListener, 
    		DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
    			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
	/**
	 * Request codes are the action ids passed by requestStoragePermission. An empty grantResults
	 * array, as when the request is interrupted, counts as a refusal. The pending action is
	 * cleared for every request code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
			break;
		case MENU_NOTIFICATION:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
			break;
		case MENU_ALARM:
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Explains the need, then OK opens the system screen for changing system settings for this
	 * package under request code 50, where onActivityResult continues; Cancel or back clears the
	 * pending action.
	 */
	private void requestSettingsPermission(int type, int trackIndex) {
		pendingType = type;
		pendingIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			// Need to check which button was pressed
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		            case DialogInterface.BUTTON_POSITIVE:
		            	// OK -- ask the user to allow modifying system settings
		                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		                intent.setData(Uri.parse("package:com.mivorio.dev746621.app851884"));
		                startActivityForResult(intent, 50);
		            	break;

		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
		            	// Cancel -- Go on without making a service request.
		        		pendingType = -1;
		        		pendingIndex = -1;
		                break;
	    		}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        		pendingType = -1;
        		pendingIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so
		// the answer there is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;

	}

	/**
	 * Shows metadata for an item, whether fetched or empty. The task and pending item are cleared
	 * at once, while the dialog work is posted to the handler: remove the progress dialog, fill
	 * the texts, reset the scroll, show the info dialog and log whether the uri counted as new.
	 */
	void showTrackInfo(final AudioItem item, 
			final TrackMetadata metadata) {
		// Success. Clear task and pending objects and dismiss progress dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog destroys the progress dialog rather than hiding it, so the next
					// showDialog builds a new one and runs onPrepareDialog, starting a new fetch.
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					// The log detail depends on whether the url differs from lastBad7HtmlUrl. A null
					// url counts as not new.
					if (isNewUrl(item.uri)) {
						Analytics.logCustomEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logCustomEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * "x" with lastBad7HtmlUrl null or "y" is new; "x" equal to it is not; a null url is never
	 * new.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && ! url.equals(lastBad7HtmlUrl);
	}

    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;
    	
    	// Builds each managed dialog once per id; onPrepareDialog fills it every time it is shown.
    	switch (id) {
    	case DIALOG_ID_TRACK_INFO:
  		  trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
  		  dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface d, int which) {
      			  showingTrackInfo = false;
              }
      		})
      		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
        			  showingTrackInfo = false;
                }
      		})
      		.create();
    		break;

    	case DIALOG_ID_GETTING_TRACK_INFO:
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
	        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
    		        if (trackInfoTask != null) {
    		        	trackInfoTask.cancel(true);
    		        	trackInfoTask = null;
    		        	pendingTrackInfoItem = null;
    		        	
            			// Ensure the dialog is promptly closed on cancellation
            	        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
    		        }
				}
	    	});
    		break;
    	
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
      }
        
      return dialog;
    }

    /**
     * Showing the progress dialog is what starts the track info fetch, so each
     * showDialog(DIALOG_ID_GETTING_TRACK_INFO) starts a new task for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == DIALOG_ID_TRACK_INFO) {
        	// Each section below is shown with its heading and divider only when its text is
        	// non-empty, and hidden together with them otherwise; the title always shows, falling
        	// back to track_has_no_title.
        	if (showingTrackInfo) {
        		if (trackInfoView != null) {
	    			TextView text = 
	    					trackInfoView.findViewById(R.id.title_text);
	    			if (text != null) {
	    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    					text.setText(trackInfoTitle);
	    				}
	    				else {
	    					text.setText(getString(R.string.track_has_no_title));
	    				}
	    			}
	    			View artistHeading = 
	    					trackInfoView.findViewById(R.id.artist_heading);
	    			View artistDivider = 
	    					trackInfoView.findViewById(R.id.artist_line);
	    			text = trackInfoView.findViewById(R.id.artist_text);
	    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
	    			}
	    			else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
	    			}
	    			View albumHeading = 
	    					trackInfoView.findViewById(R.id.album_heading);
	    			View albumDivider = 
	    					trackInfoView.findViewById(R.id.album_line);
	    			text = trackInfoView.findViewById(R.id.album_text);
	    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
	    			}
	    			else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (text!= null) {
							text.setVisibility(View.GONE);
						}
	    			}
	    			View yearHeading = 
	    					trackInfoView.findViewById(R.id.year_heading);
	    			View yearDivider = 
	    					trackInfoView.findViewById(R.id.year_line);
	    			text = trackInfoView.findViewById(R.id.year_text);
	    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
	    			}
	    			else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
	    			}
	    			
	    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    			View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
	    			text = trackInfoView.findViewById(R.id.shoutcast_text);
	    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
	    			}
	    			else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
	    			}
	    			
	    			View descriptionHeading = 
	    					trackInfoView.findViewById(R.id.description_heading);
	    			View descriptionDivider = 
	    					trackInfoView.findViewById(R.id.description_line);
	    			text = 
	    					trackInfoView.findViewById(R.id.description_text);
	    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = 
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
	    						// Posted so it runs after the new description is laid out;
	    						// ScrollView clamps scrollTo to its content height, so scrolling
	    						// earlier could stop short of the saved offset.
	    						scrollView.post(new Runnable() { 
		    					            @Override
		    					            public void run() { 
		    					                scrollView.scrollTo(0, trackInfoScrollY);
		    					            } 
		    					        });
							}
						}
	    			}
	    			else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
	    			}
	    		}
	    	}
    	}
    	else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
    		final AudioItem item = pendingTrackInfoItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				// Live streams use StreamInfoTask unless the url equals lastBad7HtmlUrl. In that
    				// case an empty metadata object is shown without fetching.
    				if (isNewUrl(item.uri)) {
			        	pendingTrackInfoItem = item;
						StreamInfoTask.TrackLoadListener listener = new Audio421005TrackLoadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
    				}
    				// No new track info available
    				showTrackInfo(item, TrackMetadata.empty());
    				return;
    			}

            	// For non-stream items the task type depends on where the file lives: assets are
            	// read through an AssetFileDescriptor, anything else by its uri.
            	pendingTrackInfoItem = item;
            	TrackInfoListener onInfoLoaded = new Audio421005TrackInfoListener(this, item);

				if (item.isAsset()) {
					AssetInfoTask infoTask = new AssetInfoTask(onInfoLoaded);
					trackInfoTask = infoTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Folder "music" with uri "a.mp3" gives "music/a.mp3"; a null or empty
						// folder leaves "a.mp3".
						String assetUrl = folder != null && ! "".equals(folder) ? folder + "/" + url : url;
				        infoTask.execute(getAssets().openFd(assetUrl)); 
				        return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
			        	pendingTrackInfoItem = null;
			        	if (handler != null) {
		                    handler.post(new Audio421005ShowTrackInfoRunnable(this, item));
			        	}
			        	return;
					}
				}

				RemoteInfoTask infoTask = new RemoteInfoTask(onInfoLoaded);
				trackInfoTask = infoTask;
				infoTask.execute(item.uri);
				return;
    		}

    		// With no pending item a toast runnable is posted and an error is logged.
    		if (handler != null) {
    			handler.post(new Audio421005ToastRunnable(this));
    		}
    		Analytics.logCustomEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 50 returns from the system settings screen. The result code is not consulted;
		// canWriteSettings is checked again, and if access is now allowed the saved action
		// continues with the storage check, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
	    		if (pendingType != -1 && pendingIndex != -1) {
	    			requestStoragePermission(pendingType, pendingIndex);
	    		}
			}
			else {
	    		pendingType = -1;
	    		pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With no TelephonyManager the device is assumed to have telephony; otherwise any phone type
	 * other than PHONE_TYPE_NONE counts.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index resolves, the
     * track is not a live stream and, for ringtones only, that the device has telephony; each
     * failure has its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) 
    {
		//Check to see if we can write to external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
	        	AudioItem item = null;
	    		if (playlist.isValidIndex(trackIndex)) {
	    			item = playlist.getItem(trackIndex);
	    		}
	    		if (item != null) {
	    			if (item.type.isLiveStream()) {
	    				Toast.makeText(this, 
	    						getString(R.string.unable_to_set_live_stream, 
	    								getTypeLabel(type)), Toast.LENGTH_LONG).show();
	    			}
	    			else {
	    	    		if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
			        		Intent intent = new Intent(this, SetRingtoneService.class);
			        		intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.AUDIO_ITEM", item);
			        		intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        		intent.putExtra("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_TYPE", type);
			        		startService(intent);
	    	    		}
	    	    		else {
	        	    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
	        	    				Toast.LENGTH_LONG).show();
	    	    		}
	    			}
	    		}
	    		else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, 
	        				Toast.LENGTH_LONG).show();
	            }
	    	}
	    	else {
	    		Toast.makeText(this, R.string.error_no_playlist, 
	    				Toast.LENGTH_LONG).show();
	        }
		}
		else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
    				getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
    }
    
	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
	    switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
	    	return getString(R.string.ringtone);
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	return getString(R.string.notification_sound);
	    case RingtoneManager.TYPE_ALARM:
	    	return getString(R.string.alarm_sound);
	    default:
	    	throw new IllegalArgumentException(
	    			"Invalid type: " + type);
	    }
	}
	
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then the uri when the item
	 * has a link: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and
	 * album "B" alone gives "Song (B)". Without a title the text is the uri alone. The result is
	 * always formatted into listening_to, even when the track text is empty.
	 */
	private String buildShareText(AudioItem item) {
			String trackText = "";
			if (item != null) {
				final String title = item.title;
				if (title != null && title.length() > 0) {
				    final String artist = item.artist;
				    final String album = item.album;
				    final String year = item.year;
				    final boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				    final boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				    final boolean hasYear = (year != null && year.length() > 0) ? true : false;
					String desc = title;
				    if (hasArtist || hasAlbum || hasYear) {
				    	desc += " (";
						if (hasArtist) {
							desc += artist;
							if (hasAlbum) {
								desc += ", " + album;
							}
							if (hasYear) {
								desc += ", " + year;
							}
						}
						else if (hasAlbum) {
							desc += album;
							if (hasYear) {
								desc += ", " + year;
							}
						}
						else if (hasYear) {
							desc += year;
						}
				        desc += ")";
				    }
				    
				    if (item.hasLink()) {
				    	if (desc.length() > 0) {
				    		desc += " ";
				    	}
				    	desc += item.uri;
				    }
					
					trackText = desc;
				}
				else {
					final String streamUrl = item.uri;
					if (streamUrl != null && streamUrl.length() > 0) {
						trackText = item.uri;
					}
				}
			}
			
			return getString(R.string.listening_to, trackText);
	}
		
    // Handles the playback control buttons
	@Override
	public void onClick(final View v)
	{
		if (v != null) {
			switch (v.getId())
			{
			case R.id.play:
				// Play hands the service this playlist and starts its current track, or track 0
				// when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
		    		audioService.startPosition = 0;
					Intent intent = 
							new Intent(audioService.getPlayAction(), null, this, 
									audioService.getClass());
					intent.putExtra("com.mivorio.dev746621.app851884.extra.TRACK_INDEX", 
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio421005");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(
							new Intent(audioService.getPauseAction(), null, this, 
									audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, this, 
									audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service plays this playlist the rewind action goes to it; otherwise
				// only the selection in the local playlist moves back and the list is redrawn,
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, 
							this, audioService.getClass()));
				}
				else {
			    	if (playlist != null) {
			    		playlist.previous();
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
			    	}
			    	else {
			    		Toast.makeText(Audio421005.this, R.string.error_no_playlist, 
			    				Toast.LENGTH_LONG).show();
			        }
				}
				break;
			case R.id.next:
				// Mirrors prev: skip goes to the service when it plays this playlist, otherwise
				// next(MANUAL) moves only the local selection.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, 
							this, audioService.getClass()));
				}
				else {
			    	if (playlist != null) {
			    		playlist.next(Playlist.AdvanceReason.MANUAL);
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
			    	}
			    	else {
			    		Toast.makeText(Audio421005.this, R.string.error_no_playlist, 
			    				Toast.LENGTH_LONG).show();
			        }
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
				// new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
                case OFF:
                	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                			getString(R.string.repeating_current_song));
                	break;
                case ONE_TRACK:
                	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                			getString(R.string.repeating_all_songs));
                	break;
                case ALL_TRACKS:
                	applyRepeatMode(Playlist.RepeatMode.OFF, 
                			getString(R.string.repeat_is_off));
                	break;
                default:
                	break;
				}
				break;
			}
		}
	}

	/**
	 * With the menu item present, the spinner layout replaces its icon; otherwise the request is
	 * parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	    	startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Rebuilds the playback bar from the service, re-finding the seek bar each time and doing
	 * nothing if the layout lacks one. With the service on this playlist the bar is enabled,
	 * ranged to the track duration in ms and kept moving by progressUpdater while playing;
	 * otherwise every control resets to the no-track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
            	seekBar.setEnabled(true);
	            if (audioService.hasTrack()) {
	            	seekBar.setMax(audioService.getDuration());
	            	// The title is rewritten from the service only when the cached view was
	            	// dropped, no title is known, or the placeholder is showing, so a title or
	            	// error set by a broadcast is kept.
	            	if (trackTitleView == null || statusText == null || 
	            			statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle(audioService.getNowPlayingText());		
	            	}
	    			int position = audioService.getCurrentPosition();
	    			if (position != -1) {
		            	seekBar.setProgress(position);
		            	setCurrentTime(TimeFormatter.format(position));
	    			}
	    			else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
	                }
					int duration = audioService.getDuration();
					if (duration != -1) {
		            	setTotalTime(TimeFormatter.format(duration));
					}
					else {
		            	setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
	            }
	            else {
	            	seekBar.setProgress(0);
	            }
	            // User drags move the time label at once but seek the service only while it plays
	            // this playlist; programmatic setProgress calls arrive with fromUser false and are
	            // ignored.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
					        if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
					        }

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
	            updatePlayButtons(audioService.isPlaying());
            }
            else {
            	seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinker();

				// Update the highlighting in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
            }
        }
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxAgeInMillis as MAX_AGE_MILLISECS;
	 * the outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(final long maxAgeInMillis)
	{
		Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.action.LOAD", null, 
				this, Audio421005_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio421005_playlist.json");
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}
	
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.action.SAVE", null, 
				this, Audio421005_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME", "Audio421005_playlist.json");
		// The playlist is placed in the manager's static slot before the SAVE intent is sent, so
		// it is there when the manager handles the request.
		Audio421005_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Pause shows only when playing and the service holds this playlist; whenever both views exist
	 * exactly one of play and pause is visible.
	 */
	private void updatePlayButtons(final boolean isPlaying) {
    	final boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
        	playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
            	playButton.setVisibility(View.GONE);
            }
            else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
        	pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else {
	            pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and other modes
	 * restore the shuffle icon in the dimmed colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	    ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
        	switch (shuffleMode) {
        	case SEQUENTIAL:
    			indicatorShuffle.setImageDrawable(
    					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case SHUFFLE:
            	indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		break;
    		default:
    			indicatorShuffle.setImageDrawable(
    					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
        	}
        }
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS shows the plain repeat icon in the
	 * active colour; OFF and other modes show it dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	    ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
        	switch (repeatMode) {
            case OFF:
				indicatorRepeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            	break;
            case ONE_TRACK:
				indicatorRepeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            	break;
            case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	indicatorRepeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            	break;
    		default:
				indicatorRepeat.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    			break;
        	}
        }
	}
	
	private void showMessage(final String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * Both time setters cache their label on first use and ignore the call when the layout has
	 * none.
	 */
	private void setTotalTime(String timeString) {
    	if (timeTotal == null) {
    		timeTotal = findViewById(R.id.time_total);
    	}
    	if (timeTotal != null) {
        	timeTotal.setText(timeString);
    	}
	}
	
	private void setCurrentTime(String timeString) {
    	if (timeCurrent == null) {
    		timeCurrent = findViewById(R.id.time_current);
    	}
    	if (timeCurrent != null) {
    		timeCurrent.setText(timeString);
    	}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState and the title
	 * checks still see the latest text.
	 */
	private void setTrackTitle(String statusString) {
		this.statusText = statusString;
	    if (trackTitleView == null) {
	    	trackTitleView = findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	    	trackTitleView.setText(statusString);
	    }
	}
	
	/**
	 * Forces the label visible after stopping, so a stop during the hidden phase does not leave
	 * the time hidden; nothing happens while timeCurrent is still null.
	 */
	private void stopBlinker() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it; CacheSyncTask relies on it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && 
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * With metadata that is neither null nor the TrackMetadata.empty() object (compared by
	 * reference), the title gets the stream's song title after a blank line, and a listener block
	 * is built: online or offline by streamStatus being non-zero, then current and unique, peak
	 * and max listeners and bitrate, one per line. Artist, album and year are always emptied, so
	 * those dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
            String status = getString(metadata.streamStatus != 0 ? 
            		R.string.metadata_status_online : 
            			R.string.metadata_status_offline);
            trackInfoShoutcast = 
            		status + newline + 
            		getString(R.string.metadata_current_listeners, 
            		metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Zeroes the bar and time label on Stopped, finding the bar again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hands the newly loaded playlist to the playback service, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.beginSync();
				// When the service's list no longer matches the activity's current one, a
				// different playlist entirely is left alone; for the same playlist the track to
				// keep is worked out below.
				if (! serviceList.matches(playlist)) {
					if (! serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if its item is still the one playing;
					// otherwise the playing item is looked up in the new list by indexOf, then by
					// uri. Example: index 3 now holds another track and the playing one sits at 5,
					// so 5 becomes current; -1 leaves the new list's index unchanged.
					int track = serviceList.getCurrentIndex();
					if (track == -1 || 
							! AudioItem.sameTrack(serviceList.getItem(track), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = newPlaylist.indexOf(item);
							if (track == -1) {
								track = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							track = -1;
						}
					}
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The new list takes the service's player state before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static boolean isPlaybackUiRefreshNeeded() {
		return true;
	}

	private static boolean reportMissingSeekBar() {
		return false;
	}

	private static boolean isNowPlayingTextSupported() {
		return true;
	}

	private static boolean syncCacheState() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Registered in onStart for the two SetRingtoneService results; neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev746621.app851884.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
		    }
		    else if ("com.mivorio.dev746621.app851884.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
		    }
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
        	Playlist.RepeatMode repeatMode;
        	Playlist.ShuffleMode shuffleMode;
        	Playlist loadedPlaylist = null;

			/*** PLAYLIST_LOADED ***/
			if ("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceHasOriginalPlaylist is computed before playlist is replaced, so it compares against the
				// previous playlist. It is true when the service has no playlist or was playing
				// the old one, and only then is the new list pushed to the service again below.
				boolean serviceHasOriginalPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						 audioService.getPlaylist().isSamePlaylist(playlist)); 
		    	repeatMode = getRepeatMode();
		    	shuffleMode = getShuffleMode();
		
		    	// The manager publishes its result through the static current-playlist slot; the
		    	// intent itself carries no playlist.
		    	loadedPlaylist = Audio421005_PlaylistManager.getCurrentPlaylist();
		    	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		// The stored modes override whatever the loaded list carried, so the user's
	        		// last choice survives a reload.
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncServicePlaylist(playlist);
	        		
	        		refreshAdapter();
		            updateModeIndicators();
		            
		            // The freshly loaded list is written back to the file straight away.
		            savePlaylistFile();
		            if (serviceHasOriginalPlaylist) {
	        			audioService.setPlaylist(playlist);
	    	    		audioService.startPosition = 0;
	        		}
		            isPlaybackUiRefreshNeeded();
		            updatePlaybackUi();
		            reportMissingSeekBar();
		        	if (audioService != null && isPlayingThisPlaylist() && 
		        			audioService.getState() == AudioService.PlayerState.Paused) {
		        		startBlinker();
		        	}
		        	syncCacheState();
		    	}
		    }
		    
		    /*** PLAYLIST_NOT_LOADED ***/
		    else if ("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // A failed load falls back to expanding the playlist from the resources, which
		        // also shows the spinner.
		        expandPlaylist();
		    }
		    
		    /*** PLAYLIST_EXPANDED ***/
		    else if ("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED but without the immediate save, since
				// EXPAND was asked to save afterwards; the spinner is hidden even when no playlist
				// arrived.
				boolean serviceHasOriginalPlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						 audioService.getPlaylist().isSamePlaylist(playlist)); 
		    	repeatMode = getRepeatMode();
		    	shuffleMode = getShuffleMode();
		
	    		loadedPlaylist = Audio421005_PlaylistManager.getCurrentPlaylist();
	        	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		syncServicePlaylist(playlist);
	
	        		refreshAdapter();
		            updateModeIndicators();

		            if (serviceHasOriginalPlaylist) {
	        			audioService.setPlaylist(playlist);
	    	    		audioService.startPosition = 0;
	        		}
		            syncCacheState();
	        	}
	        	hideRefreshAction();
		    }
		    
		    /*** PLAYLIST_SAVED ***/
		    else if ("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    	// Nothing to do
		    }
		    
	        /*** ERROR ***/
		    else if ("com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	// The status name is parsed with valueOf, which throws for an unknown name; only
		    	// ERROR_EXPANDING hides the spinner, while save and load errors change nothing.
		    	String status = intent.getStringExtra("com.mivorio.dev746621.app851884.PlaylistManager.extra.STATUS");
		    	if (status != null) {
			    	PlaylistStatus ps = PlaylistStatus.valueOf(status);
			    	switch (ps) {
			    		case ERROR_SAVING:
			    			return;
			    		case ERROR_LOADING:
			    			return;
			    		case ERROR_EXPANDING:
			        		hideRefreshAction();
			    			break;
			    		default:
			    			break;
			    	}
		    	}
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			syncCacheState();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				// The service is playing a different playlist, so take no action.
				return;
			}
			
			/*** STATE_CHANGED ***/
			if ("com.mivorio.dev746621.app851884.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.STATE");
				intent.getIntExtra("com.mivorio.dev746621.app851884.extra.PLAYER_TYPE", 0);
				// The state is parsed with PlayerState.valueOf, so a missing or unknown STATE
				// extra throws here.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing already shows the pause button and a zeroed time, before playback
					// has begun.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
			            stopBlinker();
	    	        	if (seekBar != null) {
	    	        		seekBar.setProgress(0);
	    	        	}
		            	setCurrentTime("0:00");
						break;
					// A stopped track blanks a real title but keeps the no-track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
			            stopBlinker();
			            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
			            	setTrackTitle("");
			            }
						break;
					// Playing rebuilds the whole bar, which also restarts the progress ticker.
					case Playing:
						isPlaybackUiRefreshNeeded();
						updatePlaybackUi();
						updatePlayButtons(true);
			            stopBlinker();
						break;
					// Paused starts the blinking time label; the next Preparing, Playing or
					// Stopped stops it.
					case Paused:
						updatePlayButtons(false);
						startBlinker();
			        	break;
					default:
						break;
				}

				// Update the highlighting in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
		    }
		    
			/*** POSITION_CHANGED ***/
		    else if ("com.mivorio.dev746621.app851884.broadcast.POSITION_CHANGED".equals(action)) {
		    	if (seekBar != null) {
		        	// The position is in ms and defaults to 0 when absent.
		        	int seekMs = intent.getIntExtra("com.mivorio.dev746621.app851884.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekMs);
		        	setCurrentTime(TimeFormatter.format(seekMs));
		    	}
		    	else {
		    		reportMissingSeekBar();
		    	}
		    }
		    
			/*** NOW_PLAYING_TEXT_CHANGED ***/
		    else if ("com.mivorio.dev746621.app851884.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	isNowPlayingTextSupported();
		    	String title = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.NOW_PLAYING_TEXT");
		    	// Empty text becomes the placeholder; a new text arriving while stopped blanks a
		    	// real title instead, matching the Stopped handling.
		    	if (title == null || title.length() == 0) {
		    		title = getString(R.string.no_track);
		    	}
		    	else if (audioService != null && 
		    			(audioService.getState() == AudioService.PlayerState.Stopped) && 
		    			statusText != null && 
		    			! statusText.equals(getString(R.string.no_track))) {
		    		title = "";
		    	}
				setTrackTitle(title);
		    }
			
			/*** TRACK_CHANGED ***/
			else if ("com.mivorio.dev746621.app851884.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
		    }
		    
	        /*** ERROR ***/
		    else if ("com.mivorio.dev746621.app851884.broadcast.ERROR".equals(action)) {
		    	// The error text takes the title slot until the next title update.
		    	String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app851884.extra.ERROR_MESSAGE");
		    	if (errorMessage != null) {
		    		setTrackTitle(errorMessage);
		    	}
		    }
		}
	}

	 /**
	  * Reconciles cache entries for the playlist on a worker thread, reading the activity's fields
	  * through activity; the returned flag says whether anything changed, and onPostExecute then
	  * redraws the list on the main thread unless cancelled.
	  */
	 private final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		 Audio421005 activity;

			/** 
		     * Executes on a background thread. 
		     */
			@Override
			protected Object doInBackground(Object... params) 
			{
				Playlist plist = activity.playlist;
				boolean changed = false;
				if (plist != null && activity.audioCacheService != null) {
					// Both network flags are read once per pass so every item sees the same
					// answer.
					final boolean cacheEnabled = NetworkState.isCacheEnabled();
					final boolean downloadsAllowed = NetworkState.canDownload();

					if (activity.audioService != null) {
						boolean isSamePlaylist = 
								activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						// For another playlist currentItem is AudioItem.empty(), and the
						// isSamePlaylist checks below skip status updates in that case.
						AudioItem currentItem = isSamePlaylist ? 
								activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = activity.playlist.size();
						changed = false;
						// The loop checks isCancelled on every item, so onStop's cancel(true) ends
						// a pass between items.
						for (int i = 0; i < count && ! isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String url = item.uri;
				    			final boolean isCurrentItem = item.isSameTrack(currentItem);
								if (activity.audioCacheService.isTracked(url)) {
			    		            final CacheItem cacheItem = 
			    		            		activity.audioCacheService.getCacheItem(url);
			    		            // A retained entry stays retained only while the cache is enabled and with
			    		            // its cached file on disk. Otherwise retention is dropped.
			    		            if (cacheItem.retained) {
			    		            	if (! (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
			    		            		activity.audioCacheService.setRetained(url, false);
			    		            		changed = true;
			    		            	}
			    		            }
			    		            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    		            if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
				    		                activity.audioCacheService.setRetained(url, true);
				    		            }
			    		            	else {
				    		                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
			    		            	}
				    		            changed = true;
			    		            }

			    		            // If download is turned on, start any downloads currently queued
			    		            final CacheItem.CacheState state = cacheItem.state;
			    		            if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
			    		            	if (item.isDownloadable() && ! item.type.isLiveStream()) {
			    		                	activity.audioCacheService.download(item.uri);
			    		            	}
			    		            }
			    		            else if ((state == CacheItem.CacheState.PLAYING || 
			    		            		state == CacheItem.CacheState.STREAMING) && 
			    		            		(! isSamePlaylist || ! isCurrentItem)) {
			    		            	// An entry still marked PLAYING or STREAMING that is not
			    		            	// the service's current track on this playlist is set to
			    		            	// STOPPED.
			    		            	activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
			    		            	changed = true;
			    		            }
								}
								
			    	            // The current track's entry mirrors the service: STREAMING or
			    	            // PLAYING while playing, PAUSED when paused; in any other service
			    	            // state the entry is left as it is.
			    	            if (isSamePlaylist && isCurrentItem) {
			    	            	if (activity.audioService.isPlaying()) {
			    		            	if (activity.audioService.isStreaming()) {
			    	        				activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING); 
			    		            	}
			    			            else {
			    	        				activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING); 
			    			            }
			    	        		}
			    	        		else {
			    	        			if (! activity.audioService.isPaused()) {
			    	        				continue;
			    	        			}
			    	        			activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED); 
			    	        		}
			    	            	changed = true;
			    	            }
							}
						}
					}
					else {
						// Without a service only retention is reconciled: usable retained files
						// are skipped, other retained entries lose retention, and downloaded
						// entries become retained or fall back to NONE.
						final int count = activity.playlist.size();
						changed = false;
						for (int i = 0; i < count && ! isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String url = item.uri;
								if (activity.audioCacheService.isTracked(url)) {
			    		            final CacheItem cacheItem = 
			    		            		activity.audioCacheService.getCacheItem(url);
			    		            if (cacheItem.retained) {
			    		            	if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
			    		            		continue;
			    		            	}
			    		            	activity.audioCacheService.setRetained(url, false);
			    		            }
			    		            else {
			    		            	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
			    		            		continue;
			    		            	}
				    		            if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
				    		                activity.audioCacheService.setRetained(url, true);
				    		            }
			    		            	else {
				    		                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
			    		            	}
			    		            }
			    		            changed = true;
								}
							}
						}
					}
				}
				
				return new Boolean(changed);
			}
			
			@Override
			protected void onCancelled() {
			}

			@Override
			protected final void onPostExecute(final Object done) {
				Boolean result = (Boolean) done;
				if (! isCancelled() && result && activity.recyclerView != null) {
					// Update the highlighting in the list
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				}
			}
	}
}
