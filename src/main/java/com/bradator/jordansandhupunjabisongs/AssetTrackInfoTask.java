/*
 * Reads the tags of a bundled asset and hands them to a listener. doInBackground opens a stream on
 * the first descriptor and passes it to TrackTags.read. It then closes the stream, or closes the
 * descriptor itself when no stream was opened. onPostExecute delivers the tags, or null when
 * reading threw an I/O error.
 */
package com.bradator.jordansandhupunjabisongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset file. Executes with the asset's descriptor, which it closes.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    /**
     * Receives the result in onPostExecute, including null after an I/O failure.
     */
    private final TrackTagsListener listener;

    AssetTrackInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        InputStream in = null;
        // Only the first descriptor is read, so execute must be given at least one.
        try {
            in = params[0].createInputStream();
            return TrackTags.read(in);
        } catch (IOException e) {
            // An I/O failure returns null, which onPostExecute passes to the listener unchanged.
            return null;
        } finally {
            try {
                // If createInputStream threw, no stream exists, so the descriptor is closed
                // directly. Failures while closing are ignored.
                if (in != null)
                    in.close();
                else
                    params[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // The listener gets null after a read failure, so it has to handle a missing result.
        listener.onTagsRead(tags);
    }
}
