package com.mivorio.dev746621.app851884;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;


import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio421003_PlaylistManager extends IntentService {
	/**
	 * The trailing dot is part of the prefix. The status preferences file uses this string with
	 * that dot removed.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev746621.app851884.Audio421003.PlaylistManager."; }

	public Audio421003_PlaylistManager() {
		super("Audio421003_PlaylistManager");
	}
	
	// ==========================================================================
	// *** Masterlist Definition ***
	// ==========================================================================

	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the current playlist outlives each service instance. Load and expand results
	 * replace it.
	 */
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// ==========================================================================
	// *** Broadcast sending ***
	// ==========================================================================

	private LocalBroadcastManager broadcaster;

	// ==========================================================================
	// *** Playlist status ***
	// ==========================================================================

	/**
	 * Async processing status of the PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ==========================================================================
	// *** Playlist Load / Save / Expand ***
	// ==========================================================================

	private volatile Playlist.PlaylistStore playlistStore;		// For loading and saving
	private volatile Playlist.PlaylistExpander playlistExpander;	// For expanding the masterlist
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so once set, every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;							// Cancellation flag

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this local manager, so they reach only receivers in this app's
		// process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. Other loads and saves are cancelled, as is a running
	 * or waiting expansion.
	 */
	@Override
	public void onDestroy() {
		// Cancel any operations still in progress
		if (status != PlaylistStatus.SAVING) {
			// Cancel any in-progress load or save
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time. It would only see the cancel after the current load or expansion
			// ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called after OnStartCommand and is passed the intent from that subsequent call. The
	 * intent itself is placed on a worker queue and executed in a worker thread. When the intent
	 * has processed, the Service will stop itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns off the staleness check, as createLoadIntent does.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// Default is 24 hours in millisecs

				if (filename == null || "".equals(filename)) {
					// Load error: no filename given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error notification
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, since any of the three flags may have been
					// set from the main thread meanwhile.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// Handle the result of the load
						handleLoadResult(filename, result);
					} else {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast cancellation as error notification
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist masterlist = currentPlaylist;
				if (masterlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for error broadcasts after the expansion.
				String masterId = masterlist.id;
				// Get the items to be expanded
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still enables it, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist result = null;

				// Expand the masterlist...
				if (cancelled) {
					// Cancelled while loading
					result = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast cancellation as error notification
					broadcastError(null, masterlist.id);
					return;
				} else if (masterlist != null) {
					// Okay. Do the expansion.
					// Setup the playlist expander
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(masterlist.id, masterlist.title);
						if (playlistExpander != null) {
							// Convert the resIds for the string-arrays into actual arrays
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// Perform the expansion
							playlistExpander.creator = masterlist.creator;
							playlistExpander.image = masterlist.image;
							playlistExpander.description = masterlist.description;
							playlistExpander.info = masterlist.info;
							result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a cancel wins even if the expander returned a
				// playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// User cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast cancellation as error notification
					broadcastError(null, masterId);
				} else if (result != null ) {
					// Status is set before the broadcast, so receivers calling getStatus see
					// EXPANDED. AudioService gets the unexpanded masterlist, while
					// handleExpandResult makes the expanded result current.
					setStatus(PlaylistStatus.EXPANDED);
					// Share the masterlist with the AudioService
					AudioService.onPlaylistExpanded(masterlist);
					// Handle the result of the expansion
					handleExpandResult(masterlist, result);
					// Save the expanded masterlist if requested
					if (saveAfterExpanding) {
						// Status then moves to SAVING and then to SAVED or ERROR_SAVING, with its
						// own broadcast.
						savePlaylist(result, filename);
					}
				} else {
					// Expand error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error notification
					broadcastError(null, masterId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expansion made current. A null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

    // ==========================================================================
	// Broadcast Actions
	// ==========================================================================

	public static String ACTION_PREFIX			 				= getActionPrefix();
	/**
	 * ACTION_PREFIX is set before these only because it is declared above them, since static
	 * fields initialise in text order.
	 */
	public static final String ACTION_BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_ERROR			= ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED	= ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED	= ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED	= ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // ==========================================================================
	// Received Actions
	// ==========================================================================

	public static final String ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE	= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";

    // ==========================================================================
	// Extra Data
	// ==========================================================================

	public static final String EXTRA_STATUS				= "com.mivorio.dev746621.app851884.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME			= "com.mivorio.dev746621.app851884.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID		= "com.mivorio.dev746621.app851884.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev746621.app851884.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID		= "com.mivorio.dev746621.app851884.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID		= "com.mivorio.dev746621.app851884.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev746621.app851884.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev746621.app851884.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev746621.app851884.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// ==========================================================================
	// *** Load, Save and Expand implementations ***
	// ==========================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel or failure the result stays null and the status stays as set before
				// the load.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Cancelled or failed; nothing loaded
				} else {
					long age = now - playlistStore.timestamp;
					// A negative age, with a timestamp in the future, is also stale. Example:
					// maxAge 86,400,000 ms and a file saved 90,000,000 ms ago gives STALE with a
					// null result, which handleLoadResult reports as PLAYLIST_NOT_LOADED.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Loaded stale playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						// Loaded fresh playlist
						result = playlistStore.getPlaylist(this);
						// Only a fresh load is marked FRESH and shared with AudioService.
						setStatus(PlaylistStatus.FRESH);
						// Share the loaded playlist with the AudioService
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (java.io.FileNotFoundException e) {
				// The file was not found. Ignore.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Sends exactly one broadcast: PLAYLIST_SAVED on success, or ERROR for a null playlist, a null
	 * or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Write the playlist to the given file.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the store lets a cancel from onStartCommand reach this save. onDestroy
			// leaves it alone while status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast saved notification
					final Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// On to the next thing...
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Save error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast error notification
		broadcastError(filename, null);
	}

	/**
	 * Saves the status of the PlaylistManager to the PlaylistManager.SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts. The preference lets getStatus report it to
		// callers without a service instance. commit() writes synchronously, so the value is
		// stored before the next step runs.
		this.status = status;
		// The file name is ACTION_PREFIX without its trailing dot, and getStatus must use the same
		// name.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Get the reported status
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so stored names must stay valid constants.
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving because an expansion replaces the
	 * current playlist and may end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//  ==========================================================================
	//  Intent creators

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio421003_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0L for "force load even if stale data"
		return load;
	}

	/**
	 * Handle the result of the preceding expansion
	 */
	private void handleExpandResult(Playlist masterlist, Playlist result) {
		if (result != null) {
			// Broadcast success notification
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded result becomes current before listeners hear about it.
			currentPlaylist = result;
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcaster.sendBroadcast(intent);
		} else {
			// Expand error
			// Broadcast error notification
			broadcastError(null, masterlist.id);
		}
	}

	/**
	 * A null result is reported as PLAYLIST_NOT_LOADED with the status loadPlaylist left, such as
	 * STALE, NOT_FOUND or ERROR_LOADING, not as ERROR.
	 */
	private void handleLoadResult(String filename, Playlist result) {
		if (result != null) {
			// Broadcast success notification
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcaster.sendBroadcast(intent);
		} else {
			// Broadcast error notification
			final Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Report the status
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * EXTRA_STATUS is always sent, while filename and playlist id are sent only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error notification
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Report the status
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
