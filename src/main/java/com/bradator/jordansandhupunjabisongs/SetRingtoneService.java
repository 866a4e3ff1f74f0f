/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and tone type from the extras. setTone opens the source with openSource,
 * copies it into shared storage with copy, and replaces any earlier media store entry through
 * deleteEntry and insert. It then makes the new entry the system default. Below Android Q the file
 * is written by path into the public folder; from Q on, the media store creates and opens the
 * file. Every outcome is reported through LocalBroadcastManager, so only receivers in this process
 * hear it.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's file (an
 * asset, a downloaded copy from the audio cache, or else the remote file) is copied into the
 * shared folder for that type and registered with the media store. Answers with the local
 * broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.bradator.jordansandhupunjabisongs.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /** The cache file the screens share with AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Connect and read timeouts for a remote source, in milliseconds, so 10000 is ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to act on, so no broadcast at all is sent for it.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is absent, the request sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            setTone(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a missing item, or no permission to write settings or storage
            result = new Intent(ACTION_ERROR);
            // The message names the kind of tone; for example, TYPE_ALARM puts the alarm_sound
            // string into unable_to_set_tone.
            result.putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_tone, getString(getTypeNameRes(type))));
        }
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must register with CATEGORY_DEFAULT to hear either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setTone(AudioItem item, String folder, int type) throws IOException {
        // The stored file keeps the URL's last path segment, so ".../tones/song.mp3" becomes
        // "song.mp3"; a URL with no path gives null and is refused.
        String name = Uri.parse(item.fileUrl).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.fileUrl);

        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one flag is true, which marks the entry for that kind
        // of tone only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before storage is touched, so a source that cannot be reached fails
        // without creating an entry; the finally closes it on every later path.
        InputStream in = openSource(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage belongs to the media store: it places the file and opens it for writing.
                Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The trailing slash, as in "Ringtones/", is the form the media store keeps, so
                // the query in deleteEntry can find an entry made by an earlier request.
                String relativePath = getDirectoryName(type) + "/";
                // Deleting before inserting keeps the query from matching the row that is about to
                // be added.
                deleteEntry(resolver, contentUri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                uri = insert(resolver, contentUri, values);
                // openOutputStream writes into the file the media store created for the new row;
                // copy closes that stream.
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Below Q the folder is written by path; failing to create it, or lacking storage
                // permission when opening the file, raises an exception that ends in the ERROR
                // broadcast.
                File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create " + dir);
                String path = new File(dir, name).getAbsolutePath();
                // A file already there with the same name is overwritten, because FileOutputStream
                // truncates it.
                copy(in, new FileOutputStream(path));
                // Here the entry is keyed by the file's absolute path in DATA, and
                // getContentUriForPath picks the audio table that matches that path.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                deleteEntry(resolver, contentUri, MediaStore.MediaColumns.DATA + "=?", path);
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = insert(resolver, contentUri, values);
            }
        } finally {
            in.close();
        }
        // Reached only after the copy and the insert have both succeeded, so the default is never
        // pointed at an entry whose copy failed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A file set before under the same name is registered anew rather than twice.
     */
    private static void deleteEntry(ContentResolver resolver, Uri contentUri, String selection, String... args) {
        // Only the _ID column is requested, and only the first matching row is deleted; a null
        // cursor skips deletion.
        Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, selection, args, null);
        if (cursor == null)
            return;
        try {
            if (cursor.moveToFirst())
                resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
        } finally {
            cursor.close();
        }
    }

    private static Uri insert(ContentResolver resolver, Uri contentUri, ContentValues values) throws IOException {
        // A null result becomes an IOException, so the caller broadcasts ERROR instead of setting
        // a null default.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null)
            throw new IOException("Media store refused " + values);
        return uri;
    }

    /**
     * The asset, else the downloaded copy when the cache has one, else the remote file.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root, so folder "tones" with file "a.mp3"
            // opens "tones/a.mp3"; a null or empty folder opens the file at the root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.fileUrl : item.fileUrl;
            return getAssets().open(path);
        }

        // A null map, or a record that is not downloaded, falls through to the network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isDownloaded(item.fileUrl)) {
            String localPath = cacheMap.getLocalPath(item.fileUrl);
            // The recorded path is checked on disk, so a record whose file is gone also falls
            // through to the network.
            if (localPath != null && new File(localPath).exists())
                return new FileInputStream(localPath);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.fileUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // On success the connection stays open behind the returned stream, which setTone closes.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.fileUrl);
        }
        return connection.getInputStream();
    }

    /**
     * Copies in chunks of up to 8192 bytes and closes only out; in is left for the caller's
     * finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm gets the ringtone folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Falls back to the ringtone name in the same way as getDirectoryName, so the error message
     * and the folder agree.
     */
    private static int getTypeNameRes(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
