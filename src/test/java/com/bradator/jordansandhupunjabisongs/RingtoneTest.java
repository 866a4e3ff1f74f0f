/*
 * Drives the flow that sets a track as ringtone, notification or alarm sound from the list's
 * context menu, answering the system as a user would. open boots the phone, launches the screen,
 * records SetRingtoneService's RINGTONE_SET and ERROR broadcasts in answers, and waits until the
 * list is full and the playlist manager has gone. select sends a context item whose group id
 * carries the sound type and whose id carries the row. click presses a button on the latest
 * dialog. returnFromSettings and answerStorage take the next started intent, set the grants
 * through grant and feed a result back to the screen. A test chains these in the order the screen
 * asks, then waits for the default sound URI to change or for a broadcast.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from its context menu, with the
 * system's write-settings grant and storage permission answered as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The three sound types the first test loops over, each with both rows.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * Prefix of SetRingtoneService's broadcast actions and of its error message extra.
     */
    private static final String SERVICE = "com.bradator.jordansandhupunjabisongs.SetRingtoneService.";

    private Phone phone;
    private Audio266874 screen;
    /**
     * Every RINGTONE_SET or ERROR broadcast, in arrival order; tests expect at most one.
     */
    private final List<Intent> answers = new ArrayList<>();

    private void open() throws Exception {
        phone = Phone.boot();
        screen = phone.launch(Audio266874.class).get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Also waits for the playlist manager service to be gone, so its background work does not
        // overlap the ringtone steps.
        assertTrue(phone.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
                && phone.service(Audio266874_PlaylistManager.class) == null, 15000));  // expanded, manager done
    }

    /** The system's answers: the write-settings grant and the storage permission. */
    private void grant(boolean writeSettings, boolean storage) {
        // Write-settings is an app-op, not a runtime permission, so its grant is set as the op's
        // mode for this app's uid and package.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage)
            shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        else
            shadowOf(screen.getApplication()).denyPermissions(STORAGE);
    }

    /** The context menu entry: group 1 ringtone, 2 notification, 3 alarm. */
    private void select(int type, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Row position is the item id; TYPE_RINGTONE and TYPE_NOTIFICATION are 1 and 2 and pass
        // through as groups, while TYPE_ALARM (4) maps to group 3.
        item.setGroupId(type == RingtoneManager.TYPE_ALARM ? 3 : type);
        // The screen must report the item as handled, even when it only shows a toast.
        assertTrue(screen.onContextItemSelected(item));
        phone.settle();
    }

    private void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here if no dialog is showing, rather than on a missing button.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        phone.settle();
    }

    /** The system's write-settings screen, for this app, returning with the grant given or not. */
    private void returnFromSettings(boolean granted) {
        // getNextStartedActivity removes the intent it returns and gives null when none was
        // started, which the decline test relies on.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.bradator.jordansandhupunjabisongs", settings.getDataString());
        // The result code is RESULT_CANCELED whether or not the grant was given, so only the
        // app-op mode set here tells the screen the answer.
        grant(granted, false);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        phone.settle();
    }

    /** The system's permission screen, opened by the screen's request, answered by the user. */
    private void answerStorage(boolean granted) {
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[]{STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Keeps write-settings allowed, so a later request after this one goes straight to the
        // storage step.
        grant(true, granted);
        // The result mirrors the system's: the permission names and a parallel array of results.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        phone.settle();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at end of stream; the stream passed in is closed when
            // reading ends.
            for (int count; (count = stream.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
    }

    @Test
    public void eachTypeFromAnAssetAndARemoteTrackBecomesTheDefaultSound() throws Exception {
        open();
        // Expected bytes for row 0, a bundled asset, and row 2, the remote track the server serves
        // from this folder.
        byte[][] files = {read(screen.getAssets().open("Audio266874/track1.wav")),
                read(new FileInputStream("stubs/server-files/remote1.wav"))};
        int[] rows = {0, 2};
        for (int type : TYPES) {
            for (int i = 0; i < rows.length; i++) {
                // Both grants are withdrawn each round, so every round walks the full dialog,
                // settings and storage chain.
                grant(false, false);
                Uri before = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
                select(type, rows[i]);
                click(DialogInterface.BUTTON_POSITIVE);
                returnFromSettings(true);
                answerStorage(true);
                // Compared with the previous URI so the second row for a type must replace the
                // first row's sound, not just leave it in place.
                assertTrue(phone.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null
                        && !RingtoneManager.getActualDefaultRingtoneUri(screen, type).equals(before), 10000));
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
                assertArrayEquals(files[i], read(screen.getContentResolver().openInputStream(sound)));
            }
        }
    }

    @Test
    public void decliningAnyStepClearsTheRequest() throws Exception {
        open();
        int alarm = RingtoneManager.TYPE_ALARM;
        grant(false, false);
        select(alarm, 0);
        // Declining the first dialog starts nothing at all.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        select(alarm, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // A denied write-settings grant ends the request before any storage request.
        returnFromSettings(false);
        assertNull(shadowOf(screen).getNextStartedActivity());
        select(alarm, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        returnFromSettings(true);
        // After this, write-settings stays allowed, so the later attempts skip the settings
        // screen.
        answerStorage(false);
        // The system asks for a rationale first: Cancel ends it, OK makes the request.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(alarm, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        select(alarm, 0);
        // With write-settings allowed, OK on the rationale dialog leads straight to the storage
        // request.
        click(DialogInterface.BUTTON_POSITIVE);
        answerStorage(true);
        assertTrue(phone.until(() -> !answers.isEmpty(), 10000));
        // Only the last attempt reaches the service; none of the declined ones sent a broadcast.
        assertEquals(1, answers.size());
        assertEquals(SERVICE + "RINGTONE_SET", answers.get(0).getAction());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, alarm) != null);
    }

    @Test
    public void errorsTheScreenChecksShowTheirToasts() throws Exception {
        open();
        grant(true, true);
        // Row 3 is the live radio entry, which can't be an alarm sound.
        select(RingtoneManager.TYPE_ALARM, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Row 99 is past the six rows, so no track is found.
        select(RingtoneManager.TYPE_ALARM, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With the phone type set to none, a ringtone is refused.
        select(RingtoneManager.TYPE_RINGTONE, 0);
        assertEquals("This device has no telephony, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the notification sound has nowhere to be saved.
        select(RingtoneManager.TYPE_NOTIFICATION, 0);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        phone.settle();
        // Each error stops at a toast, so the service never answers.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aTrackTheServiceCannotFetchIsAnErrorAndChangesNothing() throws Exception {
        open();
        grant(true, true);
        AudioItem remote = (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // Points the remote row's item at a file the server does not have, so fetching fails.
        remote.fileUrl = "http://localhost:8765/tracks/nope.wav";
        // With both grants given, the selection goes straight to the service with no dialogs.
        select(RingtoneManager.TYPE_ALARM, 2);
        assertTrue(phone.until(() -> !answers.isEmpty(), 10000));
        assertEquals(SERVICE + "ERROR", answers.get(0).getAction());
        assertEquals("Unable to set the alarm sound.", answers.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // The failed fetch leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
