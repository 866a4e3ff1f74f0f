/*
 * Handles each SET_DOWNLOADED request on the IntentService worker thread, after onStartCommand has
 * put the service in the foreground. It changes the map held in memory for the file when there is
 * one, so the live map and the file stay in step. Otherwise it reads the file or makes a fresh
 * map. It updates that map, writes it back whole and broadcasts the outcome locally.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one.
 * SET_DOWNLOADED: takes the map registered under AUDIO_CACHE_FILENAME, else that file's contents
 * (a new map when there is no file), marks KEY downloaded at PATH, writes the file and answers
 * SAVED or ERROR with all the extras it got. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x0cac4e02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_cache_updating))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no answer at all, not even ERROR.
        if (!"com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.KEY");
        String path = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.PATH");

        String result = "ERROR";
        // A missing or empty file name, key or path answers ERROR without touching any file.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(fileName);
                // The change lands in the object that AudioCacheSaver writes for this name, so a
                // later save of that map cannot overwrite it with an older copy.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // Path, flag and DOWNLOADED status are all set on the map before the single write,
                // so one write records all three.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                //Answered with ERROR
            }
        }

        Intent broadcast = new Intent("com.bradator.jordansandhupunjabisongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra goes back, including KEY and PATH, so the receiver can match the answer to
        // its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
