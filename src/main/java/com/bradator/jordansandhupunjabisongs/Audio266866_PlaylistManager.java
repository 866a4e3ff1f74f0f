/*
 * Loads, expands and saves a playlist on the IntentService worker thread, announcing each outcome
 * with local broadcasts and storing a status name in private shared preferences that the static
 * is/read helpers query. onHandleIntent picks a branch from the action suffix after
 * getActionPrefix(): LOAD reads a file through Playlist.PlaylistLoader, EXPAND rebuilds the
 * current playlist with tracks from string-array resources through Playlist.PlaylistExpander, and
 * SAVE writes the current playlist. A successful load or expand replaces the static current
 * playlist, which setCurrentPlaylist and getCurrentPlaylist also reach. A CANCEL intent is handled
 * in onStartCommand on the main thread, so it can flag the loader or expander a running request is
 * using and then stop the service.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266866_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onDestroy and cancel read these on the main thread while onHandleIntent
	 * writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives the service between requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * True while an instance of this service exists, from onCreate to onDestroy.
	 */
	private static volatile boolean started;
	
	/**
	 * Set in onCreate; every broadcast path relies on it, so it must not be used earlier.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * NOTE: This service isn't bound to any activity but notifies them of events through local broadcasts.
	 */

	
	public Audio266866_PlaylistManager() {
		super("Audio266866_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio266866_PlaylistManager.class);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent; 
	}
	
	/**
	 * Returns null on cancellation, error, staleness or exception; a cancel without error leaves
	 * the status at LOADING, and onHandleIntent then changes it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the load rather than
				// its end.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// cancelled, or failed without throwing:
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// check when last modified & if over our max, abort:
				final long age = now - loader.lastModified;
				// A negative age (modified in the future) also counts as stale; with a one-day
				// limit of 86,400,000 ms, a file modified two days ago has age 172,800,000 and is
				// rejected.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// too stale:
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager", Context.MODE_PRIVATE);
		// The status persists in preferences, so callers see the last committed value even when no
		// service instance exists.
		if ((settings != null) && settings.contains("STATUS")) status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		Audio266866_PlaylistManager.currentPlaylist = pl;
	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING plus an
	 * ERROR broadcast; only success gives SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;
		if ((pl != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				// do save:
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast that it was saved:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		if (!saved) {
			// signal as error saving:
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcast an error:
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows it is
	 * sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the failure status first for
	 * receivers to learn the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaved(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.SAVED;
	}

	static boolean isStarted(ContextWrapper ctx) {
		// Reads the static flag only; ctx is not used.
		return started;
	}

	/**
	 * SAVING is not counted as busy here, only LOADING and EXPANDING.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING) || 
		(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		started = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loader:
		if (status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isLoading() || loader.isSaving())) {
			// A running load, or a save while the status is not SAVING, is marked cancelled; a
			// save in SAVING status is left to finish.
			loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		started = false;
		super.onDestroy();
	}

	/**
	 * Called on the main thread; the flags set here are checked by onHandleIntent once the current
	 * load or expand returns.
	 */
	private void cancel() {
		// This flag is never reset, so later requests handled by the same instance also report
		// cancellation.
		cancelled = true;
		if (loader != null)
			loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			expander.cancel();
		this.stopSelf();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// load playlist file from given filename...
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME");
			// Default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms when the intent has no such
			// extra.
			long maxAgeMillis = intent.getLongExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);	// max 1 day
			// reject if no valid file name given:
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a load that completed is still reported as cancelled if a
			// cancel arrived meanwhile.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
			) {
				// error; broadcast that we were cancelled:
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// loaded playlist is available:
					// broadcast that the playlist has been loaded:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only when a load succeeds.
					Audio266866_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// broadcast that the playlist wasn't loaded:
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// expand current playlist from given set of parameters...
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = this.getCurrentPlaylist();
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String plid = pl.id;
			// All four IDs must name string-array resources, since each is passed to
			// getStringArray below.
			final int filesResId = intent.getIntExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME");
			// The save is tried only when requested and the filename is not empty; a null filename
			// still reaches savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				expanded = null;
			} else if (pl != null) {
				Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (expander != null) {
						// get arrays from given res IDs:
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// carry the current playlist's details over to the expanded playlist:
						expander.creator = pl.creator;
						expander.description = pl.description;
						expander.version = pl.version;
						expander.location = pl.location;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				} //res != null
			} else {
				expanded = null;
			} //pl != null
			// A cancelled expander wins over any result, so a built playlist is dropped and not
			// published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plid);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the static field is swapped and
				// PLAYLIST_EXPANDED is sent.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					// expanded playlist is available:
					// broadcast that the playlist has been expanded:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.bradator.jordansandhupunjabisongs.Audio266866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio266866_PlaylistManager.currentPlaylist = expanded;
					broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(expanded, filename);
			} else {
				// signal as error expanding:
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// broadcast an error:
				broadcastError(null, plid);
			}
			return;
		}
		if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// save current playlist from given set of parameters...
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
			Playlist pl = this.getCurrentPlaylist();
			savePlaylist(pl, filename);
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel runs here at once instead of waiting in the queue behind a running request;
			// the intent is still passed to super and reaches onHandleIntent, which has no branch
			// for it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
