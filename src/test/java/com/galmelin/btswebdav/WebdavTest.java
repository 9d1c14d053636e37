/*
 * Runs the WebDAV sign-in screen, the folder chooser and the alarm-started download service under
 * Robolectric, against a DavServer that serves a temporary folder tree over HTTP. Before each
 * test, setUp resets shared statics, writes a Photos tree into the remote folder, starts the
 * server and turns downloading on; tearDown stops the server. Sign-in stores a token in the app's
 * preference file, and both the chooser and the alarm chain read that token. For that reason most
 * tests sign in first and wait for the token. Work finishes off the main thread, so steps poll
 * with ProgressLog.waitUntil instead of asserting at once.
 */
package com.galmelin.btswebdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.List;

import testsupport.DavServer;
import testsupport.FolderDocumentsProvider;
import testsupport.ProgressLog;
import testsupport.SyncScenario;
import testsupport.TestStatics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class WebdavTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The same Application the built activities use, so preferences written or read here are the
     * ones the app sees.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Started fresh in setUp; it serves the remote folder at path "/" and its url() is what the
     * screens are given.
     */
    private DavServer server;
    /**
     * The folder the server lists; tests change it on disk (adding Music, making folders
     * unreadable) to change what the server returns.
     */
    private File remote;
    private ProgressLog progress;

    @Before
    public void setUp() throws Exception {
        // Static state is cleared before anything is built, so nothing carries over from an
        // earlier test.
        TestStatics.reset();
        remote = temp.newFolder("remote");
        // Later assertions rely on this layout: Photos holds one file and the folder "my sub", and
        // "my sub" holds deep/c.txt.
        SyncScenario.writeTree(new File(remote, "Photos"), "my sub");
        server = new DavServer(temp.newFolder("run"), "/", remote);
        progress = ProgressLog.register(context);
        // The key is written into the same preference file that token() reads, so the alarm tests
        // run with downloading already on.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("kEnableDownload", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Types the server's URL, the user and a password into the sign-in screen and presses Sign in. */
    private SigninWebdavActivity signIn(Intent intent, String password) {
        SigninWebdavActivity signin = Robolectric.buildActivity(SigninWebdavActivity.class, intent).setup().get();
        ((EditText) signin.findViewById(R.id.webdav_url)).setText(server.url());
        ((EditText) signin.findViewById(R.id.webdav_username)).setText(DavServer.USER);
        ((EditText) signin.findViewById(R.id.webdav_password)).setText(password);
        // The last dialog is noted before the click, so a dialog from an earlier sign-in is not
        // taken as this attempt's failure.
        Object shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        signin.findViewById(R.id.login_button).performClick();
        // A successful sign-in finishes the activity and a failed one shows a new alert, so the
        // wait ends on either outcome.
        ProgressLog.waitUntil(() -> signin.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
        return signin;
    }

    private String token() {
        // Returns null until a sign-in has succeeded and again after sign-out.
        return context.getSharedPreferences(context.getPackageName(), 0).getString("kWebdavToken", null);
    }

    @Test
    public void signInStoresTheTokenAndAWrongPasswordFails() {
        signIn(new Intent(), "wrong");
        // A wrong password shows the "Login Failed" alert and stores no token.
        assertEquals("Login Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(token());

        SigninWebdavActivity signin = signIn(new Intent(), DavServer.PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
        // The result code is set before the token is saved, so the token is polled for.
        ProgressLog.waitUntil(() -> token() != null);
        // The stored token is not the plain password; decrypt turns it back into the password that
        // was typed.
        assertEquals(DavServer.PASSWORD, SigninWebdavActivity.decrypt(token()));
    }

    /**
     * Set by openChooser or built directly in the server-down test; the helpers below all read
     * from it.
     */
    private ChooseWebdavFolderActivity chooser;

    private ListView folders() {
        return chooser.findViewById(R.id.choose_folder_list);
    }

    private String label() {
        return ((TextView) chooser.findViewById(R.id.choose_folder_name_view)).getText().toString();
    }

    private void waitFor(String name) {
        // Waits for both conditions because the label can change before a listing settles, and the
        // select button is enabled only once it has.
        ProgressLog.waitUntil(() -> label().equals(name) && chooser.findViewById(R.id.choose_folder_select_button).isEnabled());
    }

    private void openChooser() {
        // With no token saved, the chooser's first act is to start the sign-in screen for a
        // result.
        chooser = Robolectric.buildActivity(ChooseWebdavFolderActivity.class).setup().get();
        Intent request = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(SigninWebdavActivity.class.getName(), request.getComponent().getClassName());
        // The sign-in runs with the chooser's own request intent, as it would in the app.
        signIn(request, DavServer.PASSWORD);
        ProgressLog.waitUntil(() -> token() != null);
        // The OK result is handed back only after the token exists, so the chooser can list the
        // root, which it labels "My Webdav".
        shadowOf(chooser).receiveResult(request, Activity.RESULT_OK, null);
        waitFor("My Webdav");
    }

    @Test
    public void chooserBrowsesAndSelectsAFolder() {
        openChooser();
        // The root holds only Photos.
        assertEquals(1, folders().getAdapter().getCount());
        folders().performItemClick(null, 0, 0);
        waitFor("Photos");
        // Folder paths come back absolute with a trailing slash.
        assertEquals("/Photos/my sub/", ((RemoteFile) folders().getAdapter().getItem(0)).getRemotePath());
        // The one file written directly in Photos.
        assertEquals(1, ((ListView) chooser.findViewById(R.id.choose_file_list)).getAdapter().getCount());

        chooser.findViewById(R.id.choose_folder_up_button).performClick();
        waitFor("My Webdav");
        // Music is created on disk behind the chooser's back, so only the refresh can make it
        // appear.
        new File(remote, "Music").mkdir();
        chooser.findViewById(R.id.refresh_button).performClick();
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 2);
        // The order of the two folders is not assumed; whichever row is Photos is picked.
        int photos = ((RemoteFile) folders().getAdapter().getItem(0)).getRemotePath().contains("Photos") ? 0 : 1;
        folders().performItemClick(null, photos, 0);
        waitFor("Photos");

        chooser.findViewById(R.id.choose_folder_select_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The folder name is the server-relative path, and the folder ID is the server URL plus
        // that path, e.g. url() + "/Photos/".
        assertEquals("/Photos/", result.getStringExtra("com.galmelin.btsdrive.kFolderName"));
        assertEquals(server.url() + "/Photos/", result.getStringExtra("com.galmelin.btsdrive.kFolderID"));
        assertEquals(DavServer.USER, result.getStringExtra("com.galmelin.btsdrive.kAccountName"));
        assertEquals("webdav", result.getStringExtra("com.galmelin.btsdrive.kAccountType"));
    }

    @Test
    public void signOutShowsSignInAndCancelReturnsNoFolder() {
        openChooser();
        chooser.findViewById(R.id.sign_out_button).performClick();
        // After sign-out the sign-in button shows again and the token is gone.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.sign_in_button).getVisibility());
        assertNull(token());
        // Refresh after sign-out asks for a sign-in instead of listing with the old password.
        chooser.findViewById(R.id.refresh_button).performClick();
        // Refresh starts the sign-in screen for a result instead of listing.
        assertEquals(SigninWebdavActivity.class.getName(), shadowOf(chooser).getNextStartedActivityForResult().intent.getComponent().getClassName());
        chooser.findViewById(R.id.choose_folder_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        // Cancel returns RESULT_CANCELED with no folder ID in its result intent.
        assertNull(shadowOf(chooser).getResultIntent().getStringExtra("com.galmelin.btsdrive.kFolderID"));
    }

    @Test
    public void aServerThatIsDownGivesDriveNotReadyWithNoFolderToSelect() throws Exception {
        // The token is saved while the server is up, then the server is stopped, so the chooser
        // opens with credentials but cannot list anything.
        signIn(new Intent(), DavServer.PASSWORD);
        ProgressLog.waitUntil(() -> token() != null);
        server.stop();
        chooser = Robolectric.buildActivity(ChooseWebdavFolderActivity.class).setup().get();
        ProgressLog.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Drive not ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(chooser.findViewById(R.id.choose_folder_cancel_button).isEnabled());
        // Cancel stays available so the user can leave, while select stays disabled because no
        // folder was loaded.
        assertFalse(chooser.findViewById(R.id.choose_folder_select_button).isEnabled());
    }

    @Test
    public void aFolderThatCannotBeListedIsShownEmptyAndTheControlsComeBack() {
        openChooser();
        folders().performItemClick(null, 0, 0);
        waitFor("Photos");
        // The server can read the folder's own entry but not its contents
        new File(remote, "Photos/my sub").setReadable(false, false);
        folders().performItemClick(null, 0, 0);
        ProgressLog.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The label still moves to the folder that failed, even though its listing showed an
        // error.
        waitFor("my sub");
        assertEquals(0, folders().getAdapter().getCount());
        assertEquals(0, ((ListView) chooser.findViewById(R.id.choose_file_list)).getAdapter().getCount());
        // The up button is enabled again, so the user is not stuck in the empty folder.
        assertTrue(chooser.findViewById(R.id.choose_folder_up_button).isEnabled());
    }

    private List<Intent> runAlarm(String localPath, String localUri, boolean preDelete) {
        // Builds an alarm for the webdav account that points at /Photos/ on this server, with the
        // local target given either as a path or as a document-tree URI.
        Intent alarm = SyncScenario.alarm(context, VKDriveAlarmReceiver.class, "webdav", DavServer.USER,
                server.url() + "/Photos/", "/Photos/", localPath, localUri, preDelete, true);
        // Runs the receiver, then the service it starts, with progress reports collected in
        // progress; returns the intents the chain produced.
        return SyncScenario.runChain(context, new VKDriveAlarmReceiver(), alarm, DownloadWebdavFolderService.class, progress, 101);
    }

    @Test
    public void alarmRunsTheServiceWhichMirrorsTheFolderIntoALocalPath() throws Exception {
        signIn(new Intent(), DavServer.PASSWORD);
        ProgressLog.waitUntil(() -> token() != null);
        File local = new File(temp.getRoot(), "local");
        // Uses the plain-path form: a local path, no URI and no pre-delete.
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "my sub", () -> runAlarm(local.getAbsolutePath(), null, false));
        // After syncing, another alarm must be scheduled for the same user.
        SyncScenario.assertNextAlarm(context, VKDriveAlarmReceiver.class, DavServer.USER);
    }

    @Test
    public void preDeleteSyncMirrorsIntoADocumentTree() throws Exception {
        signIn(new Intent(), DavServer.PASSWORD);
        ProgressLog.waitUntil(() -> token() != null);
        File local = temp.newFolder("tree");
        // The local folder is exposed as a document tree, and its URI is passed instead of a path.
        Uri tree = FolderDocumentsProvider.install(local);
        // Pre-delete is on, so local files missing from the server may be removed by the sync.
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "my sub", () -> runAlarm(null, tree.toString(), true));

        // A folder the server cannot list leaves its local copy in place.
        new File(remote, "Photos/my sub/deep").setReadable(false, false);
        // Even with pre-delete on, an unlistable remote folder removes nothing; c.txt under deep
        // stays.
        runAlarm(null, tree.toString(), true);
        assertTrue(new File(local, "my sub/deep/c.txt").exists());
    }

    @Test
    public void alarmForAnotherAccountTypeStartsNoService() {
        // Downloading is enabled, but the account type belongs to another service, so this
        // receiver must not react.
        new VKDriveAlarmReceiver().onReceive(context, new Intent().putExtra("com.galmelin.btsdrive.kAccountType", "nextcloud")
                .putExtra("kEnableDownload", true));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
