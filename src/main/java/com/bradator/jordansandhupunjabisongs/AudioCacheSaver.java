/*
 * Saves the cache map on the IntentService worker thread. onStartCommand first puts the service in
 * the foreground and then hands the intent to the queue. onHandleIntent saves the map registered
 * under the name and reports the outcome in a local broadcast whose action ends in the result.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that file in
 * the app's files folder and answers SAVED or ERROR, echoing FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 0x0cac4e01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start through startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_cache_saving))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        // Stays ERROR when no map is registered under the name or when writing fails; only a
        // completed write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                //Answered with ERROR
            }
        }

        // The action is the broadcast prefix plus the result, e.g. ending in broadcast.SAVED, so a
        // receiver chooses the outcome by its filter. The file name goes along so the receiver can
        // tell which save finished.
        Intent broadcast = new Intent("com.bradator.jordansandhupunjabisongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
