/*
 * Ignores the activity argument and skips a null layout.
 */
package com.bradator.jordansandhupunjabisongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads are shown, and the banner space stays hidden.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    static void onActivityRestart() {
        // No ad network: nothing is reloaded
    }
}
