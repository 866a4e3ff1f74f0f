/*
 * Fetches a remote file over HTTP on a background thread, parses its tags with TrackTags.read and
 * hands them to the listener on the main thread; any failure reaches the listener as null tags.
 */
package com.bradator.jordansandhupunjabisongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote file. Executes with the file's URL; the file is read only until its
 * tags.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackTags> {
    private static final int TIMEOUT_MILLIS = 10000;

    private final TrackTagsListener listener;

    RemoteTrackInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A status other than 200 gives null tags, as does any connect or read error caught
            // below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try {
                return TrackTags.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Disconnect runs on every path, after the inner finally has already closed the
            // stream.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // Runs on the main thread with whatever doInBackground returned, possibly null; AsyncTask
        // skips it when the task was cancelled.
        listener.onTagsRead(tags);
    }
}
