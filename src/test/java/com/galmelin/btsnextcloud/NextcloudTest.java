/*
 * Covers the Nextcloud flavour against a local WebDAV server that serves a temp folder under
 * /remote.php/webdav. The sync tests check that the alarm receiver and download service mirror
 * Photos into a path or a document tree. The chooser tests check sign-in, browsing, refresh,
 * selection, sign-out and error handling. addAccount puts a "nextcloud" account with server_url
 * and user_id data into AccountManager, and the sync tests also mark it current through
 * SingleAccountHelper. The chooser starts an account picker as soon as it is created; signIn
 * answers it, and since listings then arrive asynchronously, the tests wait for them with
 * ProgressLog.waitUntil.
 */
package com.galmelin.btsnextcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nextcloud.android.sso.helper.SingleAccountHelper;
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

import nextcloud.ActivityViewIds;
import testsupport.DavServer;
import testsupport.FolderDocumentsProvider;
import testsupport.ProgressLog;
import testsupport.SyncScenario;
import testsupport.TestStatics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class NextcloudTest {
    /**
     * Used as the account name in AccountManager, in the picker answer and in the alarm.
     */
    static final String NAME = "tester@127.0.0.1";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private DavServer server;
    private File remote;
    private ProgressLog progress;

    /** A "nextcloud" account on the device, as the files app would hold it. */
    private void addAccount(String password) {
        Bundle data = new Bundle();
        data.putString("server_url", server.url());
        data.putString("user_id", DavServer.USER);
        // The password passed here is the one used against the server, so a wrong value makes the
        // listing fail.
        AccountManager.get(context).addAccountExplicitly(new Account(NAME, "nextcloud"), password, data);
    }

    @Before
    public void setUp() throws Exception {
        TestStatics.reset();
        remote = temp.newFolder("remote");
        SyncScenario.writeTree(new File(remote, "Photos"), "sub dir");
        // The server runs under its own temp folder and serves remote at the WebDAV path given in
        // the account's server URL.
        server = new DavServer(temp.newFolder("run"), "/remote.php/webdav", remote);
        progress = ProgressLog.register(context);
        // Downloading is enabled in preferences so the receiver acts on the alarms below.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("kEnableDownload", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private List<Intent> runAlarm(String localPath, String localUri, boolean preDelete) {
        // The folder is given as the string "etag" for its ID and "/Photos" as its path-like name,
        // with mobile data allowed.
        Intent alarm = SyncScenario.alarm(context, VKDriveAlarmReceiver.class, "nextcloud", NAME, "etag", "/Photos",
                localPath, localUri, preDelete, true);
        return SyncScenario.runChain(context, new VKDriveAlarmReceiver(), alarm, DownloadNextCloudFolderService.class, progress, 101);
    }

    @Test
    public void alarmRunsTheServiceWhichMirrorsTheFolderIntoALocalPath() throws Exception {
        addAccount(DavServer.PASSWORD);
        SingleAccountHelper.setCurrentAccount(context, NAME);
        File local = new File(temp.getRoot(), "local");
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "sub dir", () -> runAlarm(local.getAbsolutePath(), null, false));
        assertTrue(DownloadNextCloudFolderService.isRunning);
        SyncScenario.assertNextAlarm(context, VKDriveAlarmReceiver.class, NAME);
        // A successful sync stores a next download time later than now.
        assertTrue(context.getSharedPreferences(context.getPackageName(), 0).getLong("kNextDownloadTime", 0) > System.currentTimeMillis());

        Intent stop = new Intent(context, DownloadNextCloudFolderService.class).setAction("com.galmelin.foregroundservice.action.stopforeground");
        // Startup flags 0 and start ID 2; the stop action clears isRunning and stops the service.
        DownloadNextCloudFolderService service = Robolectric.buildService(DownloadNextCloudFolderService.class, stop).create().startCommand(0, 2).get();
        assertFalse(DownloadNextCloudFolderService.isRunning);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void preDeleteSyncMirrorsIntoADocumentTree() throws Exception {
        addAccount(DavServer.PASSWORD);
        SingleAccountHelper.setCurrentAccount(context, NAME);
        File local = temp.newFolder("tree");
        Uri tree = FolderDocumentsProvider.install(local);
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "sub dir", () -> runAlarm(null, tree.toString(), true));

        // A folder the server cannot list leaves its local copy in place.
        new File(remote, "Photos/sub dir/deep").setReadable(false, false);
        runAlarm(null, tree.toString(), true);
        assertTrue(new File(local, "sub dir/deep/c.txt").exists());
    }

    /**
     * Set by signIn; every chooser helper reads it, so signIn must run first.
     */
    private ChooseNextCloudFolderActivity chooser;

    private ListView folders() {
        return chooser.findViewById(ActivityViewIds.folderList);
    }

    private String label() {
        return ((TextView) chooser.findViewById(ActivityViewIds.folderLabel)).getText().toString();
    }

    /** Opens the chooser, whose sign-in is the account chooser; answers it with the device account. */
    private void signIn(String password) {
        addAccount(password);
        chooser = Robolectric.buildActivity(ChooseNextCloudFolderActivity.class).setup().get();
        // The picker intent started on creation has to be consumed before a result can be
        // delivered for it.
        Intent picker = shadowOf(chooser).getNextStartedActivityForResult().intent;
        shadowOf(chooser).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, NAME).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "nextcloud"));
    }

    @Test
    public void chooserSignsInBrowsesAndSelectsAFolder() {
        signIn(DavServer.PASSWORD);
        // The root holds only Photos, so a count of 1 means the root listing has arrived.
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 1);
        assertEquals("My NextCloud", label());
        assertEquals(View.VISIBLE, chooser.findViewById(ActivityViewIds.signOutButton).getVisibility());

        folders().performItemClick(null, 0, 0);
        // Waits for Up to be enabled as well, since the label changes before the listing
        // completes.
        ProgressLog.waitUntil(() -> label().equals("Photos") && chooser.findViewById(ActivityViewIds.upButton).isEnabled());
        // Entries carry full remote paths, and Photos holds one folder and one file.
        assertEquals("/Photos/sub dir", ((RemoteFile) folders().getAdapter().getItem(0)).getRemotePath());
        assertEquals(1, ((ListView) chooser.findViewById(ActivityViewIds.fileList)).getAdapter().getCount());

        chooser.findViewById(ActivityViewIds.upButton).performClick();
        ProgressLog.waitUntil(() -> label().equals("My NextCloud"));
        // A second root folder is added after the first listing, so only a refresh shows 2
        // folders.
        new File(remote, "Music").mkdir();
        chooser.findViewById(ActivityViewIds.refreshButton).performClick();
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 2);
        // The order of Music and Photos is not assumed, so Photos' position is found from its
        // remote path.
        int photos = ((RemoteFile) folders().getAdapter().getItem(0)).getRemotePath().equals("/Photos") ? 0 : 1;
        folders().performItemClick(null, photos, 0);
        ProgressLog.waitUntil(() -> label().equals("Photos") && chooser.findViewById(ActivityViewIds.confirmButton).isEnabled());

        chooser.findViewById(ActivityViewIds.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        // The returned folder name is the remote path, and the ID only has to be longer than one
        // character.
        assertEquals("/Photos", result.getStringExtra("com.galmelin.btsdrive.kFolderName"));
        assertTrue(result.getStringExtra("com.galmelin.btsdrive.kFolderID").length() > 1);
        assertEquals(NAME, result.getStringExtra("com.galmelin.btsdrive.kAccountName"));
        assertEquals("nextcloud", result.getStringExtra("com.galmelin.btsdrive.kAccountType"));
    }

    @Test
    public void signOutShowsSignInAndCancelReturnsNoFolder() {
        signIn(DavServer.PASSWORD);
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 1);
        chooser.findViewById(ActivityViewIds.signOutButton).performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(ActivityViewIds.signInButton).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(ActivityViewIds.signOutButton).getVisibility());

        chooser.findViewById(ActivityViewIds.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertNull(shadowOf(chooser).getResultIntent().getStringExtra("com.galmelin.btsdrive.kFolderID"));
    }

    @Test
    public void aWrongPasswordGivesDriveNotReady() {
        signIn("wrong");
        ProgressLog.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Drive not ready", shadowOf(dialog).getTitle().toString());
        // After the rejected sign-in the chooser shows no folders, keeps Cancel usable and
        // disables Confirm.
        assertEquals(0, folders().getAdapter().getCount());
        assertTrue(chooser.findViewById(ActivityViewIds.cancelButton).isEnabled());
        assertFalse(chooser.findViewById(ActivityViewIds.confirmButton).isEnabled());
    }

    @Test
    public void aFolderThatCannotBeListedIsShownEmptyAndTheControlsComeBack() {
        signIn(DavServer.PASSWORD);
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 1);
        folders().performItemClick(null, 0, 0);
        ProgressLog.waitUntil(() -> label().equals("Photos") && chooser.findViewById(ActivityViewIds.upButton).isEnabled());
        // The server can read the folder's own entry but not its contents
        new File(remote, "Photos/sub dir").setReadable(false, false);
        // Position 0 of the Photos listing is the now-unreadable sub dir.
        folders().performItemClick(null, 0, 0);
        ProgressLog.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Even after the error dialog, the label moves to sub dir and Up is enabled again, so the
        // user can go back.
        ProgressLog.waitUntil(() -> label().equals("sub dir") && chooser.findViewById(ActivityViewIds.upButton).isEnabled());
        // Both the folder list and the file list are empty for the unlistable folder.
        assertEquals(0, folders().getAdapter().getCount());
        assertEquals(0, ((ListView) chooser.findViewById(ActivityViewIds.fileList)).getAdapter().getCount());
    }

    @Test
    public void alarmForAnotherAccountTypeStartsNoService() {
        // An alarm whose account type is "webdav" must not start a service.
        new VKDriveAlarmReceiver().onReceive(context, new Intent().putExtra("com.galmelin.btsdrive.kAccountType", "webdav")
                .putExtra("kEnableDownload", true));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
