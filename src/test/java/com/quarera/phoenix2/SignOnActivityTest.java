/*
 * Robolectric tests for SignOnActivity's toolbar actions against a stub order server that
 * TestSupport starts before and stops after each test, with ProgramConfig cleared first so no
 * program is loaded. Tests pick menu items through select, follow the started intents into
 * PrefActivity and MainActivity, and wait for background work with TestSupport.idleUntil. Result
 * dialogs are read through dialogMessage. The tests cover entering server credentials, downloading
 * a program and signing on by clerk code, failed downloads, device registration, the update flow
 * with its storage permission request, and dropping the Bluetooth printer link on resume.
 */
package com.quarera.phoenix2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.bluetooth.BluetoothConnection;
import app.model.ProgramConfig;
import app.order.OrderTrack;
import stubs.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class SignOnActivityTest {

    private ActivityController<SignOnActivity> controller;
    private SignOnActivity activity;

    @Before
    public void setUp() throws Exception {
        // ProgramConfig is a single shared instance, so clearing it keeps clerks loaded by an
        // earlier test out of this one.
        ProgramConfig.instance().clear();
        TestSupport.startServer();
        controller = Robolectric.buildActivity(SignOnActivity.class).setup();
        activity = controller.get();
        // Runs work posted while the activity was set up before any test touches it.
        ShadowLooper.shadowMainLooper().idle();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Invokes the toolbar menu item with this id as a tap would, with no extra flags.
     */
    private void select(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Types the code and taps Sign on (or the keyboard's Go); the started activity, or null. */
    private Intent signOn(String code, boolean go) {
        EditText field = activity.findViewById(R.id.clerk_code);
        field.setText(code);
        if (go) {
            // IME_ACTION_GO stands in for the keyboard's Go key.
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
        } else {
            activity.findViewById(R.id.sign_on).performClick();
        }
        // The field is emptied after every attempt, including rejected codes such as "" and
        // "9999".
        assertEquals("", field.getText().toString());
        // getNextStartedActivity removes the intent it returns, so null means this attempt started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The message of the dialog shown last, once it is not the progress dialog any more. */
    private static String dialogMessage() throws Exception {
        // A progress dialog shows first while the work runs, so the wait lasts until the latest
        // dialog is a showing non-progress one.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Enters a value in a text setting through its edit dialog, as the user does. */
    private static void edit(PreferenceFragmentCompat fragment, String key, String text) {
        // Opening the dialog through the fragment only queues a dialog fragment; executing pending
        // transactions shows it now so it is the latest dialog.
        fragment.onDisplayPreferenceDialog(fragment.findPreference(key));
        fragment.getParentFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // The positive button saves the text, and the idle lets the change listeners and summary
        // update run.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.shadowMainLooper().idle();
    }

    @Test
    public void settingsDownloadAndSignOnOpenTheClerksMainScreen() throws Exception {
        // Starting from empty preferences means only the values entered below are set.
        App.getPreferences().edit().clear().commit();
        select(R.id.settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, settings).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content);
        edit(fragment, "server", " 127.0.0.1 ");
        edit(fragment, "user", "phoenix ");
        edit(fragment, "password", "phoenix");
        assertEquals("127.0.0.1", App.getPreferences().getString("server", null));
        assertEquals("127.0.0.1", ((EditTextPreference) fragment.findPreference("server")).getSummary());
        assertEquals("phoenix", App.getPreferences().getString("user", null));

        select(R.id.download);
        // Waits until clerks have been loaded and AX.prg is no longer in the app's files
        // directory.
        TestSupport.idleUntil(() -> !ProgramConfig.instance().getClerks().isEmpty() && !activity.getFileStreamPath("AX.prg").exists());
        ProgramConfig.instance().clear();
        // Because the config was just cleared, the clerks used below can only come from what the
        // recreated activity loads.
        activity = controller.recreate().get();     // the saved program is loaded again
        assertNull(signOn("", false));
        assertNull(signOn("9999", false));
        // Back on the sign-on screen does not finish it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Intent main = signOn("1002", true);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Code 1002 signs on clerk 2, whose name "Ben" the main screen then shows as its title.
        assertEquals(2, OrderTrack.getInstance().getClerk());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Ben", mainActivity.getSupportActionBar().getTitle());
        assertEquals(2, ((TabLayout) mainActivity.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void failedDownloadShowsTheNetworkError() throws Exception {
        // A wrong password makes the download end in the network error with no clerks loaded.
        App.getPreferences().edit().putString("password", "wrong").commit();
        select(R.id.download);
        assertTrue(dialogMessage().startsWith("A network error has occurred."));
        assertTrue(ProgramConfig.instance().getClerks().isEmpty());

        // a file that the server lacks fails the download too
        ShadowDialog.getLatestDialog().dismiss();
        // The shared stub server is stopped so a second OrderServer, rooted at a temp directory
        // holding only a copy of AX.prg, can take its place.
        TestSupport.stopServer();
        File shop = Files.createTempDirectory("shop").toFile();
        Files.copy(Paths.get("stubs/data/AX.prg"), shop.toPath().resolve("AX.prg"));
        OrderServer server = new OrderServer(shop);
        server.start();
        try {
            App.getPreferences().edit().putString("password", OrderServer.FTP_USER).commit();
            select(R.id.download);
            assertTrue(dialogMessage().startsWith("A network error has occurred."));
            assertTrue(ProgramConfig.instance().getClerks().isEmpty());
        } finally {
            // Stopping in finally shuts this server down even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void registrationShowsTheServersMessage() throws Exception {
        select(R.id.registration);
        assertEquals("Device 00:a1:b2:c3:d4:e5 registered", dialogMessage());
    }

    /** Answers the storage permission request as the system does. */
    private void answerPermission(int result) {
        // answerPermission checks that WRITE_EXTERNAL_STORAGE was the permission asked for before
        // it delivers the answer.
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request appears as an activity started for result, and its intent is kept
        // so the answer can be matched to it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same start is also dropped from the plain started list, so a later
        // getNextStartedActivity sees only newer starts such as the installer.
        shadowOf(activity).getNextStartedActivity();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting on the application makes later permission checks agree with the result
            // delivered next.
            shadowOf(activity.getApplication()).grantPermissions(storage);
        }
        // The answer arrives in the installer-style extras of permission names and result codes,
        // one result per name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
    }

    @Test
    public void updateAsksForStorageThenDownloadsAndOpensTheInstaller() throws Exception {
        select(R.id.update);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denied request shows no dialog and starts no download.
        assertNull(ShadowDialog.getLatestDialog());

        select(R.id.update);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through a content URI under the app's provider authority rather than
        // a file path.
        assertEquals("content://com.quarera.phoenix2.provider/external/phoenix2.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The downloaded file must be the same size as the stub server's APK.
        assertEquals(new File("stubs/data/phoenix2.apk").length(), new File(Environment.getExternalStorageDirectory(), "phoenix2.apk").length());
    }

    @Test
    public void returningToSignOnDropsThePrinterLink() throws Exception {
        BluetoothConnection.getInstance().connect("00:11:22:33:44:55");
        assertTrue(BluetoothConnection.getInstance().isConnected());
        // A pause and resume of the sign-on screen is enough to close the connection.
        controller.pause().resume();
        assertFalse(BluetoothConnection.getInstance().isConnected());
    }
}
