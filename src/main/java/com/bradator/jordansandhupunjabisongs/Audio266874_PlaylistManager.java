/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, stores each
 * step's status in shared preferences and reports each outcome by local broadcast. LOAD, EXPAND
 * and SAVE intents run one at a time in onHandleIntent. A CANCEL intent is handled earlier, on the
 * main thread, in onStartCommand, where it flags the loader or expander of the request in
 * progress. The current playlist lives in a static field: EXPAND and SAVE act on whatever it
 * holds, so a successful LOAD or a setLoadedPlaylist call must come first. Because the status is
 * persisted, the static query helpers can read it from any context, even when no instance exists.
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

public class Audio266874_PlaylistManager extends IntentService {
    /**
     * Every intent action and broadcast action is this prefix followed by "action.X" or
     * "broadcast.X", so receivers and callers must use the full string.
     */
    private static final String ACTION_PREFIX = "com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.";
    // Extras use a prefix without the "Audio266874" part.
    private static final String EXTRA_PREFIX = "com.bradator.jordansandhupunjabisongs.PlaylistManager.";
    /**
     * 86,400,000 ms. It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000; // i.e. 24 hours
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file holds only the status key; setStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";


    /**
     * Shared by all instances and by other classes. A successful LOAD or EXPAND replaces it, and
     * so does setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * True while an instance of this service exists, from onCreate to onDestroy.
     */
    private static volatile boolean started = false;
    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy change its state on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy it into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The max age is 0, and loadPlaylist treats 0 as "no age limit", so the file is accepted
     * whatever its timestamp. Callers must build their own intent to get the 24-hour default.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio266874_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the loader finished without cancel or error and the file's age
     * passes the limit; otherwise it returns null, and the status it sets gives the reason.
     * Example: with a limit of 86,400,000 ms and lastModified 25 hours ago, age is 90,000,000, so
     * the result is STALE and null. A negative age, meaning a timestamp in the future, also counts
     * as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load() runs, so the time spent loading is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel the playlist stays null and the status is left as the caller set it;
                // a loader error gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.lastModified;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller sets loadedPlaylist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one for NOT_FOUND to be reported.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored string names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
            final String stringValue = preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stringValue);
        }

        return status;
    }

    public Audio266874_PlaylistManager() {
        super("Audio266874_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     * It replaces loader with a saving loader, so a CANCEL that arrives meanwhile targets the
     * save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers set the status first and broadcast
     * afterwards.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.SAVED;
    }

    /**
     * Ignores its argument and reports the static flag.
     */
    static boolean isStarted(final ContextWrapper cw) {
        return started;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        started = true;

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        started = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Falls back to 24 hours when the extra is absent; a value of 0, as set by
                // buildLoadIntent, turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, DEFAULT_MAX_AGE_IN_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result. A playlist that finished loading
                    // before a CANCEL arrived is dropped and reported as CANCELLED_LOADING. An
                    // expander cancelled during an earlier EXPAND on this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status carried here gives the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the shared playlist, so a concurrent setLoadedPlaylist
                // does not change the source partway through.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Reported once: the checks below would report it again as an error.
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                // All four resource-id extras must name string-array resources. A
                                // missing extra defaults to 0, and getStringArray throws
                                // Resources.NotFoundException for an id that does not exist.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The expanded playlist keeps the original's folder, source,
                                // location and options; only the tracks are added.
                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.location = playlist.location;
                                expander.options = playlist.options;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService gets the expanded playlist before loadedPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Set here so readers see SAVING at once; savePlaylist sets it again only after it
                // has checked its arguments.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marks the current loader cancelled, so the isCancelled checks in
                    // loadPlaylist and in the LOAD branch treat the load as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, and onDestroy then also cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
