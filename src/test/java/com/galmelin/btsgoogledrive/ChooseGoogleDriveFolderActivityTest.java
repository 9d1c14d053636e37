/*
 * Drives the Google Drive folder chooser through Robolectric against a local Drive server seeded
 * with two folders and one top-level file. setUp builds the activity, which first shows a
 * deprecation dialog. signIn presses that dialog's positive button and then answers the
 * account-chooser intent, after which the folder list loads. Listing is asynchronous, so helpers
 * idle the main looper and ProgressLog.waitUntil polls until the view reaches the expected state.
 * Tests then browse, refresh, select, sign out, cancel or exit, and check the result intent, the
 * button states or the dialog shown.
 */
package com.galmelin.btsgoogledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.DriveServer;
import testsupport.ProgressLog;
import testsupport.SyncScenario;

@RunWith(RobolectricTestRunner.class)
public class ChooseGoogleDriveFolderActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Shared with startDrive, which puts the account and the server's root URL into this context
     * before the activity is built.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private File remote;
    private ChooseGoogleDriveFolderActivity activity;

    @Before
    public void setUp() throws Exception {
        // The seeded tree gives the root two folders (Music, Photos) and one file (top.txt), which
        // is why answerAccountChooser waits for a count of 2 and the first test expects one root
        // file.
        remote = temp.newFolder("remote");
        SyncScenario.write(new File(remote, "Music/song.mp3"), "la");
        SyncScenario.write(new File(remote, "Photos/sub/b.txt"), "bravo");
        SyncScenario.write(new File(remote, "top.txt"), "top");
        // Must come before building the activity so the account, token and root URL already exist
        // when it starts.
        server = GoogleDriveSyncTest.startDrive(context, remote);
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(ChooseGoogleDriveFolderActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the per-test server so its port and threads do not leak into the next test.
        server.stop();
    }

    private ListView folders() {
        return activity.findViewById(resources.ItemViewIds.folderList);
    }

    private String folderName() {
        return ((TextView) activity.findViewById(resources.ItemViewIds.folderName)).getText().toString();
    }

    /**
     * Idling the main looper after the click runs whatever the click posted before the test reads
     * the views.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Continue in the deprecation dialog, then the account chooser's answer. */
    private void signIn() {
        // The latest dialog here is the deprecation dialog shown on activity setup; the account
        // chooser is only requested after its positive button, and idleFor gives delayed posts 100
        // ms of looper time.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        answerAccountChooser();
    }

    /** The account chooser's answer: the test's Google account; the folder list then loads. */
    private void answerAccountChooser() {
        // Peeking first lets the component check run without consuming the intent; the get on the
        // next line then consumes it so receiveResult can match the request.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null).getComponent(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, GoogleDriveSyncTest.EMAIL)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // A count of 2 means the root listing of Music and Photos has arrived.
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 2);
    }

    /**
     * Waits for both the label and an enabled Select button, because the label can change before
     * the listing finishes.
     */
    private void open(int position, String name) {
        folders().performItemClick(null, position, 0);
        ProgressLog.waitUntil(() -> folderName().equals(name));
        ProgressLog.waitUntil(() -> activity.findViewById(resources.ItemViewIds.selectButton).isEnabled());
    }

    @Test
    public void signInListsFoldersToBrowseAndSelect() throws Exception {
        signIn();
        // Music is expected at position 0, so Photos sits at position 1 for the open call below.
        assertEquals("My Drive", folderName());
        assertEquals("Music", ((com.google.api.services.drive.model.File) folders().getAdapter().getItem(0)).getName());
        assertEquals(1, ((ListView) activity.findViewById(resources.ItemViewIds.fileList)).getAdapter().getCount());

        // Photos holds only the sub folder, and sub holds only the file b.txt, so the folder
        // counts are 1 and then 0.
        open(1, "Photos");
        assertEquals(1, folders().getAdapter().getCount());
        open(0, "sub");
        assertEquals(0, folders().getAdapter().getCount());

        click(resources.ItemViewIds.upButton);
        ProgressLog.waitUntil(() -> folderName().equals("Photos"));

        // The folder is created on disk after Photos was listed; only a refresh that lists the
        // server again raises the count from 1 to 2.
        new File(remote, "Photos/new").mkdir();
        click(resources.ItemViewIds.refreshButton);
        ProgressLog.waitUntil(() -> folders().getAdapter().getCount() == 2);

        // Select returns the folder currently shown, which is Photos after Up, and its ID must
        // match the server's ID for that directory.
        click(resources.ItemViewIds.selectButton);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.idOf(new File(remote, "Photos")), result.getStringExtra("com.galmelin.btsdrive.kFolderID"));
        assertEquals("Photos", result.getStringExtra("com.galmelin.btsdrive.kFolderName"));
        assertEquals(GoogleDriveSyncTest.EMAIL, result.getStringExtra("com.galmelin.btsdrive.kAccountName"));
        assertEquals("com.google", result.getStringExtra("com.galmelin.btsdrive.kAccountType"));
    }

    @Test
    public void aFolderGoneFromTheDriveGivesDriveNotReadyWithNoFolderToSelect() throws Exception {
        signIn();
        AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        // The file goes first because File.delete does not remove a non-empty directory.
        new File(remote, "Music/song.mp3").delete();
        new File(remote, "Music").delete();
        // The adapter still holds the stale Music entry at position 0, so opening it asks the
        // server for a folder that no longer exists.
        folders().performItemClick(null, 0, 0);
        // Comparing against the dialog from before the click means the wait ends only on a newly
        // shown dialog.
        ProgressLog.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
        assertEquals("Drive not ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Up stays enabled so the user can leave the failed folder, while Select is disabled
        // because no folder is loaded.
        assertTrue(activity.findViewById(resources.ItemViewIds.upButton).isEnabled());
        assertFalse(activity.findViewById(resources.ItemViewIds.selectButton).isEnabled());
    }

    @Test
    public void signOutShowsSignInAndCancelReturnsNoFolder() {
        signIn();
        click(resources.ItemViewIds.signOutButton);
        assertEquals(View.VISIBLE, activity.findViewById(resources.ItemViewIds.signInButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(resources.ItemViewIds.signOutButton).getVisibility());

        click(resources.ItemViewIds.cancelButton);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The cancel result carries an intent, but it has no folder ID extra.
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("com.galmelin.btsdrive.kFolderID"));
    }

    @Test
    public void reopenedWhileSignedInItSignsOutAndGivesMyDriveToTheMainScreen() {
        signIn();
        // The main screen's choose button builds the request, so the second chooser starts with
        // exactly the extras the main screen sends.
        com.galmelin.drivedownload.MainActivity main = Robolectric.buildActivity(com.galmelin.drivedownload.MainActivity.class).setup().get();
        main.findViewById(resources.Ids.chooseGoogleButton).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        activity = Robolectric.buildActivity(ChooseGoogleDriveFolderActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign-out button is visible as soon as the reopened chooser is created, before any
        // new sign-in.
        assertEquals(View.VISIBLE, activity.findViewById(resources.ItemViewIds.signOutButton).getVisibility());
        signIn();

        // Signed out, Refresh asks for an account again instead of listing with the old one.
        click(resources.ItemViewIds.signOutButton);
        // After sign-out, Refresh opens the account chooser again; answerAccountChooser fails if
        // that intent is not the next started activity.
        click(resources.ItemViewIds.refreshButton);
        answerAccountChooser();

        click(resources.ItemViewIds.selectButton);
        // Feeding the chooser's result back through the original request lets the main screen
        // handle it as in real use.
        shadowOf(main).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The main screen stores the root's ID, since Select was pressed while the root was shown.
        assertEquals(server.idOf(remote), main.getSharedPreferences(main.getPackageName(), 0).getString("com.galmelin.btsdrive.kFolderID", null));
    }

    @Test
    public void exitInTheDeprecationDialogFinishesWithoutAFolder() {
        // The negative button of the deprecation dialog ends the activity before any sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
