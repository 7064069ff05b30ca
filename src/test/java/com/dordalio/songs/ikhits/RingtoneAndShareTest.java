/*
 * Drives Audio535940 under Robolectric to check the sound and share entries of the row context
 * menu. Setting a ringtone, notification or alarm sound passes two gates in order: write-settings
 * access, reached through the system settings screen, and then the storage permission. The result
 * is checked by reading the default sound's MediaStore entry. Other tests check the refusals: a
 * live stream, removed storage, no phone service and a declined permission. Every test starts from
 * a newly launched activity that already holds the storage permission.
 */
package com.dordalio.songs.ikhits;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class RingtoneAndShareTest
{
    private Host host;
    private Audio535940 activity;

    @Before
    public void launch()
    {
        host = new Host();
        activity = host.launch();
        // Storage starts out granted, so unless a test denies it, only the write-settings gate can
        // stand in its way.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sets the app-op that decides whether this app may change system settings: MODE_ERRORED makes
     * the app ask first, and MODE_ALLOWED lets it write.
     */
    private void setWriteSettingsMode(int mode)
    {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Picks a sound entry on a row once the permissions are in place, waits until the default
     * sound of that type is set and returns its URI.
     */
    private Uri setAndWait(int row, String entry, int type)
    {
        Host.pickFromContextMenu(activity, row, entry);
        host.runUntil("the default sound", () -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds()
    {
        // The user first allows changing system settings, then storage after its rationale.
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        // Storage is denied and marked as needing a rationale, so the second gate shows an
        // explanation dialog before it asks.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Host.pickFromContextMenu(activity, 0, "Set as ringtone");
        // Confirms the first dialog, which must open the write-settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result is returned, as if the user had switched the
        // setting on that screen.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings result comes back, this positive button confirms the storage
        // rationale.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The storage request is expected to use request code 1, the same code the answer below is
        // delivered with.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the grant is passed straight
        // to the activity's callback.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertStored(ringtone, "Ringtones", "is_ringtone", 132344);

        assertStored(setAndWait(1, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION),
                     "Notifications", "is_notification", 132344);
        // All three rows are expected to yield a copied file of the same size.
        assertStored(setAndWait(2, "Set as alarm sound", RingtoneManager.TYPE_ALARM), "Alarms", "is_alarm", 132344);
    }

    /** The sound's MediaStore entry: its public folder, its flag and the copied file's size. */
    private void assertStored(Uri sound, String folder, String flag, long size)
    {
        try (Cursor entry = activity.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(folder, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flag)));
            assertEquals(size, new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length());
        }
    }

    @Test
    public void refusalsShowTheirToasts()
    {
        // Row 3 is the live stream, and it is refused with a toast before any permission step.
        Host.pickFromContextMenu(activity, 3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the ringtone is refused with a toast and no service may be
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.pickFromContextMenu(activity, 0, "Set as ringtone");
        assertEquals("No external storage to save the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void withoutPhoneServiceOnlyTheRingtoneIsRefused()
    {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // pickFromContextMenu is expected to throw AssertionError when the entry is missing. The
        // IllegalStateException is not caught by that handler, so the test fails if the entry was
        // found.
        try {
            Host.pickFromContextMenu(activity, 0, "Set as ringtone");
            throw new IllegalStateException("The ringtone entry is offered");
        } catch (AssertionError expected) {
            // No ringtone entry without phone service.
        }
        assertNotNull(setAndWait(0, "Set as notification sound", RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void decliningAPermissionSetsNothing()
    {
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        Host.pickFromContextMenu(activity, 0, "Set as ringtone");
        // Declines the write-settings dialog; after the queued work runs, no settings screen may
        // have been opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        // With settings allowed and storage denied, the pick reaches the storage request, which is
        // then answered with a denial.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.pickFromContextMenu(activity, 0, "Set as ringtone");
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // Neither refusal may leave a ringtone set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackDescription()
    {
        // Sets album, artist and year directly on the adapter's first item, so the share text is
        // expected to carry all three.
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.recycler)).getAdapter();
        AudioItem first = adapter.getItem(0);
        first.album = "Best";
        first.artist = "Band";
        first.year = "1999";
        Host.pickFromContextMenu(activity, 0, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The title is followed by album, artist and year, comma-separated, in parentheses.
        assertEquals("Listening to Tone A (Best, Band, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));

        Host.pickFromContextMenu(activity, 2, "Share");
        // This row's text is expected to end with the track's URL.
        assertEquals("Listening to Remote Tone http://localhost:8765/files/remote_tone.wav",
                     shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
