/*
 * Keeps one in-memory cache map of audio items for a "current" cache file, loads and saves that
 * map through separate loader and saver services, and tracks the downloads it starts through a
 * downloader service. Callers either bind or send start commands. startDownload marks an item
 * QUEUED, raises the foreground notification, counts the download and starts FileDownloader. The
 * downloader's local broadcasts come back to FileDownloaderReceiver, which updates the item,
 * re-broadcasts AudioCache events and releases the count; at zero it saves the map and leaves the
 * foreground. Whether a save is needed depends on lastChangeTime against lastSaveTime, and a
 * static name-to-map collection lets maps outlive a file switch and reach the saver by name.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheServiceCallbacks lets outside code push item progress, status and flag changes
 * into whichever map is current at the time of the call.
 */
public class AudioCacheService extends Service implements CacheServiceCallbacks {
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so events
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Empty until the first switch. switchCurrentFile treats an empty name as "no current file"
     * and adopts the new file without saving anything first.
     */
    private String currentFileName = "";
    /**
     * Stamped only when the saver reports SAVED for the save in flight; hasPendingChanges compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change, by finished loads and merges, and by playback position
     * updates; anything later than lastSaveTime means the map needs saving.
     */
    private long lastChangeTime;
    /**
     * Name of the save now running, or empty. While it is set, saveMapForFile drops a new save for
     * the same name instead of queueing it. Each saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the normal load now running, or empty. loadFile refuses to start the same name again
     * while it is set, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are only acted on
     * when they carry this name.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends. Each saver result loads it and then clears it,
     * and loadFile also clears it when it starts that same name.
     */
    private String pendingFileName = "";

    /**
     * The four receivers are created and registered in onCreate only when null, and unregistered
     * and nulled in onDestroy, so one instance never registers the same receiver twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily and reused, so each progress update changes the same builder and re-posts under
     * one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of started downloads that have not yet reported a final result. Each final result
     * decrements it, and it is clamped at zero; reaching zero saves the map and removes the
     * foreground notification.
     */
    private int activeDownloadCount;
    /**
     * Keys (remote URIs) of downloads started or reported as downloading. It is reset to null
     * every time it becomes empty, so every reader must null-check it, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to every map this service makes current, turning a delete outcome into a DELETED
     * broadcast or an ERROR broadcast carrying a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created by the field initializer before onCreate runs. It is later replaced by
     * setCurrentFile and by merge loads, and set to null in onDestroy, so public methods check it
     * for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Static, so registered maps survive this service instance. Created lazily as a
     * ConcurrentHashMap, which rejects null keys and values; that is why putCacheMap treats a null
     * map as a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty file name. A non-null map is stored under the name, replacing any
     * earlier one; a null map removes the entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the collection was never created, when the name is null or empty, or when
     * nothing is registered under it.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Only starts a save when something changed since the last successful save; the save always
     * goes under currentFileName.
     */
    private void saveCurrentCache() {
        if (hasPendingChanges()) {
            saveMapForFile(currentFileName, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" flag for the name into this service's private preferences. prefetchFile
     * reads that flag to skip names that were already merged or never existed. apply writes to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver only receives the file name, so the map is registered under that name first.
     * Example: two quick saves of "a" start one saver run; the second call is dropped until a
     * saver result for "a" clears savingFileName. ContextCompat starts the saver as a foreground
     * service on Android O and later.
     */
    private void saveMapForFile(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            //Keep the map in the static collection under the file name being saved
            putCacheMap(fileName, map);
            intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered under the name and
     * the loader is started; the loaded data arrive later through the LOADED broadcast, which
     * calls this again and finds the registered map. The merge flag only matters when a map is
     * already registered: entries of the current map are then merged into that map before it takes
     * over.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;

            //Register the empty map under this file name, then load the file
            AudioCacheService.putCacheMap(fileName, cacheMap);

            loadFile(fileName);
        } else {
            // A registered map may have been made current earlier or by another service instance,
            // so both listeners are attached again to point at this instance.
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set after the map changes hands. The loader's LOADED result for a normal load is only
        // accepted when its name equals this value, so a load for a file switched away from is
        // ignored.
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder built around this instance, through which they call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static directory used by every cache map is set here, before any map builds paths or
        // checks files.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Add the channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer normally supplies a map; the EMPTY check replaces a shared
        // placeholder so the status listener is never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Status changes on the current map stamp lastChangeTime and are re-broadcast to the UI
        // through this listener.
        cacheMap.statusListener = internalStatusListener;

        // Subscribes to the five FileDownloader results; FileDownloaderReceiver tells them apart
        // by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is considered in flight at start, so the first save for any name is
                // allowed.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is considered in flight at start, so the first load for any name is
                // allowed.
                loadingFileName = "";
            }
        }

        // Results from AudioCacheUpdater, which records finished downloads in a cache file that is
        // not the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no download, save or load result can change state while
        // the service is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final save means the save below is started even
            // if another save of the same name was running; its result will no longer be received.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saved only when changed since the last save, and before the listeners are detached.
        saveCurrentCache();
        // The map may still be held in the static collection after this instance dies, so its
        // listeners are detached to keep it from calling back into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action of each start request. Unknown actions, START and SET_ITEM do
     * nothing beyond keeping the service started. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bradator.jordansandhupunjabisongs.AudioCache.action.START")) {
            //Nothing to do, just make sure the service stays alive

        } else if (action.equals("com.bradator.jordansandhupunjabisongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");
            // An empty or missing name falls back to the current file. If both are empty,
            // saveMapForFile receives an empty name and does nothing.
            if (fileName == null || fileName.length() == 0) {
                //Fall back to the current file
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the save runs even with no pending changes, still subject to
            // the one-save-per-name rule in saveMapForFile.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(fileName);
            }

        } else if (action.equals("com.bradator.jordansandhupunjabisongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                //Fall back to the current file
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Same fallback as SAVE_CACHE. An empty name, or the name already loading, is ignored
            // by loadFile.
            loadFile(fileName);

        } else if (action.equals("com.bradator.jordansandhupunjabisongs.AudioCache.action.SET_ITEM")) {
            //Nothing to do

        } else if (action.equals("com.bradator.jordansandhupunjabisongs.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI arrives as null, for which startDownload returns false without
            // doing anything.
            String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.bradator.jordansandhupunjabisongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");
            // The boolean result is not used by this path; outcomes reach listeners through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles the saver's results. Only a result whose name equals savingFileName is acted on, so
     * results of dropped or older saves are ignored. Every outcome clears savingFileName and
     * starts the pending load if there is one; only SAVED also stamps lastSaveTime, so after
     * CANCELLED or ERROR the changes still count as pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped when the result arrives, so every change recorded before this
                    // moment, including ones made while the saver ran, no longer counts as
                    // pending.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    //If there's a pending file load, do it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    //If there's a pending file load, do it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    //If there's a pending file load, do it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results in two modes. MERGE_AND_DELETE results come from prefetchFile
     * and fold another cache file into the current map; the others come from loadFile and finish a
     * switch to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.MERGE_AND_DELETE", false);
                // Merge mode, only for a name other than the current file. Example with current
                // "a" and prefetch "b": the map registered under "b" gets a's entries merged into
                // it, becomes the current map and is registered under "a". The file "b" is
                // deleted, flagged not found and dropped from the collection. With no map
                // registered under "b", nothing changes and nothing is broadcast.
                if (mergeAndDelete) {
                    boolean needUpdate = false;
                    if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {

                        AudioCacheMap map = getCacheMap(fileName);
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = internalStatusListener;

                            //Merge with current file if it's not the same object
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            // Registered under the current name, so the next save of the current
                            // file writes the merged entries.
                            putCacheMap(currentFileName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs in a FileDeleteTask and its outcome is
                            // ignored.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean success) {
                                        //Nothing to do once the merged file is removed
                                    }
                                }).execute(path);
                            }
                            // Flagged so later prefetchFile calls for this name start no loader.
                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }

                            needUpdate = true;
                        }
                    }

                    if (needUpdate) {
                        // Stamping a change makes the next saveCurrentCache persist the merged
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        // Carries the merged file's name, not the current file's.
                        broadcastLoaded(fileName);
                    }

                } else {
                    // Normal mode is accepted only for the current file. For any other name
                    // loadingFileName keeps its value, so loadFile will not start that name again
                    // until a matching result clears it.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // The loader has filled the map registered under this name; with merge
                        // set, entries gathered in the meantime in a different current map are
                        // folded into it before it becomes current.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");
                // prefetchFile never sets loadingFileName, so a merge-mode cancellation normally
                // matches nothing here.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only flagged, so it is never prefetched again;
                // no error reaches the UI.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    // In normal mode the empty map made current by setCurrentFile stays current;
                    // listeners only get a generic error.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped silently; normal-mode errors are reported once for
                // the load in flight.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the remote URI in KEY. SAVED may start playback,
     * always re-broadcasts DOWNLOADED, and releases the download count only for keys still
     * pending. CANCELLED and ERROR release the count for pending keys and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travelled with the download extras; one that was
                    // cancelled in the meantime is skipped.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.
                                getParcelableExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //The autoplay intent is no longer valid
                            }
                        }
                    }
                    // A key is still pending here only when the downloader's DOWNLOADED result
                    // skipped the current map (not the current file and cacheMap.isDownloaded
                    // false), so this is where that download's count is released; otherwise it was
                    // released earlier and only the broadcast repeats.
                    if (!isPendingDownload(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        //Download complete
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        //Background download, first decrement counter
                        activeDownloadCount--;
                        // Clamped at zero. At the last download the current map is saved if
                        // changed, and stopForeground(true) also removes the progress
                        // notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            //Last download
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only a key still pending holds a count; a key already released by the
                    // downloader result is ignored so the count is not taken twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        //Background download, first decrement counter
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            //Last download
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same release rule as CANCELLED.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        //Background download, first decrement counter
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            //Last download
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each carries AUDIO_CACHE_FILENAME, the file that was current
     * when the request was sent, so isCurrentFile tells whether the download belongs to today's
     * current map. A result for another file is applied to the current map only when
     * cacheMap.isDownloaded returns true for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");

                // Not followed by else, so the DOWNLOADED test below is also evaluated; the
                // actions differ, so only one branch ever runs.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // startDownload already added the key; the set keeps a single copy.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }

            }
            if ("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH");

                        // The flag is set before the status, so anything reacting to the
                        // DOWNLOADED status already sees the item flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.
                                    getParcelableExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //The autoplay intent is no longer valid
                                }
                            }
                        }

                        // Computed before the key is removed below, because after removal
                        // isPendingDownload would always return false.
                        boolean decrementCount = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCount) {
                            //Background download, first decrement counter
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                //Last download
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above handled the result: a download for another
                    // cache file is also recorded in that file by AudioCacheUpdater, whose SAVED
                    // result comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        //Not for the active cache map, let the updater record it in its own cache file
                        String toPath = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // The update request copies every downloader extra, including autoplay
                            // data, and then sets the cache file name, key and path the updater
                            // needs.
                            Intent updateIntent = new Intent(
                                    "com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.KEY", fromUri);
                            updateIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        long processed = intent.
                                getLongExtra("com.bradator.jordansandhupunjabisongs.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.bradator.jordansandhupunjabisongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH");

                        // Shows only the last path segment. Example:
                        // "/files/audio_cache/track.mp3" gives "track.mp3"; a backslash is
                        // searched only when there is no slash; with no separator the whole path
                        // is shown; a null path gives empty text.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int start = fileName.lastIndexOf('/');
                            if (start < 0) {
                                start = fileName.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                fileName = fileName.substring(start + 1);
                            }
                        }

                        // The byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE do not fit. Posting under the foreground
                        // notification's id replaces that notification rather than adding another.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) size, (int) processed, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        // Status is set for any accepted result, but the count is released only
                        // for the current file or a still-pending key.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        //Only decrement the background download count if the file
                        //is still current, or is pending
                        boolean decrementCount = isCurrentFile || isPendingDownload(fromUri);
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            //Background download canceled, first decrement some counters
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                //Last download
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.bradator.jordansandhupunjabisongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        // A non-empty downloader message goes out in the FILE extra of an ERROR
                        // broadcast; without one, broadcastError sends ERROR with an empty FILE.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        //Only decrement the background download count if the file
                        //is still current, or is pending
                        boolean decrementCount = isCurrentFile || isPendingDownload(fromUri);
                        // Same release rule as CANCELLED: the count drops once per download, and
                        // the pending key is removed first so a later updater result does not
                        // release it again.
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            //Background download failed, first decrement some counters
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                //Last download
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is given; switchCurrentFile relies on this
     * to store the current map under the old name before switching.
     */
    private void saveFile(String fileName) {
        saveMapForFile(fileName, cacheMap);
    }

    /**
     * Strictly later, and both times start at zero, so a fresh service has nothing pending until
     * something changes.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Posts to the "audio_cache" channel created in onCreate. Ongoing and alert-once, so each
     * progress re-post updates silently; the same builder serves startForeground and the progress
     * updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so adding a key twice keeps one copy; it is created again after being reset to null.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sent after a successful save of the file in flight.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or item is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the readable message and the item's URI, unlike broadcastError.
     */
    void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download; the updater path may send it a second time for the same URI.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after the local copy of a cached item has been removed.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Null-safe on both the set and the key, so callers may pass unchecked extras.
     */
    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Sent only when the downloader's DOWNLOADING result is accepted for the current map.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records loadingFileName before starting the loader, so repeated calls for the same name
     * start one load. A matching pendingFileName is cleared because this call already serves it.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * These callbacks are ignored once onDestroy has cleared the map.
     */
    @Override
    public void setItemProgress(String fromUri, int percentComplete) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percentComplete);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Not part of CacheServiceCallbacks, but follows the same null rule.
     */
    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Loads the given cache file in the background so that its entries get merged into the
     * current cache and the file is deleted afterwards.
     * Nothing happens for the current file or for a file already marked as not found.
     * @param fileName The name of the cache file to merge
     */
    public void prefetchFile(String fileName) {
        // Reads the flag written by markNotFound; a flagged name starts no loader. This does not
        // set loadingFileName, and the loader's results come back in merge mode.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
                intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Changes the file used as the base for the cache.
     * If the given filename has not got a map already in the application, a new empty map is
     * used and the file is loaded from disk. The existing cache is saved to disk first and can be
     * reloaded later by calling switchCurrentFile again with the same filename.
     *
     * @param fileName The name of the file, if different to the current file, then the file will
     *                 be loaded into memory.
     */
    public void switchCurrentFile(String fileName) {
        // Example: current "a", switching to "b" registers the current map under "a", saves it,
        // then makes "b" current without merging, so a's entries stay with "a". When no current
        // name exists yet, the new file is adopted with merge, which only has an effect if a map
        // is already registered under it. When the map is null, no save is attempted.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return; //No work to do
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }

                //Save the existing data before switching
                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                // saveFile does not check hasPendingChanges, so the old file is written even when
                // unchanged, unless a save of that name is already running.
                saveFile(currentFileName);
            }

            // Without merge the new file's map is used as registered, or a fresh empty map is used
            // while the loader runs.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Downloads an audio file, which will be added to the cache for the current file.
     * @param fromUri The key, it is the remote path of the file.
     * @return true if the file is already cached, already downloading or its download was started
     */
    public boolean download(String fromUri) {
        // Reuses an existing cached copy and does not autoplay.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancels a queued or running download for the given item.
     * Items in any other state are left alone.
     * @param fromUri The key, it is the remote path of the file.
     */
    public void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request. The final CANCELLED broadcast
        // from the downloader updates the status and releases the download count.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent downloadIntent =
                        new Intent("com.bradator.jordansandhupunjabisongs.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);
                downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true when the item is already pending, already cached with its file present, or its
     * download was started; false when the URI is empty, the map is null or no network is
     * available.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        // Checked before the null checks because isPendingDownload accepts null and the result
        // must not depend on the map.
        if (isPendingDownload(fromUri)) {
            return true; //Already downloading
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone falls through and is downloaded again. With
            // overwrite set, the cached copy is never reused.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                //Already exists
                String path = cacheMap.getLocalPath(fromUri);
                if (new File(path).exists()) {
                    //Already cached, no further work to do
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent updateIntent = new Intent();
                    updateIntent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", fromUri);
                    updateIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(updateIntent);
                    return true;
                }
            }

            // Without network nothing is counted or queued, so no result is expected that would
            // release a count.
            if (!NetworkUtils.isNetworkAvailable()) {
                return false;
            }
            // Counted only for a download that starts: each ends with a result that releases it.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Incremented before startForeground, so the count already includes this download when
            // the service becomes foreground.
            activeDownloadCount++;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            //Ensure the cache folder exists, start download of file from URL
            File dir = new File(cacheMap.getDirectory());
            // mkdirs returns false when the folder already exists, which is fine here.
            dir.mkdirs();
            // The path is generated and stored in the map first; TO_PATH is then read back from
            // the map so the downloader writes exactly where the map points.
            String toPath = cacheMap.generatePath(fromUri);
            cacheMap.setPath(fromUri, toPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY", autoPlay);
            // The current name goes with the request and comes back on every result, letting
            // FileDownloaderReceiver tell whether the file has since changed.
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null) {
                downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY_INTENT", intent);
            }
            // The overwrite argument only decides above whether a cached copy is reused; the
            // downloader is always told false.
            downloadIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.bradator.jordansandhupunjabisongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // Added after the request is sent; the later DOWNLOADING result adds the same key
            // again, which the set ignores.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Deletes a cached audio file, setting its status to {@link CacheItem.Status#READY}.
     * @param fromUri The key and URI of the file to delete.
     */
    public boolean deleteCachedFile(final String fromUri) {
        // Returns false for a null map, an empty URI, no network or an item that is not cached;
        // true for a cached item even when its path is empty and nothing changes.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (!NetworkUtils.isNetworkAvailable()) {
                return false;
            }

            //Delete the item, done
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getLocalPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The delete runs in a FileDeleteTask; only its callback resets the item
                        // and broadcasts, so true means "started", not "deleted".
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        // With no file on disk the item is reset at once and no DELETED broadcast
                        // is sent.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the model item used by the view layer to show the current state of a file.
     * @param fromUri The key and URI of the file to look up.
     * @return The found item, or an empty item if not found.
     */
    public CacheItem getItem(String fromUri) {
        // Never returns null: without a map an empty item stands in.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasCacheItem(String fileUrl) {
        return cacheMap != null && fileUrl != null && cacheMap.hasItem(fileUrl);
    }

    /**
     * The full path of a file in the cache folder.
     */
    public String getCacheFilePath(String fileName) {
        // Only joins the static cache directory and the name; the file may not exist.
        return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Remembers where playback of a track stopped, so that it starts there the next time.
     */
    public void setPlaybackPosition(String fileUrl, int ms) {
        // Ignored for a null map or an empty URL.
        if (cacheMap != null && fileUrl != null && fileUrl.length() > 0) {
            cacheMap.setPlaybackPosition(fileUrl, ms);
            // A position change counts as a change, so ONLY_IF_CHANGED saves and onDestroy keep it.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public int getPlaybackPosition(String fileUrl) {
        // Returns 0 when there is no map or the URL is null.
        return cacheMap != null && fileUrl != null ? cacheMap.getPlaybackPosition(fileUrl) : 0;
    }

    /**
     * Checks if the given file is downloaded to the local cache.
     * @param fromUri The key and URi of the file to check.
     * @return true if downloaded.
     */
    public boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Checks if the given file is cached by the cache service.
     * @param fromUri The key and URi of the file to check.
     * @return true if cached.
     */
    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Gets the path of a cached file if it is downloaded to the cache.
     * @param fromUri The key of the file, also called the URI.
     * @return The local path of the file.
     */
    public String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }

    /**
     * Fields initialize in order, so this listener is still null while the cacheMap field
     * initializer runs; onCreate attaches it afterwards. Each change stamps lastChangeTime, is
     * broadcast as STATUS_CHANGE with the enum name and the key, and is forwarded to the external
     * listener when one is set.
     */
    private final StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bradator.jordansandhupunjabisongs.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener externalStatusListener;
}
