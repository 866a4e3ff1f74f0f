package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: opens each launcher entry as a phone would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherScreenListsItsTracks() throws Exception {
        Phone phone = Phone.boot();
        StringBuilder shown = new StringBuilder();
        for (ResolveInfo entry : phone.launcherEntries()) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) Class.forName(entry.activityInfo.name);
            ActivityController<? extends android.app.Activity> controller = phone.launch(type);
            android.app.Activity screen = controller.get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 15000);
            shown.append("== ").append(screen.getTitle()).append('\n');
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
                shown.append("  ").append(((AudioListAdapter) list.getAdapter()).getItem(i) instanceof AudioItem
                        ? ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title : "?").append('\n');
            shown.append("  [").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append("]\n");
        }
        System.out.print(shown);
        assertTrue(shown.length() > 0);
    }
}
