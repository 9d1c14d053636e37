/*
 * Lets the user browse a personal-cloud account one folder at a time and return the chosen
 * folder's id, path and account as the activity result. Sign-in state comes from
 * SigninPersonalCloudActivity, and when there is no token the sign-in screen is launched, but only
 * while a network is up. Navigation is a stack of remote paths: navigateTo pushes, navigateUp
 * pops, and each change starts a FolderResolveTask, which looks up the stack's top, or the root
 * when the stack is empty, on a background thread and stores its path and id. It then chains a
 * FolderListTask, which lists that folder and splits the entries between the folder adapter and
 * the file adapter. Both tasks hold the activity weakly and reach its private state through static
 * accessors, with controls disabled while a task runs and given back when it ends or fails.
 */
package com.galmelin.btspersonalcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import com.galmelin.btsdownloadservice.AutoGridView;
import com.galmelin.btswifisettings.WifiSettingsActivity;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import pub.devrel.easypermissions.EasyPermissions;

import com.galmelin.btspersonalcloud.ViewIds;
import com.galmelin.btspersonalcloud.LayoutIds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class ChoosePersonalCloudFolderActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code passed to startActivityForResult for sign-in and matched again in
     * onActivityResult to recognise that result.
     */
    private static int signinRequestCode;
    private FileListAdapter dirAdapter;
    private FileListAdapter fileAdapter;
    /**
     * Raw Stack of remote path strings: the top is the folder being shown and an empty stack means
     * the root. It is saved to the instance bundle so that depth survives recreation.
     */
    private Stack navigationStack;
    private Button selectButton;
    private Button cancelButton;
    private Button upButton;
    /**
     * Set by FolderResolveTask once a folder resolves, and returned by confirmSelection together
     * with folderId.
     */
    private String folderPath;
    private String folderId;
    private TextView folderNameView;

    ProgressBar progressBar;

    Button signInButton;
    Button signOutButton;

    /**
     * Null or token-less means not signed in. It is reloaded in onStart, onPostCreate and after a
     * successful sign-in, and passed to every FolderResolveTask.
     */
    SigninPersonalCloudActivity.AccountInfo account ;

    private void cancelSelection() {
        setResult(Activity.RESULT_CANCELED, new Intent("com.galmelin.DRIVE_ID"));
        finish();
    }

    /**
     * Returns whatever folder last resolved. The account extras are added only when an account is
     * loaded, so a caller must allow them to be missing.
     */
    private void confirmSelection() {
        Intent data = new Intent();
        data.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
        data.putExtra("com.galmelin.btsdrive.kFolderName", folderPath);
        if (account != null) {
            data.putExtra("com.galmelin.btsdrive.kAccountName", account.username);
            data.putExtra("com.galmelin.btsdrive.kAccountType", account.type);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Only entries whose MIME type is "DIR" lead anywhere, and tapping a plain file does nothing.
     */
    private void openFromFileAdapter(int pos) {
        RemoteFile file = fileAdapter.getItem(pos);
        if (file != null) {
            String remotePath = file.getRemotePath();
            String mime = file.getMimeType();
            if (mime.contentEquals("DIR")) {
                navigateTo(remotePath);
            }
        }
    }

    /**
     * Same rule as the file list: a tapped entry is opened only when its MIME type is "DIR".
     */
    private void openFromDirAdapter(int pos) {
        RemoteFile file = dirAdapter.getItem(pos);
        if (file != null) {
            String remotePath = file.getRemotePath();
            String mime = file.getMimeType();
            if (mime.contentEquals("DIR")) {
                navigateTo(remotePath);
            }
        }
    }

    /**
     * Deletes the stored token, not just the button state, so a later loadAccountInfo will not
     * find a usable sign-in.
     */
    private void showSignedOut() {
        SigninPersonalCloudActivity.clearSavedToken(getApplicationContext());
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }

    /**
     * getPreferences writes private, activity-scoped preferences. A null name leaves both the
     * preferences and the buttons untouched.
     */
    private void saveAccountName(String accountName) {
        if (accountName != null) {
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("accountName", accountName);
            edit.apply();
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Controls are turned off before the pop so a second tap cannot pop again while loading. The
     * up button is enabled only when the stack is non-empty, which keeps pop from running on an
     * empty stack. Popping the last entry returns to the root.
     */
    private void navigateUp() {
        setControlsEnabled(false);
        navigationStack.pop();
        new FolderResolveTask(this, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The push must come before the task starts, because FolderResolveTask reads the new folder
     * with peek.
     */
    private void navigateTo(String remotePath) {
        setControlsEnabled(false);
        navigationStack.push(remotePath);
        new FolderResolveTask(this, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Posts the change to the UI thread so views are only touched there. File items are disabled
     * whatever the flag, so only folders stay clickable. Up needs both the flag and a non-empty
     * stack, so at the root (size 0) it stays off.
     */
    private void setControlsEnabled(final boolean enabled) {
        runOnUiThread(() -> {
            selectButton.setEnabled(enabled);
            cancelButton.setEnabled(enabled);
            dirAdapter.setItemsEnabled(enabled);
            fileAdapter.setItemsEnabled(false);
            upButton.setEnabled(enabled && navigationStack.size() > 0);
        });
    }

    /**
     * True only when an active network is connected or connecting; a missing ConnectivityManager
     * or no active network gives false.
     */
    public boolean isNetworkAvailable() {
        Context ctx = getApplicationContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo =
                connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Offline this does nothing and shows no message.
     */
    private void startSignInIfOnline() {
        if (isNetworkAvailable()) {
            launchSignInActivity();
        }
    }

    /**
     * Its result comes back through onActivityResult under signinRequestCode.
     */
    private void launchSignInActivity() {
        // Launch sign-in
        Context ctx = getApplicationContext();
        Intent signInIntent = new Intent(ctx, SigninPersonalCloudActivity.class);
        startActivityForResult(signInIntent, signinRequestCode);
    }

    /**
     * Offline it returns without touching account, so the value loaded earlier stands. Online it
     * reloads the account. An unconfigured account clears the saved token and shows sign-in, while
     * a configured one records the username and shows sign-out.
     */
    private void checkSignIn() {
        if (!isNetworkAvailable()) {
            return;
        }

        Context ctx = getApplicationContext();
        account = SigninPersonalCloudActivity.loadAccountInfo(ctx);
        boolean isSignedIn = SigninPersonalCloudActivity.isConfigured(account);
        if (!isSignedIn) {
            showSignedOut();
            Log.i("BTS Drive","PersonalCloud Sign in failed - say what !");
        } else {
            saveAccountName(account.username);
        }
    }

    private void signOut()  {
        showSignedOut();
    }

    /**
     * Uses the system Wi-Fi settings screen when some activity resolves that intent, and otherwise
     * falls back to the app's own WifiSettingsActivity.
     */
    private void openWifiSettings() {
        Context ctx = getApplicationContext();
        Intent wifiIntent = new Intent( Settings.ACTION_WIFI_SETTINGS);
        PackageManager manager = ctx.getPackageManager();
        ResolveInfo resolveInfo = manager.resolveActivity(wifiIntent,0);
        if (resolveInfo != null) {
            startActivity(wifiIntent);
        } else {
            wifiIntent = new Intent(ctx, WifiSettingsActivity.class);
            startActivity(wifiIntent);
        }
    }

    /**
     * Backs the reload button and the return from sign-in. It re-resolves the current stack top
     * with the current account, or starts sign-in, if online, when no account is loaded.
     */
    protected void loadFolder() {
        if (account != null) {
            FolderResolveTask task = new FolderResolveTask(this, account);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            startSignInIfOnline();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Cancelling sign-in also cancels this chooser. RESULT_OK reloads the account and the
        // folder, and any other result code is ignored.
        if (signinRequestCode == requestCode) {
            if (Activity.RESULT_CANCELED  == resultCode) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (Activity.RESULT_OK == resultCode) {
                Context ctx = getApplicationContext();
                account = SigninPersonalCloudActivity.loadAccountInfo(ctx);
                loadFolder();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        // kUseGrid picks the grid or list layout and matching item layouts. The adapters start
        // empty until the first listing arrives.
        boolean useGrid = data.getBooleanExtra("kUseGrid", false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar  != null) {
            actionBar.hide();
        }
        navigationStack = new Stack();
        if (useGrid) {
            setContentView(LayoutIds.activityGrid);
            dirAdapter = new FileListAdapter(this, LayoutIds.folderGridItem, Collections.emptyList());
            fileAdapter = new FileListAdapter(this, LayoutIds.fileGridItem, Collections.emptyList());
        } else {
            setContentView(LayoutIds.activityList);
            dirAdapter = new FileListAdapter(this, LayoutIds.folderListItem, Collections.emptyList());
            fileAdapter = new FileListAdapter(this, LayoutIds.fileListItem, Collections.emptyList());
        }
        folderNameView = findViewById(ViewIds.folderNameText);
        // The chosen layout may hold only some of these four views, so each is null-checked and
        // only the ones present get an adapter and click handler.
        AutoGridView folderGrid = findViewById(ViewIds.folderGrid);
        if (folderGrid != null) {
            folderGrid.setOnItemClickListener((parent, view, position, id) -> openFromDirAdapter(position));
            folderGrid.setAdapter(dirAdapter);
        }
        ListView folderList = findViewById(ViewIds.folderList);
        if (folderList != null) {
            folderList.setOnItemClickListener((parent, view, position, id) -> openFromDirAdapter(position));
            folderList.setAdapter(dirAdapter);
        }
        AutoGridView fileGrid = findViewById(ViewIds.fileGrid);
        if (fileGrid != null) {
            fileGrid.setOnItemClickListener((parent, view, position, id) -> openFromFileAdapter(position));
            fileGrid.setAdapter(fileAdapter);
        }
        ListView fileList = findViewById(ViewIds.fileList);
        if (fileList != null) {
            fileList.setOnItemClickListener((parent, view, position, id) -> openFromFileAdapter(position));
            fileList.setAdapter(fileAdapter);
        }
        progressBar = findViewById(ViewIds.progressBar);
        selectButton = findViewById(ViewIds.selectButton);
        // Select starts off and turns on only through setControlsEnabled after a folder has
        // loaded.
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(v -> confirmSelection());
        cancelButton = findViewById(ViewIds.cancelButton);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(v -> cancelSelection());
        upButton = findViewById(ViewIds.upButton);
        upButton.setEnabled(false);
        upButton.setOnClickListener(v -> navigateUp());

        Button wifiButton = findViewById(ViewIds.wifiButton);
        wifiButton.setOnClickListener(v -> openWifiSettings());

        signInButton = findViewById(ViewIds.signInButton);

        signInButton.setOnClickListener(v -> startSignInIfOnline());

        signOutButton = findViewById(ViewIds.signOutButton);
        signOutButton.setOnClickListener(v -> signOut());

        Button reloadButton = findViewById(ViewIds.reloadButton);
        reloadButton.setOnClickListener(v -> loadFolder());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Android calls onStart, and so checkSignIn, before this method, so the account may
        // already be loaded and is loaded again here.
        super.onPostCreate(savedInstanceState);

        try {
            account = SigninPersonalCloudActivity.loadAccountInfo(this);
        } catch (Exception ex) {
           // Any failure loading the account is treated as signed out.
           account = null;
        }
        if (savedInstanceState != null) {
            try {
                // Restores the depth reached before recreation; if reading it throws, the empty
                // stack made in onCreate stays, which shows the root.
                navigationStack = (Stack) savedInstanceState.getSerializable("kNavigationStack");
            } catch (Exception ignored) {
            }
        }
        // A folder is loaded only when the account has a token; otherwise sign-in is offered if a
        // network is up.
        if (account != null && account.token != null) {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            FolderResolveTask task = new FolderResolveTask(this, account);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            startSignInIfOnline();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which reports to the two callbacks below; both do
        // nothing.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List permissions) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List permissions) {
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The stack is saved under the key onPostCreate reads back. The account name is also
        // written before super saves view state.
        if (navigationStack != null) {
            outState.putSerializable("kNavigationStack", navigationStack);
        }
        if (account != null) {
            outState.putString("k_accountName", account.username);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sign-in is re-checked each time the activity becomes visible again, for example after
        // returning from the Wi-Fi settings screen.
        checkSignIn();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * These static accessors let the nested static tasks, which hold the activity only weakly,
     * read and write its private fields.
     */
    static String getFolderPath(ChoosePersonalCloudFolderActivity activity) {
        return activity.folderPath;
    }

    static TextView getFolderNameView(ChoosePersonalCloudFolderActivity activity) {
        return activity.folderNameView;
    }

    static FileListAdapter getFileAdapter(ChoosePersonalCloudFolderActivity activity) {
        return activity.fileAdapter;
    }

    static FileListAdapter getDirAdapter(ChoosePersonalCloudFolderActivity activity) {
        return activity.dirAdapter;
    }

    static Stack getNavigationStack(ChoosePersonalCloudFolderActivity activity) {
        return activity.navigationStack;
    }

    static void setFolderId(ChoosePersonalCloudFolderActivity activity, String folderId) {
        activity.folderId = folderId;
    }

    static void setFolderPath(ChoosePersonalCloudFolderActivity activity, String folderPath) {
        activity.folderPath = folderPath;
    }

    static void setActivityControlsEnabled(final ChoosePersonalCloudFolderActivity activity, final boolean enableControls) {
        activity.setControlsEnabled(enableControls);
    }

    /**
     * Lists one folder on a background thread into the folders and files fields. It applies them
     * to the adapters on the UI thread, or empties both adapters and shows an error if cancelled.
     */
    private static class FolderListTask extends AsyncTask {
        private List<RemoteFile> folders;
        private List<RemoteFile> files;

        private WeakReference<ChoosePersonalCloudFolderActivity> activityRef;
        private String folderPath;

        FolderListTask(ChoosePersonalCloudFolderActivity activity, String folderPath) {
            activityRef = new WeakReference<>(activity);
            this.folderPath = folderPath;
        }

        /**
         * Entries with MIME type "DIR" go to folders and all others to files; for example 2
         * folders and 3 files give lists of 2 and 3. The full listing is returned unchanged.
         */
        private List<RemoteFile> splitEntries() {
            List<RemoteFile> fileList = RemoteFolders.listFolder(activityRef.get(), folderPath);
            List<RemoteFile> dirList = new ArrayList<RemoteFile>();
            files = new ArrayList<RemoteFile>();
            for (RemoteFile f:fileList) {
                if (f.getMimeType().contentEquals("DIR")) {
                    dirList.add(f);
                } else {
                    files.add(f);
                }
            }
            folders = dirList;
            return fileList;
        }

        /**
         * Any failure cancels the task, so onCancelled runs instead of onPostExecute.
         */
        protected List<RemoteFile> loadEntries(Void... params) {
            try {
                return splitEntries();
            } catch (Exception ex) {
                ex.printStackTrace();
                cancel(true);
            }
            return null;
        }

        /**
         * Does nothing if the activity is gone or finishing. Otherwise it hides progress, gives
         * the controls back (which also enables select) and swaps in both lists from the fields,
         * not from the argument.
         */
        protected void onEntriesLoaded(List<RemoteFile> remoteFiles) {
            ChoosePersonalCloudFolderActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                ChoosePersonalCloudFolderActivity.setActivityControlsEnabled(activity, true);
                getDirAdapter(activity).setFiles(folders);
                getFileAdapter(activity).setFiles(files);
                getDirAdapter(activity).notifyDataSetChanged();
                getFileAdapter(activity).notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Raw AsyncTask, so the Object array is cast back; callers always execute with an
            // empty Void array.
            return loadEntries((Void[]) params);
        }

        /**
         * A failed listing empties both lists, so no other folder's items stand under this
         * folder's name, gives the controls back and says so.
         */
        @Override
        protected void onCancelled() {
            ChoosePersonalCloudFolderActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                ChoosePersonalCloudFolderActivity.setActivityControlsEnabled(activity, true);
                getDirAdapter(activity).setFiles(new ArrayList<RemoteFile>());
                getFileAdapter(activity).setFiles(new ArrayList<RemoteFile>());
                getDirAdapter(activity).notifyDataSetChanged();
                getFileAdapter(activity).notifyDataSetChanged();
                new AlertDialog.Builder(activity).setTitle("Drive not ready")
                        .setMessage("Could not list this folder.  Please reload and try again.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        /**
         * Progress is already showing and controls already off, since FolderResolveTask set them
         * before this task was started.
         */
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Object o) {

            // Reached only when loadEntries did not cancel, so the fields were filled.
            onEntriesLoaded((List<RemoteFile>)o);
        }
    }

    /**
     * Turns the stack's top path into a RemoteFile to learn its real path and id, then starts the
     * listing. The account is held weakly, so it stays reachable only while something else, such
     * as the activity's account field, still refers to it.
     */
    private static class FolderResolveTask extends AsyncTask {
        private WeakReference<ChoosePersonalCloudFolderActivity> activityRef;
        private WeakReference<SigninPersonalCloudActivity.AccountInfo> accountRef;

        FolderResolveTask(ChoosePersonalCloudFolderActivity activity, SigninPersonalCloudActivity.AccountInfo account) {
            activityRef = new WeakReference<>(activity);
            accountRef = new WeakReference<>(account);
        }

        /**
         * Returns null when the activity is gone or finishing, the account is missing or has no
         * token, or the lookup throws. An empty stack resolves File.separator, the root.
         */
        protected RemoteFile resolveFolder(Void... params) {
            ChoosePersonalCloudFolderActivity activity = activityRef.get();
            if ((activity == null) || activity.isFinishing()) {
                return null;
            }
            SigninPersonalCloudActivity.AccountInfo account = accountRef.get();
            if (account == null) {
                return null;
            }
            if (account.token == null) {
                return null;
            }
            try {
                RemoteFile file = null;
                if (getNavigationStack(activity).isEmpty()) {
                    file = RemoteFolders.getFileInfo(account, File.separator);
                } else {
                    file = RemoteFolders.getFileInfo(account, (String)getNavigationStack(activity).peek());
                }
                return file;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * A resolved "/Photos/Trips" sets folderPath to it and shows "Trips", while the root "/"
         * shows a fixed title. Controls stay off here and are given back by the chained
         * FolderListTask.
         */
        protected void onFolderResolved(RemoteFile file) {
            ChoosePersonalCloudFolderActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (file != null) {
                    setFolderPath(activity, file.getRemotePath());
                    setFolderId(activity, file.getRemoteId());

                    String itemName = new File(getFolderPath(activity)).getName();
                    if (getFolderPath(activity).equalsIgnoreCase("/")) {
                        itemName = "My Personal Cloud";
                    }
                    getFolderNameView(activity).setText(itemName);
                    FolderListTask listTask = new FolderListTask(activity, getFolderPath(activity));
                    listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    // On failure the progress bar is hidden and the controls are re-enabled, so
                    // the user can sign out or reload; select stays off, as this folder did not
                    // load.
                    activity.progressBar.setVisibility(View.GONE);
                    setActivityControlsEnabled(activity, true);
                    activity.selectButton.setEnabled(false);
                    new AlertDialog.Builder(activity).setTitle("Drive not ready")
                            .setMessage("Could not connect to drive.  Please sign out, sign back in, and try again.")
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resolveFolder((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            // Only hides progress and gives controls back, without touching the lists.
            ChoosePersonalCloudFolderActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                setActivityControlsEnabled(activity, true);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before resolveFolder, so the spinner shows and controls are
            // off for the whole lookup and listing.
            ChoosePersonalCloudFolderActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.VISIBLE);
                setActivityControlsEnabled(activity, false);
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            // A null result, from any failure path in resolveFolder, goes to the error branch of
            // onFolderResolved.
            onFolderResolved((RemoteFile) o);
        }
    }
}
