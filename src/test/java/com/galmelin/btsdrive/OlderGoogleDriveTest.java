/*
 * Runs the Google Drive folder chooser and download service under Robolectric against a local
 * DriveServer that serves a temporary folder. setUp builds the remote tree, registers a Google
 * account with a Drive-scoped token, and points the Drive client at the server through the
 * kDriveRootUrl preference that DriveSettings reads; tearDown stops the server. The chooser tests
 * press buttons and click list items, use ProgressLog.waitUntil to wait for background loads to
 * appear, and then check the result code and extras. The service test starts a sync, waits on the
 * progress log, and advances the main looper's clock to reach the next scheduled sync.
 */
package com.galmelin.btsdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.galmelin.btsgoogledrive.GoogleDriveSyncTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

import standin.DriveServer;
import testsupport.ProgressLog;
import testsupport.SyncScenario;

@RunWith(RobolectricTestRunner.class)
public class OlderGoogleDriveTest {
    /**
     * Used both when registering the account and for every simulated account pick, so chooser
     * results can be checked against it.
     */
    private static final String EMAIL = "tester@example.org";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private File remote;

    /**
     * Builds the extras an account picker returns; it plays the user's choice both in setUp and as
     * the sign-in result the chooser receives.
     */
    private static Intent chosen(String email) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    @Before
    public void setUp() throws Exception {
        remote = temp.newFolder("remote");
        // The remote root then holds only Photos, which is why the chooser's first listing has
        // exactly one entry.
        SyncScenario.writeTree(new File(remote, "Photos"), "sub");
        Account account = new Account(EMAIL, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        // The token value is the same one given to DriveServer below, so requests made with this
        // account carry the token the server was built with.
        AccountManager.get(context).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive", "token");
        // Port 0 is passed in, and the port actually in use is read back with getPort below.
        server = new DriveServer(remote, 0, "token");
        // commit writes synchronously, so the URL is in place before any activity or service reads
        // it; it ends with "/", as DriveSettings requires.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("kDriveRootUrl", "http://127.0.0.1:" + server.getPort() + "/").commit();
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignIn.getSignedInAccountFromIntent(chosen(EMAIL));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chooserBrowsesSignsOutAndInAndChoosesAFolder() {
        ChooseGoogleDriveFolderActivity chooser = Robolectric.buildActivity(ChooseGoogleDriveFolderActivity.class).setup().get();
        ListView folders = chooser.findViewById(R.id.folderListView);
        TextView name = chooser.findViewById(R.id.folderNameTextView);
        // The account is known, so opening already loads My Drive; Start loads it again, once that load is done.
        ProgressLog.waitUntil(() -> folders.getAdapter().getCount() == 1);
        chooser.findViewById(R.id.startButton).performClick();
        // The test waits for both the folder name and the enabled choose button before it goes on.
        ProgressLog.waitUntil(() -> name.getText().toString().equals("My Drive") && chooser.findViewById(R.id.chooseFolderButton).isEnabled());

        // Item 0 is Photos, the only folder at the root.
        folders.performItemClick(null, 0, 0);
        ProgressLog.waitUntil(() -> name.getText().toString().equals("Photos") && chooser.findViewById(R.id.previousButton).isEnabled());
        // Photos itself lists exactly one folder.
        assertEquals(1, folders.getAdapter().getCount());
        chooser.findViewById(R.id.previousButton).performClick();
        ProgressLog.waitUntil(() -> name.getText().toString().equals("My Drive") && chooser.findViewById(R.id.chooseFolderButton).isEnabled());

        chooser.findViewById(R.id.signoutButton).performClick();
        // Running the main looper's pending tasks lets sign-out finish before the sign-in button's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.signinButton).getVisibility());
        chooser.findViewById(R.id.signinButton).performClick();
        // Sign-in starts an activity for result; answering it with chosen(EMAIL) simulates the
        // user picking the account again.
        Intent signIn = shadowOf(chooser).getNextStartedActivityForResult().intent;
        shadowOf(chooser).receiveResult(signIn, Activity.RESULT_OK, chosen(EMAIL));
        ProgressLog.waitUntil(() -> chooser.findViewById(R.id.chooseFolderButton).isEnabled() && folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        ProgressLog.waitUntil(() -> name.getText().toString().equals("Photos") && chooser.findViewById(R.id.chooseFolderButton).isEnabled());

        chooser.findViewById(R.id.chooseFolderButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // Folder ids are assigned by DriveServer, so the check compares against server.idOf rather
        // than a fixed string.
        assertEquals(server.idOf(new File(remote, "Photos")), result.getStringExtra("com.galmelin.btsdrive.kFolderID"));
        assertEquals(EMAIL, result.getStringExtra("com.galmelin.btsdrive.kAccountName"));

        // A second, fresh chooser is used to check cancelling.
        ChooseGoogleDriveFolderActivity cancelled = Robolectric.buildActivity(ChooseGoogleDriveFolderActivity.class).setup().get();
        cancelled.findViewById(R.id.cancelFolderButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        Intent none = shadowOf(cancelled).getResultIntent();
        // The result intent may be null after a cancel, and the guard lets the check pass either
        // way.
        assertNull(none == null ? null : none.getStringExtra("com.galmelin.btsdrive.kFolderID"));
    }

    @Test
    public void chooseAfterSignOutGivesTheFolderWithoutAnAccount() {
        ChooseGoogleDriveFolderActivity chooser = Robolectric.buildActivity(ChooseGoogleDriveFolderActivity.class).setup().get();
        // The wait makes sure a folder has loaded before signing out.
        ProgressLog.waitUntil(() -> chooser.findViewById(R.id.chooseFolderButton).isEnabled());
        chooser.findViewById(R.id.signoutButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.chooseFolderButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // After sign-out the chooser still returns RESULT_OK, only without the account name extra.
        assertNull(shadowOf(chooser).getResultIntent().getStringExtra("com.galmelin.btsdrive.kAccountName"));
    }

    @Test
    public void serviceSyncsTheFolderUntilStopped() throws Exception {
        File local = temp.newFolder("local");
        ProgressLog progress = ProgressLog.register(context);
        Intent start = new Intent(context, DownloadGoogleDriveFolderService.class)
                .setAction("com.galmelin.foregroundservice.action.startforeground")
                .putExtra("com.galmelin.btsdrive.kFolderID", server.idOf(new File(remote, "Photos")))
                .putExtra("com.galmelin.btsdrive.kLocalPath", local.getAbsolutePath())
                .putExtra("com.galmelin.btsdrive.kReportProgress", true);
        ServiceController<DownloadGoogleDriveFolderService> service = Robolectric.buildService(DownloadGoogleDriveFolderService.class, start);
        // The second argument is the start id; the stop command below uses 2.
        service.create().startCommand(0, 1);
        // Blocks until the progress log reports op 101, and only then are the first sync's files
        // checked.
        progress.awaitOp(101);
        // Files directly under Photos land directly in the local folder, and nested ones land at
        // their relative paths.
        assertEquals("alpha", SyncScenario.read(new File(local, "a.txt")));
        assertEquals("charlie", SyncScenario.read(new File(local, "sub/deep/c.txt")));

        // A folder the drive cannot list leaves its local copy in place.
        GoogleDriveSyncTest.makeUnlistable(new File(remote, "Photos/sub/deep"), new File(temp.getRoot(), "elsewhere"));
        // The next sync runs after the default 60 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        // Waits for op 101 again before checking that the file under the folder that can no longer
        // be listed is still there.
        progress.awaitOp(101);
        assertTrue(new File(local, "sub/deep/c.txt").exists());

        // Stopping goes through onStartCommand with the stop action, after which the service has
        // stopped itself.
        service.withIntent(new Intent(context, DownloadGoogleDriveFolderService.class)
                .setAction("com.galmelin.foregroundservice.action.stopforeground")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
