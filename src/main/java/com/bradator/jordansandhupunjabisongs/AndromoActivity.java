/*
 * Gives every screen the same start-up sequence. onCreate sets the layout through the subclass's
 * setContentView and then shows or hides the action bar. It turns on the up arrow for detail
 * screens and for screens with a reachable parent, and it posts onDelayedAdLoad one second later
 * on a main-thread handler. onPostCreate then passes the theme's primary and accent colours to
 * onToolbarSwatchReady. onDestroy removes the pending ad callback. Subclasses answer the abstract
 * questions that steer these steps, and pressing the up arrow simply finishes the screen.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, sets up the action bar, hands the
 * theme's colours to the screen and loads the ad banner again once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * onCreate posts delayedAdLoad with this delay, so onDelayedAdLoad runs about one second after
     * creation unless onDestroy removes it first.
     */
    private static final long DELAYED_AD_LOAD_MILLIS = 1000;

    /**
     * A Handler made with no arguments uses the looper of the thread that creates the activity,
     * which is the main thread, so the delayed callback runs there.
     */
    private final Handler handler = new Handler();
    /**
     * One fixed Runnable instance is kept so that onDestroy can remove exactly the callback that
     * onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go up to one of its parent screens.
     */
    public static class NavigationHelper {
        /**
         * True when one of the activity's parent class names names an activity of this app.
         */
        public boolean canReachParent(AndromoActivity activity, String navigationStyle) {
            // Each entry is tried as a class name. The first one that loads and is an Activity
            // subtype ends the search with true.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // Class.forName needs a fully qualified name, so the resource entries must
                    // carry the package as well as the class name.
                    if (Activity.class.isAssignableFrom(Class.forName(className)))
                        return true;
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app
                }
            }
            // An empty array, or names that all fail to load or are not activities, gives false,
            // and the up arrow then depends on isDetailActivity alone.
            return false;
        }
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names that NavigationHelper.canReachParent tries one by one.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Together with isParentReachable, this decides whether onCreate shows the up arrow.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True shows the up arrow even on a screen that is not a detail screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar and skips the up arrow setup entirely.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the theme's primary and accent colours once the screen is laid out.
     */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    /**
     * Called once the screen has settled, for content that loads after the screen shows.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs right after super.onCreate, so the layout's views exist before the action bar
        // is set up and before a subclass's onCreate looks them up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here, which skips both show or hide and the up
        // arrow.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                // The up arrow appears for detail screens or when a parent is reachable. Pressing
                // it reaches onOptionsItemSelected as android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else
                actionBar.hide();
        }
        // onDelayedAdLoad runs one second later on the main thread, unless onDestroy removes the
        // callback first.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    /**
     * The screen's views are all there by now, so the colours reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // ThemeUtils.resolveColor turns each theme attribute into a colour value before the hook
        // is called. By this point the subclass's onCreate has finished, so overriders can reach
        // views it inflated.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before super.onDestroy, so a pending ad load never runs on a
        // destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Shows the menu the screen has inflated; the app has no menu entries of its own to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // The result is the framework's answer for the same menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen rather than starting the parent, so whatever screen is
        // below it on the back stack shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
