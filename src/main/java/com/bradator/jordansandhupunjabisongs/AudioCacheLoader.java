/*
 * Background service that handles one intent at a time on a worker thread, as IntentService does.
 * For each intent it reads a cache map file and hands it to AudioCacheService under that file's
 * name. It then reports the outcome by a local broadcast, so only receivers in this app hear it.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME (in the app's files folder), registers the map with
 * {@link AudioCacheService#putCacheMap} and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME");
        // The flag defaults to false when absent and is never acted on here, only sent back.
        boolean mergeAndDelete = intent.getBooleanExtra("com.bradator.jordansandhupunjabisongs.extra.MERGE_AND_DELETE", false);

        String result;
        // A null or empty name never reaches getFileStreamPath and is reported as FILE_NOT_FOUND,
        // just like a missing file.
        File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after the whole file is read and parsed; a read or
                // parse failure leaves the service's maps unchanged.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        // The result word ends the action, so receivers filter per outcome; a missing file, for
        // example, gives an action ending in "broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.bradator.jordansandhupunjabisongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.bradator.jordansandhupunjabisongs.extra.FILENAME", fileName);
        broadcast.putExtra("com.bradator.jordansandhupunjabisongs.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
