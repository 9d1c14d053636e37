/*
 * Tests the personal-cloud flavour against a local server over a temp folder that accepts one
 * fixed user and password. Covered are the sign-in screen, the folder chooser, the alarm-driven
 * download service and the main screen's download switch. signIn fills in the sign-in form,
 * presses the button and waits until the screen finishes or a new dialog appears; a successful
 * sign-in leaves kPersonalCloudToken in the app's preferences. Tests that use the chooser or the
 * service sign in first. openChooser passes the chooser's own sign-in request through signIn and
 * returns the result to the chooser, and waitFor polls until the label and an enabled Select
 * button show that a listing is done.
 */
package com.galmelin.btspersonalcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.drivedownload.MainActivity;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import resources.Ids;
import standin.PersonalCloudServer;
import testsupport.FolderDocumentsProvider;
import testsupport.ProgressLog;
import testsupport.SyncScenario;
import testsupport.TestStatics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class PersonalCloudTest {
    static final String USER = "tester";
    static final String PASSWORD = "s3cret";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private PersonalCloudServer server;
    private File remote;
    private ProgressLog progress;

    @Before
    public void setUp() throws Exception {
        TestStatics.reset();
        remote = temp.newFolder("remote");
        SyncScenario.writeTree(new File(remote, "Photos"), "my sub");
        // Port 0 picks a free port, and the server checks requests against USER and PASSWORD.
        server = new PersonalCloudServer(remote, 0, USER, PASSWORD);
        progress = ProgressLog.register(context);
        // Download is enabled so the alarm receiver acts on the alarms below.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("kEnableDownload", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types the server's URL, the user and a password into the sign-in screen and presses Sign in. */
    private SigninPersonalCloudActivity signIn(Intent intent, String password) {
        // The intent is either the chooser's request or a blank one when a test only needs the
        // token.
        SigninPersonalCloudActivity signin = Robolectric.buildActivity(SigninPersonalCloudActivity.class, intent).setup().get();
        ((EditText) signin.findViewById(ViewIds.personal_cloud_url)).setText("http://127.0.0.1:" + server.getPort() + "/cloud");
        ((EditText) signin.findViewById(ViewIds.personal_cloud_username)).setText(USER);
        ((EditText) signin.findViewById(ViewIds.personal_cloud_password)).setText(password);
        // The dialog shown before the click is recorded so that only a new dialog, or the screen
        // finishing, ends the wait.
        Object shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        signin.findViewById(ViewIds.login_button).performClick();
        // Finishing signals success and a new dialog signals failure, so callers tell them apart
        // by isFinishing.
        ProgressLog.waitUntil(() -> signin.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
        return signin;
    }

    private String token() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("kPersonalCloudToken", null);
    }

    @Test
    public void signInStoresTheTokenAndAWrongPasswordFails() {
        SigninPersonalCloudActivity failed = signIn(new Intent(), "wrong");
        assertEquals("Login Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(token());
        // A failed sign-in stores no token and leaves the screen open for another try.
        assertTrue(!failed.isFinishing());

        SigninPersonalCloudActivity signin = signIn(new Intent(), PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
        // A successful sign-in stores a 64-character token.
        assertEquals(64, token().length());
    }

    private ChoosePersonalCloudFolderActivity chooser;

    private ListView folders() {
        return chooser.findViewById(ViewIds.folderList);
    }

    private String label() {
        return ((TextView) chooser.findViewById(ViewIds.folderNameText)).getText().toString();
    }

    /**
     * Select is enabled only when a load has finished, so this wait does not return on a label
     * change alone.
     */
    private void waitFor(String name) {
        ProgressLog.waitUntil(() -> label().equals(name) && chooser.findViewById(ViewIds.selectButton).isEnabled());
    }

    /** The chooser asks for sign-in; the sign-in screen's answer brings the root folder. */
    private void openChooser() {
        chooser = Robolectric.buildActivity(ChoosePersonalCloudFolderActivity.class).setup().get();
        // Creating the chooser without a token starts the sign-in screen for a result, and the
        // class check makes sure that is what was started.
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(SigninPersonalCloudActivity.class.getName(), request.getComponent().getClassName());
        signIn(request, PASSWORD);
        // The chooser gets RESULT_OK with no data intent, so it must pick up the sign-in from the
        // stored token.
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, null);
        waitFor("My Personal Cloud");
    }

    @Test
    public void chooserBrowsesAndSelectsAFolder() throws Exception {
        openChooser();
        assertEquals(1, folders().getAdapter().getCount());
        folders().performItemClick(null, 0, 0);
        waitFor("Photos");
        assertEquals("/Photos/my sub", ((RemoteFile) folders().getAdapter().getItem(0)).getRemotePath());
        assertEquals(1, ((ListView) chooser.findViewById(ViewIds.fileList)).getAdapter().getCount());

        chooser.findViewById(ViewIds.upButton).performClick();
        waitFor("My Personal Cloud");
        new File(remote, "Music").mkdir();
        // A sparse file of 3L << 30 = 3221225472 bytes is larger than Integer.MAX_VALUE
        // (2147483647), so the later length check fails if the size goes through an int.
        try (RandomAccessFile big = new RandomAccessFile(new File(remote, "big.bin"), "rw")) {
            big.setLength(3L << 30);
        }
        chooser.findViewById(ViewIds.reloadButton).performClick();
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 2);
        // big.bin is the only root file, so it is entry 0 of the file list.
        assertEquals(3L << 30, ((RemoteFile) ((ListView) chooser.findViewById(ViewIds.fileList)).getAdapter().getItem(0)).getLength());
        // Position 1 is expected to be Photos, with Music before it.
        folders().performItemClick(null, 1, 0);
        waitFor("Photos");

        chooser.findViewById(ViewIds.selectButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("/Photos", result.getStringExtra("com.galmelin.btsdrive.kFolderName"));
        // The returned folder ID starts with "d-", the same prefix as the "d-1" used in the
        // alarms.
        assertTrue(result.getStringExtra("com.galmelin.btsdrive.kFolderID").startsWith("d-"));
        assertEquals(USER, result.getStringExtra("com.galmelin.btsdrive.kAccountName"));
        assertEquals("personalcloud", result.getStringExtra("com.galmelin.btsdrive.kAccountType"));
    }

    @Test
    public void signOutShowsSignInAndCancelReturnsNoFolder() {
        openChooser();
        chooser.findViewById(ViewIds.signOutButton).performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(ViewIds.signInButton).getVisibility());
        // Signing out also removes the stored token.
        assertNull(token());
        chooser.findViewById(ViewIds.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertNull(shadowOf(chooser).getResultIntent().getStringExtra("com.galmelin.btsdrive.kFolderID"));
    }

    @Test
    public void aServerThatIsDownGivesDriveNotReady() {
        // A token is stored first, so the chooser created after the server stops tries to list at
        // once instead of asking for sign-in.
        signIn(new Intent(), PASSWORD);
        server.stop();
        chooser = Robolectric.buildActivity(ChoosePersonalCloudFolderActivity.class).setup().get();
        ProgressLog.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Drive not ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Sign-out and Cancel stay usable after the failure, and Select stays off.
        assertTrue(chooser.findViewById(ViewIds.signOutButton).isEnabled() && chooser.findViewById(ViewIds.cancelButton).isEnabled());
        assertFalse(chooser.findViewById(ViewIds.selectButton).isEnabled());
    }

    private List<Intent> runAlarm(String localPath, String localUri, boolean preDelete) {
        // The folder is addressed by ID "d-1" and name "/Photos"; the account is only the user
        // name, with the token from signIn.
        Intent alarm = SyncScenario.alarm(context, VKDriveAlarmReceiver.class, "personalcloud", USER, "d-1", "/Photos",
                localPath, localUri, preDelete, true);
        return SyncScenario.runChain(context, new VKDriveAlarmReceiver(), alarm, DownloadPersonalCloudFolderService.class, progress, 101);
    }

    @Test
    public void alarmRunsTheServiceWhichMirrorsTheFolderIntoALocalPath() throws Exception {
        signIn(new Intent(), PASSWORD);
        File local = new File(temp.getRoot(), "local");
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "my sub", () -> runAlarm(local.getAbsolutePath(), null, false));
        SyncScenario.assertNextAlarm(context, VKDriveAlarmReceiver.class, USER);

        // With the server down the listing fails, and the local copy stays.
        server.stop();
        // The listing fails with the server stopped, so the files already mirrored must remain.
        runAlarm(local.getAbsolutePath(), null, false);
        assertTrue(new File(local, "my sub/deep/c.txt").exists());
    }

    @Test
    public void turningDownloadingOffOnTheMainScreenStopsTheSyncAndItsAlarm() throws Exception {
        signIn(new Intent(), PASSWORD);
        File local = new File(temp.getRoot(), "local");
        // These preferences describe a chosen folder and local path, enough for the main screen to
        // schedule the sync alarm on creation.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("com.galmelin.btsdrive.kFolderID", "d-1")
                .putString("com.galmelin.btsdrive.kFolderName", "/Photos").putString("com.galmelin.btsdrive.kAccountName", USER)
                .putString("com.galmelin.btsdrive.kAccountType", "personalcloud").putString("com.galmelin.btsdrive.kLocalPath", local.getAbsolutePath()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The chain is driven by the intent saved in the scheduled alarm's PendingIntent, so it
        // runs exactly what the main screen scheduled.
        SyncScenario.runChain(context, new VKDriveAlarmReceiver(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent(),
                DownloadPersonalCloudFolderService.class, progress, 101);
        assertTrue(new File(local, "a.txt").exists());

        // Toggling the switch off starts the service; running that start command is what must
        // cancel the pending alarm.
        main.findViewById(Ids.enableDownloadSwitch).performClick();
        Robolectric.buildService(DownloadPersonalCloudFolderService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 2);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void preDeleteSyncMirrorsIntoADocumentTree() throws Exception {
        signIn(new Intent(), PASSWORD);
        File local = temp.newFolder("tree");
        Uri tree = FolderDocumentsProvider.install(local);
        // Mirrors into a document tree with preDelete on, repeating the four-run scenario that
        // SyncScenario checks.
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "my sub", () -> runAlarm(null, tree.toString(), true));
    }

    @Test
    public void alarmForAnotherAccountTypeStartsNoService() {
        // A "webdav" account type is not handled here, so no service may be started.
        new VKDriveAlarmReceiver().onReceive(context, new Intent().putExtra("com.galmelin.btsdrive.kAccountType", "webdav")
                .putExtra("kEnableDownload", true));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
