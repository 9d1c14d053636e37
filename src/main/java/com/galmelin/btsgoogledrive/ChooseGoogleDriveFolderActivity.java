/*
 * Lets the user browse Google Drive folders and return the chosen folder's id and name, with the
 * signed-in account, to the calling activity. Sign-in happens silently on start or through the
 * interactive sign-in intent, and the resulting account is set on a GoogleAccountCredential that
 * both background tasks use. FileFetchTask loads the metadata of the folder on top of folderStack,
 * or of the start folder when the stack is empty, and on success starts FolderListTask.
 * FolderListTask pages through that folder's children and splits them between the folder and file
 * adapters. folderStack is changed on the UI thread by navigateInto and navigateUp and read on a
 * worker thread by FileFetchTask, while the account name is kept in the activity's private
 * preferences and in the saved instance bundle.
 */
package com.galmelin.btsgoogledrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.galmelin.btsdownloadservice.AutoGridView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import drive.DriveSettings;
import pub.devrel.easypermissions.EasyPermissions;
import resources.ItemViewIds;
import resources.LayoutIds;
import resources.StringResources;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ChooseGoogleDriveFolderActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Hold the current folder's subfolders and its other items separately; both start empty and
     * are replaced as a whole when a listing completes or fails.
     */
    private DriveFileAdapter folderAdapter;
    private DriveFileAdapter fileAdapter;
    /**
     * Taken from the id Drive returns for the loaded folder, so an alias such as "root" becomes a
     * real id before it is handed back to the caller.
     */
    private String currentFolderId;
    /**
     * Folder shown whenever folderStack is empty; set in onPostCreate, falling back to "root" when
     * the caller passes none or an empty string.
     */
    private String startFolderId;
    private String currentFolderName;
    ProgressBar progressBar;
    /**
     * Ids of folders entered by tapping, newest on top. It is kept as a Stack so it can go into
     * the saved state bundle as a Serializable.
     */
    private Stack folderStack;
    private TextView folderNameView;
    /**
     * Created in onPostCreate, not onCreate; the listeners wired in onCreate only reach it after
     * the user acts.
     */
    GoogleAccountCredential credential;

    GoogleSignInAccount signedInAccount;
    Button signInButton;
    Button signOutButton;
    private Button selectButton;
    private Button cancelButton;
    private Button upButton;
    /**
     * The same single scope that the sign-in options request as a Scope, so the credential and the
     * sign-in flow ask for matching access.
     */
    private static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive.file" };

    /**
     * Uses the system Wi-Fi settings screen when some activity resolves that action; otherwise it
     * falls back to the app's own WifiSettingsActivity, so the button still has a target on
     * devices without one.
     */
    private void openWifiSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        if (getApplicationContext().getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
        } else {
            Intent wifiIntent = new Intent(getApplicationContext(), com.galmelin.btswifisettings.WifiSettingsActivity.class);
            startActivity(wifiIntent);
        }
    }

    /**
     * Reports RESULT_CANCELED with an action-only intent that carries no folder or account extras,
     * then closes.
     */
    private void cancelSelection()
    {
        Intent intent = new Intent("com.galmelin.DRIVE_ID");
        setResult(RESULT_CANCELED,intent);
        finish();
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-resolvable problem shows the
     * platform error dialog (request code 9000) and leaves the activity open; any other problem
     * logs and finishes. In either failure case onStart skips the silent sign-in.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(this, result, 9000).show();
            } else
            {
                Log.i("BTS GDrive", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Sends back folder id, folder name, account name and account type under fixed extra keys. If
     * the credential has no account, or the account lacks a name or type, it returns without
     * setting a result or finishing, so the picker simply stays open.
     */
    private void returnSelectedFolder()
    {
        Intent intent = new Intent();
        Account account = credential.getSelectedAccount();
        if (account == null || account.name == null || account.type == null) {  return ;}
        intent.putExtra("com.galmelin.btsdrive.kFolderID",currentFolderId);
        intent.putExtra("com.galmelin.btsdrive.kFolderName",currentFolderName);
        intent.putExtra("com.galmelin.btsdrive.kAccountName",account.name);
        intent.putExtra("com.galmelin.btsdrive.kAccountType", account.type);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Only items whose MIME type is the Drive folder type cause navigation; tapping an ordinary
     * file does nothing.
     */
    private void onFileItemClick(int position)
    {
        File file = fileAdapter.getItem(position);
        if (file != null) {
            String folderId = file.getId();
            String mimeType = file.getMimeType();
            boolean isFolder = mimeType.contentEquals("application/vnd.google-apps.folder");
            if (isFolder)
            {
                navigateInto(folderId);
            }
        }
    }

    /**
     * Items here come from folderAdapter, which FolderListTask fills only with folder-typed items,
     * so the folder check passes for them and navigation follows.
     */
    private void onFolderItemClick(int position)
    {
        File file = folderAdapter.getItem(position);
        if (file != null) {
            String folderId = file.getId();
            String mimeType = file.getMimeType();
            boolean isFolder = mimeType.contentEquals("application/vnd.google-apps.folder");
            if (isFolder)
            {
                navigateInto(folderId);
            }
        }
    }

    /**
     * First stores and selects the account through storeSignedInAccount, then selects its Android
     * account on the credential again. If the credential then has a name, the buttons switch to
     * the signed-in state directly; if not, saveAccountName retries by name, which also switches
     * the buttons when it succeeds.
     */
    private void handleSignInAccount(GoogleSignInAccount account) {
        storeSignedInAccount(account);
        Account androidAccount = account.getAccount();
        credential.setSelectedAccount(androidAccount);
        if (credential.getSelectedAccount().name == null) {
            if (androidAccount != null)
            {
                saveAccountName(androidAccount.name);
            }
        } else {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null name is ignored entirely. Otherwise the name is written under "accountName" in the
     * activity's private preferences (apply writes asynchronously), selected on the credential by
     * name, and the sign-in button is swapped for sign-out.
     */
    private void saveAccountName(String accountName) {
        if (accountName != null) {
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
     * Reverses saveAccountName and storeSignedInAccount: it removes the stored name and drops both
     * signedInAccount and the credential's account. The next refreshFolder therefore starts an
     * interactive sign-in instead of a fetch.
     */
    private void clearAccountName() {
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
     * Both checks feed requestStoragePermissions; the grant results reach EasyPermissions through
     * onRequestPermissionsResult.
     */
    private boolean hasReadStoragePermission()
    {
        return androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
     }

    private boolean hasWriteStoragePermission()
    {
        return  androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Discards the folder on top of the stack and reloads; once the stack is empty the fetch falls
     * back to startFolderId. Example: with stack [A, B] showing B, Up leaves [A] and loads A; Up
     * again leaves [] and loads the start folder. setControlsEnabled enables upButton only while
     * the stack has entries.
     */
    private void navigateUp() {
        setControlsEnabled(false);
        folderStack.pop();
        FileFetchTask task = new FileFetchTask(this,credential);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The push happens before the task starts because FileFetchTask reads the stack top in
     * doInBackground. Controls are disabled first so a second tap or Up cannot change the stack
     * while the fetch runs.
     */
    private void navigateInto(String folderId)
    {
        setControlsEnabled(false);
        folderStack.push(folderId);
        FileFetchTask task = new FileFetchTask(this,credential);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for both storage permissions in a single request (code 9001) when either one is
     * missing; nothing is requested when both are held.
     */
    private void requestStoragePermissions()
    {
        boolean readPerm = hasReadStoragePermission();
        boolean writePerm = hasWriteStoragePermission();
        if (!readPerm || !writePerm) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9001);
        }
    }

    /**
     * Keeps the GoogleSignInAccount for refreshFolder, writes its Android account name under the
     * same preference key that saveAccountName uses, and selects that Android account on the
     * credential even when it is null.
     */
    private void storeSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
        Account androidAccount = account.getAccount();
        if (androidAccount != null) {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", androidAccount.name);
            editor.apply();
        }
        credential.setSelectedAccount(androidAccount);
    }

    /**
     * Posted to the UI thread so the task callbacks and the navigation methods can call it alike.
     * The lambda reads state and folderStack when it runs, so Up's enabled state reflects the
     * stack at that moment.
     */
    private void setControlsEnabled(boolean state) {
        runOnUiThread(() -> {
            selectButton.setEnabled(state);
            cancelButton.setEnabled(state);
            folderAdapter.setEnabled(state);
            fileAdapter.setEnabled(false);
            upButton.setEnabled(state && (folderStack.size() > 0));
        });
    }

    /**
     * Guards both the sign-in button and the delayed start; when offline it does nothing and shows
     * no message.
     */
    private void signInIfNetworkAvailable()
    {
        if (isNetworkAvailable()) {
            launchSignInIntent();
        }
    }

    /**
     * Interactive sign-in asking for the Drive scope and email. Its result arrives in
     * onActivityResult under request code 2000.
     */
    private void launchSignInIntent()
    {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this,options);
        Intent signInIntent = client.getSignInIntent();
        startActivityForResult(signInIntent,2000);
    }

    /**
     * Tries to reuse an earlier grant without showing any UI. On success only the account name is
     * saved and the buttons updated; no folder load is started here. A failure is only logged. The
     * listener is bound to this activity.
     */
    private void silentSignIn()
    {
        if (!  isNetworkAvailable()) {
            return;
        }

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();
        GoogleSignInClient client =GoogleSignIn.getClient(this,options);
        client.silentSignIn()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        GoogleSignInAccount account = task.getResult();
                        Account actualAccount = account.getAccount();
                        if (actualAccount != null)
                        {
                            saveAccountName(actualAccount.name);
                        }
                    } else
                    {
                        Log.i("BTS GDrive","Google Signin failed - say what !");
                    }
                });
    }

    /**
     * Signs out of Google, and clears the stored account once that task completes, whether it
     * succeeded or not.
     */
    private void signOut(){
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build();
        GoogleSignInClient client =GoogleSignIn.getClient(this,options);
        client.signOut().addOnCompleteListener(this, task -> {
            clearAccountName();
        });
    }

    /**
     * First reselects signedInAccount's Android account on the credential, so an account handled
     * during sign-in wins over an older one. With no selected account name it falls back to
     * interactive sign-in when online; otherwise it fetches the stack top, or the start folder
     * when the stack is empty.
     */
    protected void refreshFolder()
    {
        if (signedInAccount != null) {
            Account actualAccount = signedInAccount.getAccount();
            credential.setSelectedAccount(actualAccount);
        }
        if (credential.getSelectedAccountName() == null) {
            signInIfNetworkAvailable();
        } else {
            FileFetchTask task = new FileFetchTask(this,credential);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The permission outcome does not change the browsing flow; both callbacks take no action.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List perms) {

    }

    /**
     * Handles three request codes: 1000 for an account chooser result, 2000 for Google sign-in,
     * and 1001 for the consent screen that FileFetchTask opens. Any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case 1000: {// chooseAccount
                // Requires an OK result with extras. It prefers the last Google sign-in account
                // and otherwise takes the plain account name from AccountManager's extra key;
                // either way a folder load follows.
                if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras()!=null) ) {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                    if (account != null)
                    {
                        handleSignInAccount(account);
                    } else
                    {
                        String accountName = data.getStringExtra(
                                AccountManager.KEY_ACCOUNT_NAME);
                        saveAccountName(accountName);
                    }
                    refreshFolder();
                }
            }
            break;
            case 2000:  // GoogleSignIn
            {
                // The listeners on this first task only log success or failure; the account itself
                // is handled below.
                Task task = GoogleSignIn.getSignedInAccountFromIntent(data);
                task.addOnSuccessListener(this,new OnSuccessListener<GoogleSignInAccount>()
                {
                    public void handleSignedInAccount(GoogleSignInAccount account)
                    {
                        Log.d("BTS GDrive","Sign in success");
                    }

                    @Override
                    public void onSuccess(GoogleSignInAccount account) {
                        handleSignedInAccount(account);
                    }
                });
                task.addOnFailureListener(this,new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception)
                    {
                        Log.e("BTS GDrive","Sign in failed", exception);
                    }
                });
                // Only an OK result goes on, so a cancelled sign-in leaves everything as it was.
                // The same intent is parsed a second time and checked with isSuccessful straight
                // away. On failure the activity finishes without setting a result, which the
                // caller sees as RESULT_CANCELED.
                if (resultCode == Activity.RESULT_OK) {
                    setControlsEnabled(true);
                    Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (signInTask.isSuccessful()) {
                        GoogleSignInAccount account = signInTask.getResult();
                        handleSignInAccount(account);
                        refreshFolder();
                    } else {
                    Log.e("BTS GDrive","Sign-in failed.");
                        finish();  // fatal error.
                    }
                }
            }
            break;
            // The load is retried only when consent was granted. The stack still holds the target
            // folder, so refreshFolder reloads that same folder.
            case 1001:  // consent asked for by a fetch
                if (resultCode == Activity.RESULT_OK) {
                    refreshFolder();
                }
            break;
        }
    }

    /**
     * Builds the UI only. The "kUseGrid" extra picks the grid or list layout and the matching item
     * layouts. Each view lookup is null-checked, so a layout may supply a grid, a list, or neither
     * for folders and files. The credential and start folder are set later, in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean useGrid = getIntent().getBooleanExtra("kUseGrid",false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();

        }

        // This empty stack may be replaced by the saved one in onPostCreate.
        folderStack = new Stack();
        if (useGrid) {
            setContentView(LayoutIds.activityChooseFolderGrid);
            folderAdapter = new DriveFileAdapter(this, LayoutIds.folderGridItem, Collections.EMPTY_LIST);
            fileAdapter = new DriveFileAdapter(this, LayoutIds.fileGridItem, Collections.EMPTY_LIST);
        }else
        {
            setContentView(LayoutIds.activityChooseFolderList);
            folderAdapter = new DriveFileAdapter(this, LayoutIds.folderListItem, Collections.EMPTY_LIST);
            fileAdapter = new DriveFileAdapter(this, LayoutIds.fileListItem, Collections.EMPTY_LIST);
        }
        folderNameView = findViewById(ItemViewIds.folderName);

        AutoGridView folderGrid = findViewById(ItemViewIds.folderGrid);
        if (folderGrid != null) {
            folderGrid.setOnItemClickListener((parent,view,position,id) ->{onFolderItemClick(position);});
            folderGrid.setAdapter(folderAdapter);
        }

        ListView folderList = findViewById(ItemViewIds.folderList);
        if (folderList != null) {
            folderList.setOnItemClickListener((parent,view,position,id) ->{onFolderItemClick(position);});
            folderList.setAdapter(folderAdapter);
        }

        AutoGridView fileGrid = findViewById(ItemViewIds.fileGrid);
        if (fileGrid != null) {
            fileGrid.setOnItemClickListener((parent,view,position,id) ->{onFileItemClick(position);});
            fileGrid.setAdapter(fileAdapter);
        }
        ListView fileList = findViewById(ItemViewIds.fileList);
        if (fileList != null) {
            fileList.setOnItemClickListener((parent,view,position,id) ->{onFileItemClick(position);});
            fileList.setAdapter(fileAdapter);
        }
        progressBar = findViewById(ItemViewIds.progressBar);
        selectButton = findViewById(ItemViewIds.selectButton);
        // Select starts disabled and is turned on by setControlsEnabled(true).
        selectButton.setEnabled(false);
        selectButton.setOnClickListener((v) -> {returnSelectedFolder();});

        cancelButton = findViewById(ItemViewIds.cancelButton);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener((v) -> {cancelSelection();});
        upButton = findViewById(ItemViewIds.upButton);
        // Up starts disabled because the stack is empty at this point.
        upButton.setEnabled(false);
        upButton.setOnClickListener((v) -> {navigateUp();});
        Button wifiButton = findViewById(ItemViewIds.wifiButton);
        wifiButton.setOnClickListener((v) -> {openWifiSettings();});

        signInButton = findViewById(ItemViewIds.signInButton);
        signInButton.setOnClickListener((v) -> {signInIfNetworkAvailable();});
        signOutButton = findViewById(ItemViewIds.signOutButton);
        signOutButton.setOnClickListener((v) -> {signOut();});
        Button refreshButton = findViewById(ItemViewIds.refreshButton);
        refreshButton.setOnClickListener((v) -> {refreshFolder();});

    }// onCreate

    /**
     * Reads the extras after onCreate has wired the views. Example: extras present but without the
     * folder key gives getString null, which becomes "root"; no extras at all also gives "root".
     */
    @Override
    protected void onPostCreate(Bundle savedInstance)
    {
        super.onPostCreate(savedInstance);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            startFolderId = extras.getString("com.galmelin.btsdrive.kGoogleFolderID");
        } else
        {
            startFolderId = "root";
        }
        if (startFolderId == null || startFolderId.length() == 0) {startFolderId = "root";}

        GoogleSignInAccount lastSignedIn = GoogleSignIn.getLastSignedInAccount(this);
        Account lastSignedInActual = null;
        if (lastSignedIn != null) {lastSignedInActual = lastSignedIn.getAccount(); }

        // The credential starts with the last Google sign-in account's Android account, which may
        // be null. ExponentialBackOff makes it retry token requests with growing delays.
        credential = GoogleAccountCredential
                .usingOAuth2(getApplicationContext(), Arrays.asList(DRIVE_SCOPES))
                .setSelectedAccount(lastSignedInActual)
                .setBackOff(new ExponentialBackOff());

        // Restores navigation so that recreation keeps the current folder. The saved account is
        // used only when no Google sign-in account is known.
        if (savedInstance != null)
        {
            try {
                folderStack = (Stack) savedInstance.getSerializable("kNavigationStack");
            } catch(Exception ignored)
            {

            }
            if (lastSignedInActual == null) {
                Account oldAccount = savedInstance.getParcelable("k_account");
                lastSignedInActual = oldAccount;
            }
        }
        // Selects whichever account came out of the steps above, possibly null.
        credential.setSelectedAccount(lastSignedInActual);

            // Nothing loads until the user answers. Continue starts sign-in and the permission
            // request; Exit finishes without a result.
            new AlertDialog.Builder(this)
                    .setTitle("Google Drive Deprecated")
                    .setMessage("Support for Google Drive has ended.\n\nPlease choose a different cloud source.\n\nIf you successfully signed in previously you can continue, otherwise please exit as sign in will fail.")
                    .setNegativeButton("Exit", (dialog,which) -> finish())
                    .setPositiveButton("Continue", (dialog,which) -> startDelayedSignIn())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
    }

    /**
     * Waits 50 ms on the main looper after the dialog closes, then starts sign-in if online and
     * asks for storage permissions.
     */
    private void startDelayedSignIn() {
        new Handler().postDelayed(() -> {
            signInIfNetworkAvailable();
            requestStoragePermissions();
        }, 50);
    }

    /**
     * Forwards the grant results to EasyPermissions, which reports back through the two empty
     * callbacks above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,   String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    protected void onResume() {
        super.onResume();
      }

    /**
     * Saves the stack and the selected account, together with its name, before the superclass call
     * so that onPostCreate can restore them after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        if (folderStack != null) {
            bundle.putSerializable("kNavigationStack", folderStack);
        }
        Account oldAccount = credential.getSelectedAccount();
        String oldAccountName = credential.getSelectedAccountName();
        if (oldAccount != null) {
            bundle.putParcelable("k_account",oldAccount);
        }
        if (oldAccountName != null) {
            bundle.putString("k_accountName",oldAccountName);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs on every start, including the return from the sign-in and consent screens: it rechecks
     * Play Services and then tries silent sign-in.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if (checkPlayServices()) {
            silentSignIn();
        }
   }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Background task that loads the metadata of the current folder.
     */
    private static class FileFetchTask extends AsyncTask<Void, Void, File> {
        /**
         * Each task builds its own Drive client from the shared credential, using DriveSettings
         * for the root URL.
         */
        private Drive drive;
        /**
         * A weak reference, so a pending task does not keep a closed activity alive; every
         * callback rechecks the activity before touching it.
         */
        private WeakReference activityRef;

        FileFetchTask(ChooseGoogleDriveFolderActivity activity, GoogleAccountCredential fetchCredential) {
            HttpTransport transport = AndroidHttp
                    .newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory
                    .getDefaultInstance();
            this.drive = new Drive.Builder(transport, jsonFactory, fetchCredential)
                    .setApplicationName(
                            activity.getString(
                                    StringResources.appName))
                    .setRootUrl(DriveSettings.rootUrl(activity))
                        .build();
            this.activityRef = new WeakReference(activity);
        }

        /**
         * Runs on a worker thread and reads folderStack without a lock; the controls stay disabled
         * while it runs. Any failure returns null. An auth error that needs consent also launches
         * the consent intent with code 1001 before returning null, so the failure dialog appears
         * as well.
         */
        protected  File fetchFileInBackground(Void... paramArgs) {

            ChooseGoogleDriveFolderActivity activity = (ChooseGoogleDriveFolderActivity) activityRef.get();
             if ((activity == null) || (activity.isFinishing())) { return  null;}

            try {
                if (((Stack<String>) activity.folderStack).isEmpty())
                {
                    return this.drive.files().get(activity.startFolderId).execute();
                } else
                {
                    String topOfStack = ((Stack<String>) activity.folderStack).peek();
                    return this.drive.files().get(topOfStack).execute();
                }
            } catch(UserRecoverableAuthIOException e)
            {
               activity.startActivityForResult(e.getIntent(),1001);
            }
            catch (Exception e) {  e.printStackTrace();  }
            return null;
        }

         /**
          * On success it records the name and the returned id, shows the name and starts the
          * listing. The progress bar stays visible and the controls stay disabled until
          * FolderListTask ends. Example: fetching "root" stores Drive's actual id for that folder
          * in currentFolderId.
          */
         protected void onFileLoaded(File googleFile) {
            ChooseGoogleDriveFolderActivity activity = (ChooseGoogleDriveFolderActivity) activityRef.get();
            if ((activity == null) || (activity.isFinishing())) { return ;}
            if (googleFile != null) {
                activity.currentFolderName = googleFile.getName();
                activity.currentFolderId = googleFile.getId(); // use returned id incase it was "root"
                activity.folderNameView.setText(activity.currentFolderName);
                FolderListTask task = new  FolderListTask(activity,activity.credential ,activity.currentFolderId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
            {
                activity.progressBar.setVisibility(View.GONE);
                // On failure, controls are re-enabled so the user can retry with Refresh or go
                // back with Up; select stays off, as this folder did not load.
                activity.setControlsEnabled(true);
                activity.selectButton.setEnabled(false);
                (new AlertDialog.Builder(activity))
                        .setTitle("Drive not ready")
                        .setMessage("Could not connect to drive."
                                + "  Google Drive is Deprecated."
                                + " New users must choose a different drive source.")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                        }).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Clears the progress bar and gives the controls back if the task is cancelled before
            // it delivers a result.
            ChooseGoogleDriveFolderActivity activity = (ChooseGoogleDriveFolderActivity) activityRef.get();
            if ((activity != null) && (! activity.isFinishing()) ) {
                activity.progressBar.setVisibility(View.GONE);
                activity.setControlsEnabled(true);
            }
        }

        @Override
        protected void onPostExecute(File googleFile) {
            this.onFileLoaded(googleFile);
        }

        /**
         * Shows progress and disables the controls on the UI thread before the background fetch
         * begins.
         */
        @Override
        protected void onPreExecute() {
            ChooseGoogleDriveFolderActivity activity = (ChooseGoogleDriveFolderActivity) activityRef.get();
            if ((activity != null)&& (! activity.isFinishing())) {
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.setControlsEnabled(false);
            }
        }

        @Override
        protected  File doInBackground(Void... params) {
            return fetchFileInBackground(params);
        }
    }// FileFetchTask

    /**
     * Background task that lists the children of a folder, split into folders and files.
     */
    private static class FolderListTask extends AsyncTask<Void, Void, List> {
        /**
         * Filled by fetchAllChildren on the worker thread and handed to the adapters in
         * onChildrenLoaded.
         */
        private List folders;
        private List files;
        private Drive drive;
        private String parentFolderId;
        private WeakReference activityRef;

        FolderListTask(ChooseGoogleDriveFolderActivity activity,GoogleAccountCredential fetchCredential, String folderId)
        {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.drive = new Drive.Builder(transport, jsonFactory, fetchCredential)
                    .setApplicationName(
                            activity.getString(
                                    StringResources.appName))
                    .setRootUrl(DriveSettings.rootUrl(activity))
                    .build();
            this.parentFolderId = folderId;
            this.activityRef = new WeakReference(activity);
        }

        @Override
        protected void onPreExecute() { }

        /**
         * The query asks for the non-trashed direct children of the folder, sorted by name, at
         * most 100 per page, with only id, name and MIME type returned. The loop follows
         * nextPageToken until it is null or empty. Example: 250 children arrive as pages of 100,
         * 100 and 50; the last page carries no token, so the loop stops.
         */
        private List fetchAllChildren() throws  IOException {

            Drive.Files.List request = this.drive.files().list()
                    .setQ("'" + this.parentFolderId + "' in parents and trashed = false")
                    .setOrderBy("name")
                    .setPageSize(100)
                    .setFields("nextPageToken, files(id, name, mimeType)");

            List<File> children = new ArrayList<File>();
            do {
                FileList page = request.execute();
                children.addAll(page.getFiles());
                request.setPageToken(page.getNextPageToken());
            } while ((request.getPageToken() != null) && (request.getPageToken().length() > 0));

            // The split uses the same folder MIME type as the click handlers, so folderAdapter
            // receives only items that can be navigated into.
            this.folders = new ArrayList<File>();
            this.files = new ArrayList<File>();
            Iterator  iter = children.iterator();
            while(iter.hasNext()) {
                File item = (File) iter.next();
                String mimeType = item.getMimeType();
                if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                    folders.add(item);
                } else {
                    files.add(item);
                }
            }
            return children;
        }

        /**
         * Any failure, whether network, auth or parsing, ends in cancellation; the null returned
         * afterwards goes unused.
         */
        protected List loadInBackground( Void... param) {
            try
            {
                return this.fetchAllChildren();
            } catch (Exception ex)
            {
                ex.printStackTrace();
                // After cancel, onCancelled runs instead of onPostExecute.
                cancel(true);
            }
            return null;
        }

        /**
         * Ignores its argument and takes the folder and file lists that fetchAllChildren stored.
         * This ends the load started by FileFetchTask: progress is hidden and the controls come
         * back.
         */
        protected void onChildrenLoaded(List result) {
            ChooseGoogleDriveFolderActivity activity = (ChooseGoogleDriveFolderActivity) this.activityRef.get();
            if ((activity == null) || activity.isFinishing()) { return ;}

            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);
            activity.folderAdapter.setItems(this.folders);
            activity.fileAdapter.setItems(this.files);
            activity.folderAdapter.notifyDataSetChanged();
            activity.fileAdapter.notifyDataSetChanged();
        }

        /**
         * A failed listing empties both lists, so no other folder's items stand under this
         * folder's name, gives the controls back and says so.
         */
        @Override
        protected void onCancelled() {
            ChooseGoogleDriveFolderActivity activity = (ChooseGoogleDriveFolderActivity) activityRef.get();
            if ((activity != null)&& (! activity.isFinishing())) {
                activity.progressBar.setVisibility(View.GONE);
                activity.setControlsEnabled(true);
                activity.folderAdapter.setItems(new ArrayList<File>());
                activity.fileAdapter.setItems(new ArrayList<File>());
                activity.folderAdapter.notifyDataSetChanged();
                activity.fileAdapter.notifyDataSetChanged();
                (new AlertDialog.Builder(activity))
                        .setTitle("Drive not ready")
                        .setMessage("Could not list this folder.  Please refresh and try again.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        /**
         * Runs on the UI thread and passes the result to onChildrenLoaded.
         */
        @Override
        protected void onPostExecute(List list) {
            this.onChildrenLoaded(list);
        }

        /**
         * Runs on a worker thread.
         */
        @Override
        protected  List doInBackground(Void... params) {
            return this.loadInBackground(params);
        }

    }//FolderListTask

    /**
     * Counts a network that is still connecting as available. When the ConnectivityManager or the
     * active network is null it returns false.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null){
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return  (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

}//ChooseGoogleDriveFolderActivity
