/*
 * On a background thread, doInBackground fetches the status page with fetch and turns it into
 * figures with parse. On the main thread, onPostExecute reports a failure code if there is one,
 * and then always the result, which is the shared empty instance after a failure. url and
 * statusCode are written in the background and read in onPostExecute, which AsyncTask runs only
 * after doInBackground returns. An AsyncTask executes once, so statusCode starts at 0 for each
 * lookup.
 */
package com.bradator.jordansandhupunjabisongs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its Shoutcast server. Executes with the stream URL and reads
 * /7.html on the same host and port, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * The listener hears nothing once the task is cancelled.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MILLIS = 10000;
    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_UNPARSABLE = -3;

    private final TrackLookup.Listener listener;
    private String url;
    /**
     * Stays 0 on success; only a nonzero value is passed to onLookupStatus.
     */
    private int statusCode;

    ShoutcastInfoTask(TrackLookup.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            statusCode = STATUS_UNREADABLE;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            statusCode = STATUS_UNPARSABLE;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The status comes first and the result second, so a listener learns the cause before it
        // receives the empty instance.
        if (statusCode != 0)
            listener.onLookupStatus(url, statusCode);
        listener.onLookupResult(info);
    }

    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
                // The whole body is buffered in memory and decoded as UTF-8.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Disconnect also runs when a non-200 status throws.
            connection.disconnect();
        }
    }

    /**
     * @return The figures in the page's body, or null when they are not there.
     */
    private static ShoutcastInfo parse(String page) {
        String body = page;
        // The tag search ignores case; a page without <body> is parsed whole, and a missing
        // </body> means the rest of the page is used.
        int start = page.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            int end = page.toLowerCase().indexOf("</body>", start);
            body = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
        }
        // The title comes last and may hold commas of its own.
        String[] fields = body.trim().split(",", 7);
        // With fewer than seven fields, such as an error page with no commas, the page is not a
        // status page.
        if (fields.length < 7)
            return null;
        try {
            // fields[6] passes through Html.fromHtml, so entities such as &amp; become plain text;
            // a figure that is not numeric throws, and the result is null.
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
