/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers start it with a LOAD, EXPAND or SAVE
 * intent. The worker reads the extras, drives a Playlist.PlaylistStore or
 * Playlist.PlaylistExpander, records a PlaylistStatus, and then broadcasts either success or
 * BROADCAST_ERROR. The status is kept both in a field and in a private SharedPreferences entry,
 * which the static isLoading, isExpanding, isSaving and getStatus methods read from any context. A
 * static currentPlaylist, replaced after each successful load or expansion, is the input for
 * EXPAND and SAVE, so a load or setCurrentPlaylist call has to come first.
 */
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
 * Operations relating to a Playlist should be run on this service so they don't interfere with the user interacting with the app.
 */
public class Audio421005_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names only; extra keys are built on the separate
	 * EXTRA_PREFIX, so they do not share it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev746621.app851884.Audio421005.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev746621.app851884.PlaylistManager.";
	/**
	 * Name of the private preferences file holding the single "STATUS" entry that setStatus writes
	 * and getStatus reads.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev746621.app851884.Audio421005.PlaylistManager";

	private static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them; each one carries CATEGORY_DEFAULT.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME                    = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra on NOT_LOADED and ERROR broadcasts holding the PlaylistStatus name at the time the
	 * broadcast was sent.
	 */
	private static final String EXTRA_STATUS                      = EXTRA_PREFIX + "extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory mirror of the persisted status; onDestroy and the broadcast methods read this
	 * field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, and
	 * broadcastLoaded and broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Reads the persisted status, so it answers from any component even when the service is not
	 * running; EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also reports true here, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN until something has been stored; setStatus stores status.name(), so valueOf
	 * maps that back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Sets the Playlist currently in use, so it is available for expansions.
	 * @param playlist Playlist currently in use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * See setCurrentPlaylist.
	 * @return Playlist currently in use.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio421005_PlaylistManager() {
		super("Audio421005_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store is left alone while the status is SAVING, so a save in progress is not marked
	 * CANCELLED; a loading store and a running or started expander are cancelled.
	 */
	@Override
	public void onDestroy() {
		//Cancel stuff
		if (status != PlaylistStatus.SAVING) { //Don't cancel SAVING
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving())
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isStarted())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent incomingIntent, int flags, int startId) {
		if (incomingIntent != null) {
			// This runs on the main thread before the intent is queued, so CANCEL takes effect
			// while onHandleIntent is still busy with an earlier job; the intent still goes to
			// super and later reaches the empty CANCEL branch.
			if (ACTION_CANCEL.equals(incomingIntent.getAction())) {

				//Set a flag that can be checked: if a running process hasn't looked for this, and prematurely ends with an error...
				// we can now detect that it has actually been cancelled
				cancelled = true;

				//Abort specific stuff
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				//Stop service
				stopSelf();
			}
		}

		return super.onStartCommand(incomingIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent incomingIntent) {
		if (incomingIntent != null) {
			final String action = incomingIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				//Load from file
				setStatus(PlaylistStatus.LOADING);
				String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than one day count as stale; createLoadIntent
				// always sends 0, which turns the check off.
				long maxAgeMillis = incomingIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); //default: one day
				// An absent or empty filename fails at once with ERROR_LOADING, before any store
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns because loadPlaylist returns null on cancellation
				// without saying why; a cancel overrides any result with CANCELLED_LOADING.
				if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed store
					// that left the status at LOADING; the NOT_LOADED broadcast carries whichever
					// status was set.
					if (playlist != null)
						broadcastLoaded(playlist, filename);
					else
						broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//Expand the current playlist from its resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				String playlistId;
				int filesResId = 0,
						titlesResId = 0,
						descriptionsResId = 0,
						trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = "";
				if (playlist != null) {
					playlistId = playlist.id;
					Resources resources = null;
					filesResId = incomingIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = incomingIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = incomingIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = incomingIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not excluded here; with the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && incomingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null)
							resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// Each of the four ids must name a string array in this app's
								// resources; the default 0 does not, and getStringArray then
								// throws Resources.NotFoundException, which nothing in this method
								// catches.
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// The new expander takes the source playlist's creator, image,
								// description and info before expanding; ownerClassName is copied
								// onto the built playlist afterwards.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.description = playlist.description;
								expander.info = playlist.info;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								if (expandedPlaylist != null)
									expandedPlaylist.ownerClassName = playlist.ownerClassName;
							}
						}
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A cancel during expansion wins even if a playlist was built, so no EXPANDED
				// broadcast and no save follow.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					//Expansion has definitely finished - does expandedPlaylist actually contain expanded content?
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// broadcastExpanded makes expandedPlaylist the current playlist before the
						// optional save runs.
						broadcastExpanded(expandedPlaylist, filename);

						//Should expanded playlist be saved immediately?
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = incomingIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Create an Intent with an Action of LOAD and with required data.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio421005_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the age check
		return intent;
	}

	/**
	 * Load saved Playlist.
	 * The Playlist has to be loaded from file and values mapped onto members.
	 * @param filename Name of source file.
	 * @param maxAge Age exceeding which the loaded data is treated as stale; 0 or less disables the check.
	 * @return Loaded Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Replaces any earlier store so that onStartCommand and onDestroy cancel this load.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading the file does not add to the
				// file's age.
				long storeStartMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed store leaves the status at LOADING and returns null;
				// onHandleIntent tells the two apart through its cancel checks.
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						long lastModified = playlistStore.timestamp;
						// Example: a file modified two hours before the load started gives 7200000
						// ms. That is within the one-day default, so the playlist is FRESH. A

						// lastModified later than the start gives a negative age and STALE, unless
						// maxAge is 0 or less.
						long fileAgeMillis = storeStartMillis - lastModified;
						if (maxAge <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAge)) {
							// FRESH is the only path that builds a Playlist and notifies
							// AudioService; STALE returns null.
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							//Was successfully loaded, but older than max age
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one for a missing file to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Save Playlist data to the filename provided.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Any path that does not reach the successful return falls through to ERROR_SAVING and an
		// error broadcast with the filename.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it, though onDestroy leaves it alone while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlistToSave);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistToSave, filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then writes the name with commit, which writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the not-loaded and error broadcasts, this one carries no status extra, only the
	 * filename.
	 */
	private void broadcastSaved(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and id are added only when non-null, so receivers must handle either one being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also sets currentPlaylist, so a later EXPAND or SAVE works on the loaded playlist; a null
	 * playlist sends nothing.
	 */
	protected void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Carries only the playlist id, not the filename, and sets currentPlaylist to the expanded
	 * playlist.
	 */
	private void broadcastExpanded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Gives other classes the prefix shared by the action and broadcast names, which the extras do
	 * not use.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
