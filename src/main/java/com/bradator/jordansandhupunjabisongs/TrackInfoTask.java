package com.bradator.jordansandhupunjabisongs;

import android.os.AsyncTask;

/**
 * Common type of the screens' track info lookups, so one field (pendingTask) can hold and cancel
 * whichever lookup is running.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
