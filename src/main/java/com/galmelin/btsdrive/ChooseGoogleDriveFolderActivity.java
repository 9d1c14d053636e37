/*
 * Lets the user browse Google Drive folders and hand one folder's id and name, plus the signed-in
 * account, back to the calling activity. onCreate builds the credential from the last signed-in
 * account, or from saved state, and then either starts a FolderLoadTask or launches sign-in.
 * onActivityResult resumes browsing after sign-in or authorization. navigationStack holds the ids
 * of the folders entered. FolderLoadTask fetches the folder on top of that stack (the Drive root
 * when it is empty), records its name and id, and chains a FileListTask that splits the folder's
 * children into the folder and file adapters. Controls are disabled while either task runs and
 * re-enabled when it finishes or fails.
 */
package com.galmelin.btsdrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galmelin.btsdownloadservice.AutoGridView;
import com.galmelin.btsgoogledrive.DriveFileAdapter;
import com.galmelin.btswifisettings.WifiSettingsActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import drive.DriveSettings;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that storage-permission results forwarded from
 * onRequestPermissionsResult arrive in onPermissionsGranted and onPermissionsDenied.
 */
public class ChooseGoogleDriveFolderActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks
{
    private TextView folderNameView;
    /**
     * folderAdapter receives only the children whose MIME type is the Drive folder type, and
     * tapping one descends into it. fileAdapter receives every other child, and setControlsEnabled
     * keeps it disabled.
     */
    private DriveFileAdapter folderAdapter, fileAdapter;   // adapters for folders and files;

    /**
     * Ids of the folders the user has entered, with the top being the folder on screen; an empty
     * stack means the Drive root. navigateToFolder pushes, navigateUp pops, and
     * onSaveInstanceState and onCreate carry the stack across recreation under "kNavigationStack".
     */
    private Stack<String> navigationStack;
    /**
     * Set only by FolderLoadTask.onFolderLoaded after a successful fetch, and returned by
     * returnSelectedFolder; both stay null until the first folder loads.
     */
    private String folderName, folderId;
    private Button chooseFolderButton, cancelFolderButton, previousButton;
    Button signInButton, signOutButton;
    ProgressBar progressBar;

    // Google Drive credentials
    GoogleAccountCredential credential;
    /**
     * OAuth scopes handed to GoogleAccountCredential.usingOAuth2 in onCreate; the REST calls in
     * both background tasks authorize with them.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE };
    /**
     * Account from the last sign-in result. beginBrowsing copies its Android account into the
     * credential, and clearAccount resets it to null.
     */
    GoogleSignInAccount signedInAccount;





    /**
     * Uses the same folder test as onFolderItemClicked: a folder item pushes its id and starts a
     * load, and any other item is ignored.
     */
    private void onFileItemClicked(int position) {
        File item;
        item = fileAdapter.getItem(position);

        if (item != null) {
            String itemId = item.getId();
            String mimeType = item.getMimeType();

            // folders we can go into
            if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                navigateToFolder(itemId);
            }
        }
    }

    /**
     * rememberAccount stores the account and selects it on the credential, then this method
     * selects it again. If the credential then reports a named account, the buttons switch to the
     * signed-in state; otherwise it falls back to saveAccountName with the Android account's name,
     * when there is one.
     */
    private void handleSignInAccount(GoogleSignInAccount account) {

        rememberAccount(account);
        Account androidAccount = account.getAccount();
        credential.setSelectedAccount(androidAccount);

        if (credential.getSelectedAccount().name == null) {
            // no account has been selected - probably not signed in.
            if (androidAccount != null) {
                saveAccountName(androidAccount.name);
            }
        } else {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A null name changes nothing. Otherwise the name is written under "accountName" in this
     * activity's private preferences, selected on the credential by name, and the sign-out button
     * replaces the sign-in button. No folder load is started here.
     */
    private void saveAccountName(String accountName) {

        if (accountName != null) {
            // remember the account name
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", accountName);
            editor.apply();

            credential.setSelectedAccountName(accountName);
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the tapped child in folderAdapter; only an item with the Drive folder MIME type
     * pushes its id and triggers a reload.
     */
    private void onFolderItemClicked(int position) {

        File item = folderAdapter.getItem(position);
        if (item != null) {
            String itemId = item.getId();
            String mimeType = item.getMimeType();

            // folders we can go into
            if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                navigateToFolder(itemId);
            }
        }
    }


    /**
     * Save the Google Account name for subsequent login attempts
     */
    private void rememberAccount(GoogleSignInAccount account) {

        // Keeps the account for later beginBrowsing calls. getAccount may return null, in which
        // case no name is saved and the credential's selection is set to null.
        signedInAccount = account;
        Account androidAccount = signedInAccount.getAccount();

        // save the google account name
        if (androidAccount != null) {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", androidAccount.name);
            editor.apply();
        }
        credential.setSelectedAccount(androidAccount);
    }


    /**
     * The id is pushed before the task starts because FolderLoadTask reads the top of the stack on
     * its background thread to decide which folder to fetch. Disabling the controls first keeps a
     * second tap from pushing another id while the load runs.
     */
    private void navigateToFolder(String folderId) {
        setControlsEnabled(false);
        navigationStack.push(folderId);
        new FolderLoadTask(this, credential).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * runOnUiThread runs the block at once when the caller is already on the UI thread and posts
     * it otherwise, so any thread may call this. Previous is enabled only below the root: a stack
     * of [A] gives size 1 and an enabled button, and after a pop the size is 0 and the button
     * stays off.
     */
    private void setControlsEnabled(final boolean enabled) {
        runOnUiThread(() -> {
            chooseFolderButton.setEnabled(enabled);
            cancelFolderButton.setEnabled(enabled);

            folderAdapter.setEnabled(enabled);
            fileAdapter.setEnabled(false);       // file items stay disabled
            previousButton.setEnabled(enabled && navigationStack.size() > 0);
        });
    }


    /**
     * Open the Wifi Settings activity if available, or supply our own if not.
     */
    private void openWifiSettings() {
        // attempt to open the WIFI settings Activity
        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        PackageManager packageManager = getApplicationContext().getPackageManager();

        // resolveActivity returns null when no installed activity handles the system Wi-Fi
        // settings action; in that case the app's own WifiSettingsActivity opens instead.
        if (packageManager.resolveActivity(wifiIntent, 0) == null) {
            // no WIFI Settings page, load our own
            wifiIntent = new Intent(getApplicationContext(), WifiSettingsActivity.class);
        }
        startActivity(wifiIntent);
    }


    private void returnSelectedFolder() {

        // return current folder as the selected folder
        final Intent returnIntent = new Intent();
        // Null after a sign-out, because clearAccount clears the credential's selected account
        // name.
        Account account = credential.getSelectedAccount();

        // These values come from the most recent successful folder load. After a sign-out there
        // is no account to add.
        returnIntent.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
        returnIntent.putExtra("com.galmelin.btsdrive.kFolderName", folderName);
        if (account != null) {
            returnIntent.putExtra("com.galmelin.btsdrive.kAccountName", account.name);
            returnIntent.putExtra("com.galmelin.btsdrive.kAccountType", account.type);
        }

        // The caller receives RESULT_OK with the extras keyed "com.galmelin.btsdrive.k…" set
        // above; the folder extras are null if no folder has loaded yet.
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    //--------------------------------------------------------------------------
    // User selected Cancel
    //--------------------------------------------------------------------------

    private void cancelSelection() {

        // The result carries only an action and no extras, so the caller learns only that the
        // choice was cancelled.
        final Intent returnIntent = new Intent("com.galmelin.DRIVE_ID");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }


    /**
     * Sign in again if the network is available.
     */
    private void trySignIn() {
        // Without a network nothing happens and no message is shown; the user can retry later with
        // the sign-in or start button.
        if (!isNetworkAvailable()) { return; }
        launchSignInIntent();
    }


    /**
     * Attempt a silent login if the network is available
     */
    private void trySilentSignIn() {
        if (!isNetworkAvailable()) { return; }

        // These options match those in launchSignInIntent and signOut, so all three use the same
        // sign-in client setup.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();

        // silentSignIn completes without UI when an earlier sign-in can still be reused. Because
        // the listener is registered with this activity, it is removed if the activity stops
        // before the task completes.
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        client.silentSignIn().addOnCompleteListener(this, task -> {

            if (task.isSuccessful()) {
                // successful sign in
                Account account = task.getResult().getAccount();
                if (account != null) {
                    // Only records the account name, updates the credential and swaps the buttons;
                    // it does not start a folder load.
                    saveAccountName(account.name);
                }
            } else {
                // silent sign in failed
                Log.i("BTS GDrive", "Google Signin failed - say what !");
            }
        });
    }


    /**
     * Builds the same options as the silent path, so the account chooser asks for the same scopes
     * and email.
     */
    private void launchSignInIntent() {

        // start the new activity - this will bring up the account selector
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        Intent intent = client.getSignInIntent();
        // Request code 0 is handled by the first case in onActivityResult, which parses the
        // account and calls beginBrowsing.
        startActivityForResult(intent, 0);
    }


    private void signOut() {

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        // The task's outcome is not checked, so clearAccount runs once sign-out completes, whether
        // or not it succeeded.
        client.signOut().addOnCompleteListener(this, task -> clearAccount());
    }


    /**
     * Removes the saved name, drops signedInAccount and clears the credential's selection, so the
     * next beginBrowsing goes to sign-in instead of loading.
     */
    private void clearAccount() {

        // forget the account name
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("accountName");
        editor.apply();

        signedInAccount = null;
        credential.setSelectedAccountName(null);

        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }


    /**
     * Pops and then reloads, so FolderLoadTask fetches the new top, or the root when the stack is
     * left empty. For example, a stack of [A, B] showing B becomes [A] and A loads.
     * setControlsEnabled keeps Previous disabled on an empty stack, so this button does not pop
     * from an empty stack.
     */
    private void navigateUp() {
        setControlsEnabled(false);
        navigationStack.pop();

        new FolderLoadTask(this, credential)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only SUCCESS returns true. A user-resolvable problem shows the Play services error
        // dialog with request code 9000 and leaves the activity open; any other problem finishes
        // the activity. Both failure paths return false, so onStart skips the silent sign-in.
        if (connectionStatusCode != ConnectionResult.SUCCESS) {

            if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
                apiAvailability.getErrorDialog(this, connectionStatusCode, 9000).show();
            } else {
                Log.i("BTS GDrive", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /** Check that the app has read / write storage permissions */
    private void requestStoragePermissions() {

        // Only ask for these permissions on runtime when running Android 5.0 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { return; }

        // make sure we have permissions to read and write to storage
        if (!hasReadStoragePermission() || !hasWriteStoragePermission()) {
            // Asks for both permissions when either one is missing. Request code 9001 comes back
            // through onRequestPermissionsResult to EasyPermissions.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 9001);
        }
    }

    /** Check if the READ_EXTERNAL_STORAGE permission has been granted */
    private boolean hasReadStoragePermission() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Check if the WRITE_EXTERNAL_STORAGE permission has been granted */
    private boolean hasWriteStoragePermission() {
        return ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both permission callbacks are empty, so browsing behaves the same whether storage access is
     * granted or denied.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }


    /**
     * Load the first page of Folders and Files
     */
    protected void beginBrowsing()
    {
        // A stored sign-in account takes priority; without one, the credential keeps whatever
        // account onCreate or an earlier sign-in selected.
        if (signedInAccount != null) {
            Account account = signedInAccount.getAccount();
            credential.setSelectedAccount(account);
        }

        // With no account name, the sign-in flow starts, and its result re-enters through
        // onActivityResult case 0, which calls this method again.
        if (credential.getSelectedAccountName() == null) {
            trySignIn();

            // not signed in - come back to us later
        } else {
            // we're signed in, so get the folder
            FolderLoadTask task = new FolderLoadTask(this, credential);
            // The thread-pool executor lets this load run alongside other tasks instead of
            // queueing on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    public boolean isNetworkAvailable() {

        // A missing ConnectivityManager or no active network gives false; "connecting" counts as
        // available, so a request may still fail while the link comes up.
        ConnectivityManager service = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (service != null) ? service.getActiveNetworkInfo() : null;

        return (info != null && info.isConnectedOrConnecting());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 0 is the sign-in intent started in launchSignInIntent, 1000 is an account
        // picker result, and 1001 is the authorization intent started by FolderLoadTask.
        switch (requestCode) {

            // result of the sign in intent
            case 0:

                // A cancelled chooser leaves the screen as it was; the sign-in button stays
                // visible for another try.
                if (resultCode != RESULT_OK) {
                    return;
                }

                // Controls are enabled before the result is parsed; beginBrowsing's load disables
                // them again in onPreExecute.
                setControlsEnabled(true);

                // On failure the activity finishes without calling setResult, so the caller sees
                // the default RESULT_CANCELED.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isSuccessful()) {
                    /* successful sign in */
                    GoogleSignInAccount account = task.getResult();
                    handleSignInAccount(account);
                    beginBrowsing();
                } else {
                    Log.e("BTS GDrive", "Sign-in failed.");
                    finish();
                }
                return;

                // user selected Google Account
            case 1000:
                if (resultCode != RESULT_OK) {
                    return;
                }

                if (data != null && data.getExtras() != null) {

                    // Prefers the current Google sign-in account. If there is none, it falls back
                    // to the name in the picker's KEY_ACCOUNT_NAME extra, which saveAccountName
                    // ignores when it is null.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account == null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        saveAccountName(accountName);
                    } else {
                        handleSignInAccount(account);
                    }

                    beginBrowsing();
                }
                break;

            // the user authorized the access that a folder load asked for
            case 1001:
                // The stack was not changed, so beginBrowsing retries the same folder now that
                // access has been granted.
                if (resultCode == RESULT_OK) {
                    beginBrowsing();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // switch between grid or list views depending on the intent
        Intent intent = getIntent();
        // A missing "kUseGrid" extra defaults to false, which selects the list layouts.
        boolean useGridView = intent.getBooleanExtra("kUseGrid", false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // A fresh stack starts browsing at the Drive root; on recreation it is replaced below by
        // the saved stack.
        navigationStack = new Stack<>();

        // set the content view and adapter depending on the layout.
        if (useGridView) {
            setContentView(R.layout.activity_choosedrive_grid);
            // Both adapters start empty and are filled by FileListTask.onChildrenLoaded.
            folderAdapter = new DriveFileAdapter(this, R.layout.folder_item_grid, Collections.emptyList());
            fileAdapter = new DriveFileAdapter(this, R.layout.file_item_grid, Collections.emptyList());
        } else {
            setContentView(R.layout.activity_choosedrive_list);
            folderAdapter = new DriveFileAdapter(this, R.layout.folder_item_list, Collections.emptyList());
            fileAdapter = new DriveFileAdapter(this, R.layout.file_item_list, Collections.emptyList());
        }

        folderNameView = findViewById(R.id.folderNameTextView);

        // Each container is looked up by id and wired only when the inflated layout contains it,
        // so the grid and list layouts can hold different views.
        AutoGridView gridView = findViewById(R.id.folderGridView);
        if (gridView != null) {
            gridView.setOnItemClickListener((adapterView, view, position, id) -> onFolderItemClicked(position));
            gridView.setAdapter(folderAdapter);
        }

        ListView listView = findViewById(R.id.folderListView);
        if (listView != null) {
            listView.setOnItemClickListener((adapterView, view, position, id) -> onFolderItemClicked(position));
            listView.setAdapter(folderAdapter);
        }

        gridView = findViewById(R.id.fileGridView);
        if (gridView != null) {
            gridView.setOnItemClickListener((adapterView, view, position, id) -> onFileItemClicked(position));
            gridView.setAdapter(fileAdapter);
        }

        listView = findViewById(R.id.fileListView);
        if (listView != null) {
            listView.setOnItemClickListener((adapterView, view, position, id) -> onFileItemClicked(position));
            listView.setAdapter(fileAdapter);
        }

        progressBar = findViewById(R.id.progressBar);

        chooseFolderButton = findViewById(R.id.chooseFolderButton);
        // Choose stays off until a listing finishes, because setControlsEnabled(true) is first
        // called after a load completes or fails.
        chooseFolderButton.setEnabled(false);
        chooseFolderButton.setOnClickListener((view) -> returnSelectedFolder());

        cancelFolderButton = findViewById(R.id.cancelFolderButton);
        cancelFolderButton.setEnabled(true);
        cancelFolderButton.setOnClickListener((view) -> cancelSelection());

        previousButton = findViewById(R.id.previousButton);
        previousButton.setEnabled(false);
        previousButton.setOnClickListener((view) -> navigateUp());

        Button wifiButton = findViewById(R.id.setupWIFIButton);
        wifiButton.setOnClickListener((view) -> openWifiSettings());

        signInButton = findViewById(R.id.signinButton);
        signInButton.setOnClickListener((view) -> trySignIn());

        signOutButton = findViewById(R.id.signoutButton);
        signOutButton.setOnClickListener(view -> signOut());

        Button startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener((view) -> beginBrowsing());

        // Initialize credentials and service object.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Null when no one has signed in with Google on this device for the app; the credential
        // then starts with no account.
        Account androidAccount = (account != null) ? account.getAccount() : null;

        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setSelectedAccount(androidAccount)
                .setBackOff(new ExponentialBackOff());

        // get our saved state if we have one
        if (savedInstanceState != null) {

            // Restoring the stack makes the load below fetch the folder that was on screen before
            // recreation.
            navigationStack = (Stack<String>) savedInstanceState.getSerializable("kNavigationStack");

            // get the saved account and use that if present
            if (androidAccount == null) {
                // The saved account is used only when no Google sign-in account was found above.
                androidAccount = savedInstanceState.getParcelable("k_account");
            }
        }

        // set the selected account and kick-off the load task
        credential.setSelectedAccount(androidAccount);

        // With a known account, loading starts at once; otherwise the chooser opens. onStart still
        // runs a silent sign-in afterwards, and on success that only records the name.
        if (androidAccount != null) {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);

            FolderLoadTask task = new FolderLoadTask(this, credential);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // try sign-in
            trySignIn();
        }

        // check that we have permissions to read from storage
        requestStoragePermissions();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // save the current navigation status
        savedInstanceState.putSerializable("kNavigationStack", navigationStack);
        // The stack, the selected account and its name are stored so that onCreate can resume the
        // same folder with the same account after recreation.
        Account account = credential.getSelectedAccount();
        String accountName = credential.getSelectedAccountName();

        // save any scoped credentials we may have
        if (account != null) {
            savedInstanceState.putParcelable("k_account", account);
        }

        if (accountName != null) {
            savedInstanceState.putString("k_accountName", accountName);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * onStart() - attempt sign-in if network available and Google Play Services are available
     */
    @Override
    protected void onStart() {

        super.onStart();

        // check that Google Play Services are available
        if (checkPlayServices()) {
            // Runs after onCreate on every start. On success it only saves the account name and
            // updates the buttons, without reloading the folder.
            trySilentSignIn();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    //-----------------------------------------------------------------------
    // Inner class to run the folder finder as a background task
    //-----------------------------------------------------------------------
    private static class FolderLoadTask extends AsyncTask<Void, File, File> {

        /**
         * Each task builds its own Drive client from the shared credential, with the root URL
         * taken from DriveSettings for this activity.
         */
        private com.google.api.services.drive.Drive driveService;
        /**
         * The weak reference lets a destroyed activity be collected while a request is in flight;
         * every callback bails out when it is gone or finishing.
         */
        private WeakReference<ChooseGoogleDriveFolderActivity> activityRef;

        /** Retrieve the requested folder on Google Drive */
        FolderLoadTask(ChooseGoogleDriveFolderActivity activity, GoogleAccountCredential credential) {
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            driveService = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName("Video Kiosk")
                    .setRootUrl(DriveSettings.rootUrl(activity))
                    .build();

            activityRef = new WeakReference<>(activity);
        }


        /**
         * Runs on a worker thread and fetches the metadata of "root", Drive's alias for the root
         * folder, or of the id on top of the stack. Every failure returns null. When authorization
         * is required, the consent intent is started and its reply arrives in onActivityResult as
         * request 1001.
         */
        protected File loadFolderInBackground(Void... ignoreMe) {

            ChooseGoogleDriveFolderActivity activity = activityRef.get();
            if (activity == null) { return null; }
            if (activity.isFinishing()) {
                return null;
            }

            try {
                if (activity.navigationStack.isEmpty()) {
                    // grab the root folder
                    return driveService.files().get("root").execute();
                } else {

                    // grab the last active folder on top of the stack
                    return driveService.files().get(activity.navigationStack.peek()).execute();
                }
            } catch (UserRecoverableAuthIOException e) {
                // user needs to authorize
                activity.startActivityForResult(e.getIntent(), 1001);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * On success it stores the folder's name and id, shows the name and chains a FileListTask
         * for the children. The spinner stays visible until that task finishes. On null, Choose is
         * disabled after setControlsEnabled(true) because that call enables it.
         */
        protected void onFolderLoaded(File result) {

            ChooseGoogleDriveFolderActivity activity = activityRef.get();
            if (activity == null) { return; }
            if (activity.isFinishing()) { return; }

            // load and update the folder list
            if (result != null) {
                activity.folderName = result.getName();
                activity.folderId = result.getId();
                activity.folderNameView.setText(activity.folderName);

                FileListTask task = new FileListTask(
                        activity, activity.credential, activity.folderId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                // A null result covers a missing activity, a pending authorization and any
                // failure. Each of these ends the spinner and hands the controls back, but for
                // Choose, as this folder did not load.
                activity.progressBar.setVisibility(View.GONE);
                activity.setControlsEnabled(true);
                activity.chooseFolderButton.setEnabled(false);
            }
        }

        @Override
        protected File doInBackground(Void... voids) {
            return loadFolderInBackground(voids);
        }

        @Override
        protected void onPreExecute() {

            ChooseGoogleDriveFolderActivity activity = activityRef.get();
            if (activity == null) { return; }
            if (activity.isFinishing()) { return; }

            // The spinner and the disabled controls last until onFolderLoaded's failure branch,
            // onCancelled, or the chained FileListTask finishes.
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.setControlsEnabled(false);
        }


        @Override
        protected void onPostExecute(File result) {
            onFolderLoaded(result);
        }

        @Override
        protected void onCancelled() {

            ChooseGoogleDriveFolderActivity activity = activityRef.get();
            if (activity == null) { return; }
            if (activity.isFinishing()) { return; }

            // If the task is cancelled, the spinner is hidden and the controls come back; the
            // adapters keep the previous folder's items.
            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);
        }
    }


    //-----------------------------------------------------------------------
    // Inner class to run the file list as a background task
    //-----------------------------------------------------------------------
    private static class FileListTask extends AsyncTask<Void, File, List<File> > {

        /**
         * Filled by listChildren on the worker thread and handed to the adapters in
         * onChildrenLoaded on the UI thread; AsyncTask makes doInBackground's writes visible to
         * onPostExecute.
         */
        private List<File> folders, files;
        private com.google.api.services.drive.Drive driveService;
        private String parentId;
        private WeakReference<ChooseGoogleDriveFolderActivity> activityRef;


        /** Return the contents of the specified folder on Google Drive,
         *  as a list of folders and a list of files
         */
        FileListTask(ChooseGoogleDriveFolderActivity activity, GoogleAccountCredential credential, String folderId)
        {
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            driveService = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName("Video Kiosk")
                    .setRootUrl(DriveSettings.rootUrl(activity))
                    .build();

            parentId = folderId;
            activityRef = new WeakReference<>(activity);
        }


        /**
         * Queries the non-trashed children of parentId, ordered by name, 100 per page, with only
         * id, name and mimeType returned. Pages are fetched until the next-page token is null or
         * empty: 250 children come back as pages of 100, 100 and 50, and the third page has no
         * token, so the loop ends with all 250 collected. The children are then split by the
         * folder MIME type.
         */
        private List<File> listChildren()
                throws IOException
        {
            List<File> result = new ArrayList<>();
            com.google.api.services.drive.Drive.Files.List list = driveService.files().list()
                    .setQ("'" + parentId + "' in parents and trashed = false")
                    .setOrderBy("name")
                    .setPageSize(100)
                    .setFields("nextPageToken, files(id, name, mimeType)");

            // get a page of children and load them.
            do
            {
                FileList childList = list.execute();
                result.addAll(childList.getFiles());
                // The request object is reused, so setting its token here both feeds the next
                // execute and drives the loop condition.
                list.setPageToken(childList.getNextPageToken());
            } while ((list.getPageToken() != null) && (list.getPageToken().length() > 0));

            // separate the folders and files
            folders = new ArrayList<>();
            files = new ArrayList<>();

            for (File child : result) {
                if (child.getMimeType().contentEquals("application/vnd.google-apps.folder")) {
                    folders.add(child);
                } else {
                    files.add(child);
                }
            }

            return result;
        }


        @Override
        protected List<File> doInBackground(Void... ignoreMe)
        {
            try {
                // On any exception the task cancels itself and returns null; AsyncTask then calls
                // onCancelled rather than onChildrenLoaded.
                return listChildren();
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes onCancelled run instead of onPostExecute.
                cancel(true);
            }
            return null;
        }


        @Override
        protected void onCancelled() {

            ChooseGoogleDriveFolderActivity activity = activityRef.get();
            if (activity == null) { return; }
            if (activity.isFinishing()) { return; }

            // A failed listing empties both lists, so no other folder's items stand under this
            // folder's name, gives the controls back and says so.
            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);
            activity.folderAdapter.setItems(new ArrayList<File>());
            activity.fileAdapter.setItems(new ArrayList<File>());
            activity.folderAdapter.notifyDataSetChanged();
            activity.fileAdapter.notifyDataSetChanged();
            new AlertDialog.Builder(activity)
                    .setTitle("Drive not ready")
                    .setMessage("Could not list this folder.  Please try again.")
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }


        protected void onChildrenLoaded(List<File> result) {

            ChooseGoogleDriveFolderActivity activity = activityRef.get();
            if (activity == null) { return; }
            if (activity.isFinishing()) { return; }

            // update the layout after list contents changed
            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);

            // The adapters take the lists built in listChildren rather than the combined result,
            // which is not used here.
            activity.folderAdapter.setItems(folders);
            activity.fileAdapter.setItems(files);

            activity.folderAdapter.notifyDataSetChanged();
            activity.fileAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(List<File> result) { onChildrenLoaded(result); }
    }
}
