package com.bradator.jordansandhupunjabisongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports through local broadcasts:
 * DOWNLOADING when a download starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). Each broadcast echoes FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the download. ACCEPT_HEADER is sent as
 * Accept; a response whose Content-Type is in UNACCEPTABLE_MIME_TYPES is refused. The data goes
 * to a temporary file that becomes TO_PATH only when complete, so no file is left by a refused,
 * failed or cancelled download.
 *
 * The CANCEL action (FROM_URI) is handled on the main thread in onStartCommand, so it reaches a
 * download that is running; a queued one is dropped and answered CANCELLED at once.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.bradator.jordansandhupunjabisongs.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One download. The extras are read on the main thread when it is made; the rest is shared
     * by the main thread and the download thread.
     */
    private static final class Job implements Runnable {
        final FileDownloader service;
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final ArrayList<String> unacceptableMimeTypes;
        final boolean autoPlay;
        final Parcelable autoPlayIntent;
        volatile String cacheFileName;
        boolean started;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Job(FileDownloader service, Intent intent) {
            this.service = service;
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            acceptHeader = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            unacceptableMimeTypes = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) {
                    return; //Dropped while queued, CANCELLED was sent then
                }
                started = true;
            }
            service.broadcast(this, "DOWNLOADING", null);
            String outcome;
            Intent extras = new Intent();
            try {
                outcome = download(extras);
            } catch (IOException e) {
                if (cancelled) {
                    outcome = "CANCELLED"; //The cancel cut the connection
                } else {
                    outcome = "ERROR";
                    extras.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                            service.getString(R.string.download_error_failed, String.valueOf(e.getMessage())));
                }
            }
            final String result = outcome;
            final Intent resultExtras = extras;
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.finish(Job.this, result, resultExtras);
                }
            });
        }

        /** @return the outcome; an ERROR puts its ERROR_MESSAGE into extras. */
        private String download(Intent extras) throws IOException {
            File target = new File(toPath);
            File temp = new File(toPath + ".part");
            HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    return "CANCELLED"; //Cancelled before the connection could be cut
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (acceptHeader != null && acceptHeader.length() > 0) {
                    conn.setRequestProperty("Accept", acceptHeader);
                }

                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    extras.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                            service.getString(R.string.download_error_http, code, String.valueOf(conn.getResponseMessage())));
                    return "ERROR";
                }
                String mimeType = conn.getContentType();
                if (mimeType != null) {
                    int semicolon = mimeType.indexOf(';');
                    if (semicolon >= 0) {
                        mimeType = mimeType.substring(0, semicolon);
                    }
                    mimeType = mimeType.trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                        extras.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                                service.getString(R.string.download_error_content_type, mimeType));
                        return "ERROR";
                    }
                }

                long total = Math.max(conn.getContentLength(), 0);
                long processed = 0;
                long lastProgressTime = 0;
                InputStream in = conn.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count;
                        while (!cancelled && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            processed += count;
                            long now = System.currentTimeMillis();
                            if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                                lastProgressTime = now;
                                Intent progress = new Intent();
                                progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", processed);
                                progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                                service.broadcast(this, "PROGRESS", progress);
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }

                if (cancelled) {
                    return "CANCELLED";
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
                return "DOWNLOADED";
            } finally {
                connection = null;
                conn.disconnect();
                temp.delete();
            }
        }
    }

    private final Map<String, Job> jobs = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private int lastStartId;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (fromUri != null && fromUri.length() > 0) {
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                cancel(fromUri, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            } else {
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if (toPath != null && toPath.length() > 0) {
                    Job job = new Job(this, intent);
                    jobs.put(fromUri, job);
                    executor.execute(job);
                }
            }
        }
        if (jobs.isEmpty()) {
            // A start that is not delivered yet has a newer id and keeps the service.
            stopSelf(lastStartId);
        }
        return START_NOT_STICKY;
    }

    /**
     * A queued download is dropped and answered CANCELLED now; a running one is stopped and
     * answers CANCELLED when its thread ends. The answer carries the cancel's
     * AUDIO_CACHE_FILENAME when it has one.
     */
    private void cancel(String fromUri, String cacheFileName) {
        Job job = jobs.get(fromUri);
        if (job == null) {
            return; //Not queued or already finished
        }
        if (cacheFileName != null) {
            job.cacheFileName = cacheFileName;
        }
        boolean started;
        synchronized (job) {
            job.cancelled = true;
            started = job.started;
        }
        if (started) {
            HttpURLConnection connection = job.connection;
            if (connection != null) {
                connection.disconnect(); //Ends a blocked read
            }
        } else {
            jobs.remove(fromUri);
            broadcast(job, "CANCELLED", null);
        }
    }

    /** On the main thread, when a download's thread is done. */
    private void finish(Job job, String outcome, Intent extras) {
        if (jobs.get(job.fromUri) == job) {
            jobs.remove(job.fromUri);
        }
        broadcast(job, outcome, extras);
        if (jobs.isEmpty()) {
            // A start that is not delivered yet has a newer id and keeps the service.
            stopSelf(lastStartId);
        }
    }

    private void broadcast(Job job, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, job.fromUri);
        intent.putExtra(EXTRA_TO_PATH, job.toPath);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, job.cacheFileName);
        intent.putExtra(EXTRA_AUTOPLAY, job.autoPlay);
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, job.autoPlayIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        for (Job job : jobs.values()) {
            job.cancelled = true;
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
