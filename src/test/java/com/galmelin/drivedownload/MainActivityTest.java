/*
 * Exercises the main settings screen under Robolectric: settings loaded from and saved to the
 * app's preference file, the local folder pickers, and the cloud folder choosers and their
 * answers. It also covers billing that gates the download switch, alarm scheduling, the activity
 * log, and the receivers that restart downloading. Each test sets any preferences first, then
 * builds the activity with start(), which idles the main looper so posted startup work has run.
 * Choosers and pickers are not really run. Instead the test takes the intent the activity started
 * and hands back a result with receiveResult. BillingClient is driven through test hooks that add
 * products and purchases and choose the setup response.
 */
package com.galmelin.drivedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.galmelin.btsdirectorychooser.DirectoryChooserActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import download.DriveNames;
import resources.Ids;
import standin.DriveServer;
import testsupport.FolderDocumentsProvider;
import testsupport.ProgressLog;
import testsupport.SyncScenario;
import testsupport.TestStatics;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocumentsProvider.ShadowQuery.class)
public class MainActivityTest {
    /**
     * The product ID that the screen offers and that a purchase must name to unlock downloading.
     */
    private static final String SUBSCRIPTION = "drive_download_subscription";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept so settingsAreSavedAndComeBack can pause, stop and destroy the activity before building
     * a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestStatics.reset();
        // Test purchases are cleared both before and after each test, so a purchase made in one
        // test never unlocks downloading in another.
        BillingClient.clearTestPurchases();
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    private SharedPreferences prefs() {
        // The same file and mode the app uses, so values written here are what the screen loads
        // and values it saves can be read back.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private void start() {
        // setup() takes the activity through create, start and resume before the looper is idled.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets handlers and dialogs the click posts appear before anything
        // is checked.
        idle();
    }

    private static void press(int button) {
        // Always acts on the most recent alert dialog, so it must be called only after the
        // expected dialog is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** A chooser's answer, as each cloud chooser gives it. */
    private void answerChooser(int requestCode, String folderId, String folderName, String accountName, String accountType) {
        // peek leaves the request in place, so the get on the next line consumes the same one
        // after its request code is checked.
        assertEquals(requestCode, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The four extras have the same keys that every cloud chooser returns.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("com.galmelin.btsdrive.kFolderID", folderId)
                .putExtra("com.galmelin.btsdrive.kFolderName", folderName)
                .putExtra("com.galmelin.btsdrive.kAccountName", accountName)
                .putExtra("com.galmelin.btsdrive.kAccountType", accountType));
        idle();
    }

    @Test
    public void opensShowingTheSavedFoldersSettingsAndLog() {
        // A full saved configuration; kEnableDownload is left unset.
        prefs().edit().putString("com.galmelin.btsdrive.kFolderID", "fid-123").putString("com.galmelin.btsdrive.kFolderName", "/Photos")
                .putString("com.galmelin.btsdrive.kAccountName", "tester").putString("com.galmelin.btsdrive.kAccountType", "personalcloud")
                .putString("com.galmelin.btsdrive.kLocalPath", "/sdcard/Movies").putString("com.galmelin.btsdrive.kSyncMinutes", "45")
                .putBoolean("com.galmelin.btsdrive.kEnableMobileData", false).putBoolean("com.galmelin.btsdrive.kEnablePreDelete", false)
                .putLong("kNextDownloadTime", 4102444800000L).putString("kActivityLogString", "newest line\nolder line\n").commit();
        start();
        // The saved "/Photos" is shown without its leading slash.
        assertEquals("Photos", text(Ids.folderNameText));
        assertEquals("fid-123", text(Ids.folderIdText));
        assertEquals("tester", text(Ids.accountNameText));
        // The stored type "personalcloud" is shown under its display name.
        assertEquals("PersonalCloud Drive", text(Ids.accountTypeText));
        assertEquals("/sdcard/Movies", text(Ids.localPathText));
        assertEquals("45", text(Ids.syncMinutesEdit));
        assertFalse(((Switch) activity.findViewById(Ids.mobileDataSwitch)).isChecked());
        assertFalse(((Switch) activity.findViewById(Ids.preDeleteSwitch)).isChecked());
        // With kEnableDownload unset, the screen says downloading is disabled even though a next
        // download time is saved.
        assertEquals("Download disabled", text(Ids.nextDownloadText));
        assertEquals("Version 1.0", text(Ids.versionText));
        assertTrue(text(Ids.activityLogText).startsWith("newest line\nolder line"));
        // Nothing is bought: downloading cannot be turned on and the subscribe row shows.
        assertFalse(activity.findViewById(Ids.enableDownloadSwitch).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(Ids.subscribeLayout).getVisibility());
    }

    @Test
    public void settingsAreSavedAndComeBack() {
        start();
        // Each click flips a switch from the state it opens with.
        click(Ids.mobileDataSwitch);
        click(Ids.preDeleteSwitch);
        ((EditText) activity.findViewById(Ids.syncMinutesEdit)).setText("15");
        // The activity is fully destroyed and a new one is built, so the values that come back
        // must have been saved, not merely kept in views.
        controller.pause().stop().destroy();
        start();
        assertFalse(((Switch) activity.findViewById(Ids.mobileDataSwitch)).isChecked());
        assertFalse(((Switch) activity.findViewById(Ids.preDeleteSwitch)).isChecked());
        assertEquals("15", text(Ids.syncMinutesEdit));
    }

    @Test
    public void theFolderPickersAnswerIsCheckedAndSaved() throws Exception {
        File local = temp.newFolder("local");
        SyncScenario.write(new File(local, "old.txt"), "old");
        // The folder holds one file and is exposed as a document tree, which the folder picker
        // then returns.
        Uri tree = FolderDocumentsProvider.install(local);
        start();
        click(Ids.chooseLocalButton);
        // Choose-local first explains itself in a dialog; confirming it opens the system tree
        // picker.
        assertEquals(context.getString(R.string.chooseLocalFolderTitle), dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // A folder that already holds files brings a warning, and the URI is saved only after the
        // warning is confirmed.
        assertEquals("Files may be deleted", dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(tree.toString(), prefs().getString("com.galmelin.btsdrive.kLocalUri", null));
        assertEquals(View.VISIBLE, activity.findViewById(Ids.localUriText).getVisibility());

        // The folder is deleted and the same URI is returned again, so the check finds nothing and
        // shows "Not found" instead.
        assertTrue(new File(local, "old.txt").delete() && local.delete());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals("Not found", dialogTitle());
    }

    @Test
    public void withoutAFolderPickerTheVolumesAndDirectoryChooserGiveAPath() throws Exception {
        File volume = temp.newFolder("volume");
        new File(volume, "Music").mkdir();
        start();
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // tree picker cannot open and the screen falls back to a list of volumes.
        shadowOf(context).checkActivities(true);
        click(Ids.chooseLocalButton);
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog volumes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.chooseVolumeTitle), shadowOf(volumes).getTitle().toString());
        assertTrue(volumes.getListView().getAdapter().getCount() > 0);
        // Picking the first volume starts DirectoryChooserActivity for a result.
        shadowOf(volumes).clickOnItem(0);
        idle();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), request.getComponent().getClassName());
        // The starting path is pointed at the temporary volume, so the chooser lists a folder
        // whose contents are known.
        request.putExtra("kStartingPath", volume.getAbsolutePath());
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, request).setup().get();
        // The list is found by its place in the chooser's layout: the fourth child of the content
        // view's root.
        ListView folders = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3);
        // The parent entry ".." is always listed first, followed by the subfolders.
        assertEquals(Arrays.asList("..", "Music"), Arrays.asList(folders.getAdapter().getItem(0), folders.getAdapter().getItem(1)));
        folders.performItemClick(null, 1, 1);
        ((android.view.ViewGroup) folders.getParent()).getChildAt(1).performClick();
        assertEquals(DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(new File(volume, "Music").getAbsolutePath(), result.getStringExtra("selected_dir"));

        // The chooser's own result is handed back to the main screen, which saves the path and
        // shows it.
        shadowOf(activity).receiveResult(request, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, result);
        idle();
        assertEquals(new File(volume, "Music").getAbsolutePath(), prefs().getString("com.galmelin.btsdrive.kLocalPath", null));
        assertEquals(new File(volume, "Music").getAbsolutePath(), text(Ids.localPathText));
    }

    @Test
    public void everyCloudChooserOpensAndItsAnswerIsShownAndSaved() {
        start();
        click(Ids.chooseGoogleButton);
        assertEquals("com.galmelin.btsgoogledrive.ChooseGoogleDriveFolderActivity", shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The Google chooser uses request code 100; the "com.google" type is shown as "Google
        // Drive".
        answerChooser(100, "gid-1", "Photos", "tester@example.org", "com.google");
        assertEquals("Google Drive", text(Ids.accountTypeText));
        assertEquals("gid-1", prefs().getString("com.galmelin.btsdrive.kFolderID", null));

        click(Ids.chooseNextCloudButton);
        assertEquals(101, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Intent nextcloud = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled answer with no extras leaves the earlier Google folder in place.
        shadowOf(activity).receiveResult(nextcloud, Activity.RESULT_CANCELED, new Intent("com.galmelin.DRIVE_ID"));
        idle();
        assertEquals("gid-1", prefs().getString("com.galmelin.btsdrive.kFolderID", null));

        // Each item of the cloud menu must start its matching chooser; the requests are consumed
        // and never answered.
        String[] choosers = {"com.galmelin.btsgoogledrive.ChooseGoogleDriveFolderActivity", "com.galmelin.btsnextcloud.ChooseNextCloudFolderActivity",
                "com.galmelin.btspersonalcloud.ChoosePersonalCloudFolderActivity", "com.galmelin.btswebdav.ChooseWebdavFolderActivity"};
        int[] items = {Ids.googleDriveMenuItem, Ids.nextCloudMenuItem, Ids.personalCloudMenuItem, Ids.webdavMenuItem};
        for (int i = 0; i < items.length; i++) {
            click(Ids.chooseCloudButton);
            shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                    .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(items[i]));
            assertEquals(choosers[i], shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
        click(Ids.chooseCloudButton);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(Ids.webdavMenuItem));
        Intent webdav = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(webdav, Activity.RESULT_OK, new Intent()
                .putExtra("com.galmelin.btsdrive.kFolderID", "http://127.0.0.1/Docs/")
                .putExtra("com.galmelin.btsdrive.kFolderName", "/Docs/")
                .putExtra("com.galmelin.btsdrive.kAccountName", "tester")
                .putExtra("com.galmelin.btsdrive.kAccountType", "webdav"));
        idle();
        assertEquals("Webdav Drive", text(Ids.accountTypeText));
        // The folder name "/Docs/" is shown as "Docs", without the leading and trailing slashes.
        assertEquals("Docs", text(Ids.folderNameText));
        assertEquals("webdav", prefs().getString("com.galmelin.btsdrive.kAccountType", null));
    }

    @Test
    public void turningDownloadingOnWithoutFoldersIsNotConfigured() {
        start();
        click(Ids.enableDownloadSwitch);
        // With no folders chosen, turning downloading on shows "Not configured" instead.
        assertEquals("Not configured", dialogTitle());
        assertFalse(((Switch) activity.findViewById(Ids.enableDownloadSwitch)).isChecked());
        // The default passed here is true, so a false result means false was actually written.
        assertFalse(prefs().getBoolean("kEnableDownload", true));
    }

    @Test
    public void aPurchaseUnlocksDownloadingWhichRunsTheChainIntoTheLocalFolder() throws Exception {
        File remote = temp.newFolder("remote");
        SyncScenario.writeTree(new File(remote, "Photos"), "sub");
        String email = "tester@example.org";
        Account account = new Account(email, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        // The auth token is the one the DriveServer below accepts, so the Google service can read
        // the remote tree.
        AccountManager.get(context).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.file", "token");
        DriveServer server = new DriveServer(remote, 0, "token");
        // These calls set up the signed-in Google account that the Drive service uses.
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        File local = temp.newFolder("local");
        // kDriveRootUrl points the Drive client at the local server.
        prefs().edit().putString("kDriveRootUrl", "http://127.0.0.1:" + server.getPort() + "/")
                .putString("com.galmelin.btsdrive.kLocalPath", local.getAbsolutePath()).commit();
        // The priced product is what the price line and subscribe dialog show.
        BillingClient.addTestProduct(new ProductDetails(SUBSCRIPTION, "subs", "$9.99"));
        try {
            start();
            click(Ids.chooseGoogleButton);
            answerChooser(100, server.idOf(new File(remote, "Photos")), "Photos", email, "com.google");
            // Choosing a folder while nothing is bought keeps the switch disabled and brings up
            // the subscribe dialog.
            assertFalse(activity.findViewById(Ids.enableDownloadSwitch).isEnabled());
            assertEquals("$9.99 / Year", text(Ids.priceText));
            assertEquals("Subscribe", dialogTitle());

            // The store's billing flow ends unpaid; a purchase given by the store unlocks the switch.
            click(Ids.subscribeButton);
            assertFalse(activity.findViewById(Ids.enableDownloadSwitch).isEnabled());
            // Only a purchase update that names SUBSCRIPTION unlocks the switch and hides the
            // subscribe row.
            BillingClient.sendTestPurchaseUpdate("subs", new Purchase(Arrays.asList(SUBSCRIPTION), "purchase-token"));
            idle();
            assertTrue(activity.findViewById(Ids.enableDownloadSwitch).isEnabled());
            assertEquals(View.GONE, activity.findViewById(Ids.subscribeLayout).getVisibility());

            click(Ids.enableDownloadSwitch);
            assertTrue(prefs().getBoolean("kEnableDownload", false));
            // Turning downloading on schedules an alarm, and its saved intent goes to the receiver
            // for the chosen account type.
            Intent alarm = shadowOf(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(com.galmelin.btsgoogledrive.VKDriveAlarmReceiver.class.getName(), alarm.getComponent().getClassName());

            ProgressLog progress = ProgressLog.register(context);
            SyncScenario.runChain(context, new com.galmelin.btsgoogledrive.VKDriveAlarmReceiver(), alarm,
                    com.galmelin.btsgoogledrive.DownloadGoogleDriveFolderService.class, progress, 101);
            assertEquals("charlie", SyncScenario.read(new File(local, "sub/deep/c.txt")));
            // Progress from the service is written into the on-screen log.
            assertTrue(text(Ids.activityLogText).contains("Download Status: Finished"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void downloadNowClearLogPrivacyAndProgressReports() {
        // Saved settings with downloading on, so opening the screen schedules an alarm.
        prefs().edit().putString("com.galmelin.btsdrive.kFolderID", "fid-123").putString("com.galmelin.btsdrive.kAccountName", "tester")
                .putString("com.galmelin.btsdrive.kAccountType", "webdav").putBoolean("kEnableDownload", true).commit();
        start();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm that opening set is taken; Download now sets another one.
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        click(Ids.downloadNowButton);
        // The looper is advanced 1.1 s so that any delayed work from the click has run before the
        // alarm is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        // A saved "webdav" type sends the alarm to the WebDAV receiver.
        assertEquals(com.galmelin.btswebdav.VKDriveAlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        ((EditText) activity.findViewById(Ids.syncMinutesEdit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        // A progress broadcast limited to this package; its message becomes the newest, top line
        // of the log.
        context.sendBroadcast(new Intent(DriveNames.progressAction).setPackage(context.getPackageName())
                .putExtra("kOp", 2).putExtra("kPath", "/a.txt").putExtra("kMessage", "now: /a.txt Downloaded"));
        idle();
        assertTrue(text(Ids.activityLogText).startsWith("now: /a.txt Downloaded"));

        click(Ids.clearLogButton);
        assertTrue(text(Ids.activityLogText).trim().endsWith("Log Status: Cleared"));
        // Clearing leaves a single line that ends with the cleared status.
        assertEquals(1, text(Ids.activityLogText).trim().split("\n").length);

        click(Ids.privacyButton);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The privacy button opens WebViewActivity with the bundled policy page and a timeout of
        // 120.
        assertEquals("file:///android_asset/privacy_policy.html", web.getStringExtra(context.getString(R.string.key_url)));
        assertEquals(120, web.getIntExtra(context.getString(R.string.key_timeout), 0));
    }

    @Test
    public void theStoreCanBeReconnectedAndABillingErrorRetried() {
        // The first setup fails, so the screen shows "Billing Error".
        BillingClient.setTestSetupResponse(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        start();
        assertEquals("Billing Error", dialogTitle());
        BillingClient.setTestSetupResponse(BillingClient.BillingResponseCode.OK);
        BillingClient.addTestPurchase("inapp", new Purchase(Arrays.asList(SUBSCRIPTION), "token"));
        // The retry from the dialog connects, finds the purchase that already exists and hides the
        // subscribe row.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(Ids.subscribeLayout).getVisibility());

        // After a dropped connection the subscribe button offers to reconnect; clicking it
        // reconnects and restores its label.
        BillingClient.disconnectForTest();
        assertEquals("Reconnect", text(Ids.subscribeButton));
        click(Ids.subscribeButton);
        assertEquals("Subscribe", text(Ids.subscribeButton));
    }

    @Test
    public void bootAndExternalAppsRestartTheServiceOfTheSavedAccountType() {
        prefs().edit().putBoolean("kEnableDownload", true).putString("com.galmelin.btsdrive.kAccountType", "webdav")
                .putString("com.galmelin.btsdrive.kAccountName", "tester").commit();
        // On boot, with downloading on, the service for the saved account type is started
        // directly, marked with ALARM_ACTION.
        new BootAtStartupReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(com.galmelin.btswebdav.DownloadWebdavFolderService.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivity.ALARM_ACTION, started.getStringExtra("com.galmelin.btsdrive.kAlarmAction"));

        new BootAtStartupReceiver().onReceive(context, new Intent("some.other.ACTION"));
        // Any other action starts no service.
        assertNull(shadowOf(context).getNextStartedService());

        prefs().edit().putString("com.galmelin.btsdrive.kAccountType", "personalcloud").commit();
        // The external-apps receiver reads the account type as it is when it runs, so the personal
        // cloud service starts this time.
        new ExternalAppAvailableReceiver().onReceive(context, new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        assertEquals(com.galmelin.btspersonalcloud.DownloadPersonalCloudFolderService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
