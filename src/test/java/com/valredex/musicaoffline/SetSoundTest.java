/*
 * Robolectric tests for turning a playlist row into the ringtone, notification or alarm sound
 * through the row's context menu. Each test starts from a fresh Device, arranges permissions, app
 * ops, storage or phone state, calls open() to build the screen, picks menu entries by row and
 * title, and then checks what RingtoneManager reports as the default for the type. Most
 * arrangements are made before open(). The unmounted storage and the missing telephony are set
 * after the screen is up, so those cases show the screen checking at pick or long-press time.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {

    private Device device;
    /**
     * Set only by open(), so it stays null in a test until that is called.
     */
    private Audio523996 screen;

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visibility before settle
        // runs, so its menus can be used straight after.
        screen = Robolectric.buildActivity(Audio523996.class).setup().get();
        device.settle();
    }

    private Uri sound(int type) {
        // Reads the type's current default from system settings; it is null when nothing has been
        // set, which the refusal tests rely on.
        return RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
    }

    @Test
    public void bundledTrackBecomesEachDefaultSound() throws IOException {
        // Storage is granted up front so no permission request stands between the picks and the
        // copy. With no saved playlist, rows 0, 1 and 2 are the bundled morning.wav, river.wav and
        // night.wav, as the checks below show.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        Device.pick(screen, 0, "Set as ringtone");
        Device.pick(screen, 1, "Set as notification sound");
        Device.pick(screen, 2, "Set as alarm sound");
        device.settle();
        assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "river.wav");
        assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "night.wav");
    }

    /**
     * The default sound of the type is a copy of the track in the type's folder.
     */
    private void assertSound(int type, String directory, String name) throws IOException {
        // A RELATIVE_PATH such as "Ringtones/" becomes "Ringtones" after the replace below, which
        // matches Environment.DIRECTORY_RINGTONES.
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME};
        try (Cursor found = device.app.getContentResolver().query(sound(type), columns, null, null, null)) {
            // A false here means the default URI names no MediaStore row.
            assertTrue(found.moveToFirst());
            assertEquals(directory, found.getString(0).replace("/", ""));
            assertEquals(name, found.getString(1));
        }
        // The asset is opened by the stored display name and must match the stored copy byte for
        // byte, so the copy keeps both the track's file name and its content.
        assertArrayEquals(Device.readAll(device.app.getAssets().open(name)),
                          Device.readAll(device.app.getContentResolver().openInputStream(sound(type))));
    }

    @Test
    public void thePermissionDialogsLeadToTheSound() {
        AppOpsManager appOps = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings app op starts as errored, so the app lacks permission to change
        // system settings; the rationale flag below makes the storage request explain itself
        // before asking.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        Device.pick(screen, 0, "Set as ringtone");
        confirm("Setting a sound needs permission to change system settings. Open the settings?");
        // The screen is expected to have opened the system's manage-write-settings screen for a
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is switched on before the OK result arrives, as a user granting it on that screen
        // would, so the flow can go on to the storage step.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        confirm("The track is copied to your storage to set it as a sound. Allow this?");
        // Request code 1 is the code these tests hand back to onRequestPermissionsResult.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request but never answers it, so the grant is made
        // and the result is passed to the screen by hand.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          new int[]{PackageManager.PERMISSION_GRANTED});
        device.settle();
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Answers yes to the dialog on the screen, which asks the given question.
     */
    private void confirm(String question) {
        // The latest dialog is the one answered; it must be the support library's AlertDialog for
        // the cast and the button lookup to work.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With storage denied, the pick requests the permission instead of copying, and a denied
        // result must leave the ringtone unset.
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        Device.pick(screen, 0, "Set as ringtone");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                     shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          new int[]{PackageManager.PERMISSION_DENIED});
        device.settle();
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void streamsAndMissingStorageAreRefusedWithAToast() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The saved playlist holds only a stream with an empty description, so row 0 is the stream
        // for both picks below.
        device.savePlaylist(Device.item("STREAM", "http://localhost/stream", "Radio", ""));
        open();
        Device.pick(screen, 0, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Storage is unmounted after the first pick. The second pick is on the same stream row,
        // yet it gets the storage message rather than the stream one, so for the notification
        // sound the storage check comes first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Device.pick(screen, 0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        device.settle();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void noRingtoneWithoutTelephony() {
        open();
        // With telephony the row menu has five entries. After the phone type is set to none it has
        // four, and pick returns false because no ringtone entry is left; the change shows on the
        // next long press without reopening the screen.
        assertTrue(Device.longPress(screen, 0).size() == 5);
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Device.pick(screen, 0, "Set as ringtone"));
        assertEquals(4, Device.longPress(screen, 0).size());
    }
}
