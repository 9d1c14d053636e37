/*
 * Exercises Google Drive syncing: the alarm receiver, the download service it starts, and the next
 * alarm it schedules, all against a local Drive server serving a temp folder. startDrive is shared
 * with the chooser test. It adds a device account with a Drive-scoped token, starts the server,
 * and writes its root URL and kEnableDownload into the app's preferences. runAlarm builds an alarm
 * for the Photos folder through SyncScenario and runs the receiver-then-service chain, collecting
 * ProgressLog broadcasts until progress code 101. Tests cover mirroring to a path and to a
 * document tree, no network, subscription checks, and an alarm for a different account type.
 */
package com.galmelin.btsgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.DriveServer;
import testsupport.FolderDocumentsProvider;
import testsupport.ProgressLog;
import testsupport.SyncScenario;
import testsupport.TestStatics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class GoogleDriveSyncTest {
    /**
     * The same value is stored as the account's auth token and given to the server, so the two
     * must stay equal for requests to be accepted.
     */
    static final String TOKEN = "drive-token";
    static final String EMAIL = "tester@example.org";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private File remote;
    private ProgressLog progress;
    private String subscriptionSku;

    /** A device account with its Drive token, signed in, and the Drive client pointed at the stand-in. */
    static DriveServer startDrive(Context context, File remote) throws Exception {
        Account account = new Account(EMAIL, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        // The token is stored under this exact token type, including the Drive file scope.
        AccountManager.get(context).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.file", TOKEN);
        // Port 0 lets the server take a free port, read back through getPort for the root URL.
        DriveServer server = new DriveServer(remote, 0, TOKEN);
        // commit writes synchronously, so the root URL and the download flag are in place before
        // any activity or service reads them.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("kDriveRootUrl", "http://127.0.0.1:" + server.getPort() + "/")
                .putBoolean("kEnableDownload", true).commit();
        return server;
    }

    /** Moves folder out of the drive and leaves a link to it in its place, which the stand-in cannot list. */
    public static void makeUnlistable(File folder, File outside) throws Exception {
        // Moving the folder and linking it back keeps its path in the drive while its contents
        // live outside it.
        Files.move(folder.toPath(), outside.toPath());
        Files.createSymbolicLink(folder.toPath(), outside.toPath());
    }

    @Before
    public void setUp() throws Exception {
        // Runs first so each test starts from the state TestStatics.reset sets.
        TestStatics.reset();
        remote = temp.newFolder("remote");
        // Builds the tree under Photos with a subfolder named sub; later checks rely on a.txt and
        // sub/deep/c.txt from it.
        SyncScenario.writeTree(new File(remote, "Photos"), "sub");
        server = startDrive(context, remote);
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Signs the test account in with GoogleSignIn using the account name and type extras.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // Registered before any alarm runs, so no progress broadcast from the chain is missed.
        progress = ProgressLog.register(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * subscriptionSku stays null unless a test sets it, so the alarm normally carries a null SKU
     * extra.
     */
    private List<Intent> runAlarm(String localPath, String localUri, boolean preDelete, boolean mobileData, int untilOp) {
        Intent alarm = SyncScenario.alarm(context, VKDriveAlarmReceiver.class, "com.google", EMAIL,
                server.idOf(new File(remote, "Photos")), "Photos", localPath, localUri, preDelete, mobileData)
                .putExtra(download.AlarmScheduler.subscriptionSkuExtra, subscriptionSku);
        return SyncScenario.runChain(context, new VKDriveAlarmReceiver(), alarm, DownloadGoogleDriveFolderService.class, progress, untilOp);
    }

    private void syncFourTimes(File local, String localPath, String localUri, boolean preDelete) throws Exception {
        // Every run allows mobile data and stops at progress code 101.
        SyncScenario.syncFourTimes(new File(remote, "Photos"), local, "sub", () -> runAlarm(localPath, localUri, preDelete, true, 101));
    }

    @Test
    public void alarmRunsTheServiceWhichMirrorsTheFolderIntoALocalPath() throws Exception {
        File local = new File(temp.getRoot(), "local");
        syncFourTimes(local, local.getAbsolutePath(), null, false);

        // After the syncs the service is still flagged as running, and a next alarm is scheduled
        // for the same account.
        assertTrue(DownloadGoogleDriveFolderService.isRunning);
        SyncScenario.assertNextAlarm(context, VKDriveAlarmReceiver.class, EMAIL);

        Intent stop = new Intent(context, DownloadGoogleDriveFolderService.class)
                .setAction("com.galmelin.foregroundservice.action.stopforeground");
        // Startup flags 0 and start ID 2; the stop action must clear isRunning and make the
        // service stop itself.
        ServiceController<DownloadGoogleDriveFolderService> service = Robolectric.buildService(DownloadGoogleDriveFolderService.class, stop);
        service.create().startCommand(0, 2);
        assertFalse(DownloadGoogleDriveFolderService.isRunning);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void preDeleteSyncMirrorsIntoADocumentTree() throws Exception {
        File local = temp.newFolder("tree");
        Uri tree = FolderDocumentsProvider.install(local);
        syncFourTimes(local, null, tree.toString(), true);

        // A folder the drive cannot list leaves its local copy in place.
        makeUnlistable(new File(remote, "Photos/sub/deep"), new File(temp.getRoot(), "elsewhere"));
        // The run uses preDelete, yet the unlistable folder's local copy must survive it.
        runAlarm(null, tree.toString(), true, true, 101);
        assertTrue(new File(local, "sub/deep/c.txt").exists());
    }

    @Test
    public void noNetworkReportsItAndRetriesInFiveMinutes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is disconnected and Ethernet removed, and the alarm also forbids mobile data, so
        // no allowed network is left.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        File local = new File(temp.getRoot(), "local");
        List<Intent> run = runAlarm(local.getAbsolutePath(), null, false, false, 101);
        // Exactly one progress entry with code 104 is sent, and no file is downloaded.
        assertEquals(1, ProgressLog.paths(run, 104).size());
        assertFalse(new File(local, "a.txt").exists());
        long due = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
        // The retry is due 5 × 60000 = 300000 ms after now, and a 30000 ms window allows for the
        // time taken by the run itself.
        assertTrue(Math.abs(due - (System.currentTimeMillis() + 5 * 60000)) < 30000);
    }

    @Test
    public void aSubscriptionToValidateStopsTheSyncUntilItIsOwned() throws Exception {
        subscriptionSku = "drive_download_subscription";
        File local = new File(temp.getRoot(), "local");
        // With a SKU set and no purchase, the run reports one entry with code 103 and downloads
        // nothing.
        List<Intent> run = runAlarm(local.getAbsolutePath(), null, false, true, 101);
        assertEquals(1, ProgressLog.paths(run, 103).size());
        assertFalse(new File(local, "a.txt").exists());

        // Test purchases are static in BillingClient, so the finally block clears them even when
        // the assertion fails.
        com.android.billingclient.api.BillingClient.addTestPurchase("subs",
                new com.android.billingclient.api.Purchase(Arrays.asList(subscriptionSku), "token"));
        try {
            run = runAlarm(local.getAbsolutePath(), null, false, true, 101);
            assertEquals(3, ProgressLog.paths(run, 2).size());
        } finally {
            com.android.billingclient.api.BillingClient.clearTestPurchases();
        }
    }

    @Test
    public void alarmForAnotherAccountTypeStartsNoService() {
        // Only the account type differs from a real alarm; with "webdav" the receiver starts no
        // service.
        new VKDriveAlarmReceiver().onReceive(context, new Intent().putExtra("com.galmelin.btsdrive.kAccountType", "webdav")
                .putExtra("kEnableDownload", true));
        assertEquals(null, shadowOf(context).getNextStartedService());
    }
}
