/*
 * Launches every entry that Phone.launcherEntries returns and waits for each screen's list to pass
 * five rows. It then prints the screen title, the row titles and the track_title text. The rows of
 * Audio266874 are kept and checked at the end against R.array.Audio266874_track_titles.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: opens each launcher entry as a phone would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void launcherScreensListTheirTracks() throws Exception {
        Phone phone = Phone.boot();
        List<String> firstScreenRows = null;
        for (ResolveInfo entry : phone.launcherEntries()) {
            Activity screen = phone.launch(Class.forName(entry.activityInfo.name).asSubclass(Activity.class)).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // The remote playlist entry is expanded in the background into its own tracks.
            phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 5, 15000);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
                rows.add(((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
            System.out.println("== " + screen.getTitle());
            for (String row : rows)
                System.out.println("  " + row);
            System.out.println("  [" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "]");
            if (screen instanceof Audio266874)
                firstScreenRows = rows;
        }

        // Its own tracks from the resource arrays, with the remote playlist's two in place of that entry.
        List<String> titles = Arrays.asList(phone.app.getResources().getStringArray(R.array.Audio266874_track_titles));
        // If no entry launched Audio266874, firstScreenRows is still null here and subList throws
        // a NullPointerException.
        assertEquals(titles.subList(0, 4), firstScreenRows.subList(0, 4));
        assertEquals(Arrays.asList("Remote Tone Three", "Remote Tone Four"), firstScreenRows.subList(4, 6));
    }
}
