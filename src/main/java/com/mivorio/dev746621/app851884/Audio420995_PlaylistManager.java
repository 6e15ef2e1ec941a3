/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a PlaylistStatus in SharedPreferences,
 * so other components can poll it through the static status helpers. A static current playlist
 * links the steps: LOAD sets it when the stored copy is young enough, EXPAND builds a new playlist
 * from it plus four string-array resources and replaces it, and SAVE writes it out. CANCEL is
 * acted on in onStartCommand on the main thread, so it reaches work that is already running;
 * onHandleIntent checks the cancel flags after each step returns.
 */
package com.mivorio.dev746621.app851884;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio420995_PlaylistManager extends IntentService {
	/**
	 * Receivers get this prefix through getActionPrefix() to match the broadcast action names
	 * built from it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev746621.app851884.Audio420995.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev746621.app851884.Audio420995.PlaylistManager"; 
	private static final String PREFERENCES_STATUS = "STATUS";
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME                 = "com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev746621.app851884.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev746621.app851884.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev746621.app851884.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev746621.app851884.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev746621.app851884.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev746621.app851884.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev746621.app851884.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                   = "com.mivorio.dev746621.app851884.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR"; 
	
	/**
	 * Used as the max age by createLoadIntent; loadPlaylist skips the age check when the max age
	 * is 0 or less, so any stored playlist is accepted.
	 */
	private static final long KEEP_CURRENT = 0;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; it is the max age
	 * when a LOAD intent carries no max-age extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS  = 24 * 60 * 60 * 1000;   //  1440 minutes

	private LocalBroadcastManager broadcaster;   // Broadcast Manager
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy and broadcastError
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Assigned on the worker thread during EXPAND and read on the main thread by onStartCommand
	 * and onDestroy to cancel a running expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by each load and each save, so cancelling always targets the most recent store
	 * operation.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	private volatile boolean cancelled;

	public Audio420995_PlaylistManager() {
		super("Audio420995_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		
		// A store operation is not interrupted while the status is SAVING, so a save in progress
		// is left to finish; a load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;   // cancel load/save
		}
		
		if (expander != null && ( expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs before the intent is queued; in
			// onHandleIntent it would wait behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;   // cancel load/save
				}
				if (expander != null) {
					expander.cancel();   // cancel expand
				}
				// Stopping the service also leads to onDestroy, which repeats the cancellation for
				// anything still running.
				super.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than one day counts as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading, because cancellation only stops the store; it does
					// not throw.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Overrides whatever status loadPlaylist set, so receivers see a
						// cancellation rather than a load result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver calling getCurrentPlaylist
							// already sees the loaded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here comes from loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. If the store reported failure without throwing, it is
						// still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);   //  no playlist id, invalid filename
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// swap the playlist partway through the expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String currentPlaylistId = playlist.id;
	
					// Callers must supply all four array resource ids; getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, save becomes true, and
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
	
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field rather than a local, so CANCEL or onDestroy can
							// call cancel() on it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) { 
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.description = playlist.description;
								expander.info = playlist.info;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
						
					// Tested before the result, so a cancellation wins even when expand still
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);   // notify AudioService of playlist
	
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
	
						// save expanded playlist (only, if playlist was not cancelled)
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {   // playlist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);   // no filename, no playlist id
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; if that is null, or the filename is
				// null or empty, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {   // already handled by onStartCommand()
				
			}
		}
	}

	/**
	 * Returns the stored playlist only when the store finished without cancellation or failure and
	 * the age check passes; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before load(), so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// A cancelled or failed store leaves the status unchanged; the caller
				// distinguishes these cases through the store and status.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// do nothing (playlist must be null)
		
				} else  {
					long ageMillisecs = now - playlistStore.timestamp;
					
					// Example: max age 86,400,000 and a timestamp 90,000,000 ms ago give an age
					// above the max, so the status becomes STALE and null is returned. A timestamp
					// in the future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {   // playlist age ok
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);   // notify AudioService of playlist
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Success broadcasts
	 * PLAYLIST_SAVED and returns early; bad input or an IOException falls through to the
	 * ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null) && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// This replaces the store, so a later CANCEL or onDestroy() acts on this save rather
			// than on an earlier load.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try { 
					playlistStore.save(this, filename);

					// successfully saved
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// Skips the error tail below, which every other path reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();   // fall through to error
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);  // no playlist id
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preference serves other components through
		// getStatus.
		this.status = status;
		// commit() writes synchronously, so a getStatus() call right after sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCES_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads the status from SharedPreferences, so a caller needs only a context, not a reference
	 * to the service. It returns UNKNOWN before any status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; setStatus only writes status.name().
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;	
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio420995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// KEEP_CURRENT turns off the age check, so loads started through this intent accept a
		// stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, KEEP_CURRENT);

		return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {   // put in filename and or playlist id if they are available ..
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers set the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
		
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
