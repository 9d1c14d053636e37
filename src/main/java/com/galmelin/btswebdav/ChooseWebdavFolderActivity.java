/*
 * Lets the user browse folders on a WebDAV server and return the chosen folder as the activity
 * result. A stack of absolute remote paths holds where the user is: its top is the current folder,
 * and an empty stack means the root. Each move pushes or pops the stack and then runs
 * FolderLoadTask, which fetches that folder's info. On success it stores the path and id and
 * starts ContentsLoadTask, which lists the folder and splits the entries between the folder
 * adapter and the file adapter. Controls stay disabled while these tasks run. Sign-in is delegated
 * to SigninWebdavActivity for a result, and the credentials are checked again on every start.
 */
package com.galmelin.btswebdav;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import pub.devrel.easypermissions.EasyPermissions;

public class ChooseWebdavFolderActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Never assigned, so it keeps its default 0; launchSignInActivity and onActivityResult both
     * use that same value, so they still match.
     */
    private static int signinRequestCode;
    Button signInButton;
    Button signOutButton;
    ProgressBar progressBar;
    SigninWebdavActivity.WebdavCredentials account;
    private TextView folderNameView;
    private RemoteFileAdapter folderAdapter;
    private RemoteFileAdapter fileAdapter;
    /**
     * Raw stack of absolute remote path strings pushed by navigateTo; it is serialized in
     * onSaveInstanceState and restored in onPostCreate.
     */
    private Stack navigationStack;
    /**
     * Set only when FolderLoadTask succeeds, and returned as the folder name by confirmSelection.
     */
    private String currentPath;
    private String currentFolderId;
    private Button selectButton;
    private Button cancelButton;
    private Button upButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The caller picks grid or list layouts; defaults to list when the extra is absent.
        boolean useGrid = intent.getBooleanExtra("kUseGrid", false);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        this.navigationStack = new Stack();

        if (useGrid) {
            setContentView(R.layout.activity_choose_folder_grid);
            this.folderAdapter = new RemoteFileAdapter(this, R.layout.gd_folder_adapter, Collections.<RemoteFile>emptyList());
            this.fileAdapter = new RemoteFileAdapter(this, R.layout.gd_file_adapter, Collections.<RemoteFile>emptyList());
        } else {
            setContentView(R.layout.activity_choose_folder_list);
            this.folderAdapter = new RemoteFileAdapter(this, R.layout.gd_list_folder_adapter, Collections.<RemoteFile>emptyList());
            this.fileAdapter = new RemoteFileAdapter(this, R.layout.gd_list_file_adapter, Collections.<RemoteFile>emptyList());
        }
        this.folderNameView = findViewById(R.id.choose_folder_name_view);


        AutoGridView folderGrid = findViewById(R.id.choose_folder_grid);
        // Each layout holds either a grid or a list for each section, so every view is looked up
        // and wired only when it is present.
        if (null != folderGrid) {
            folderGrid.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                enterFolderItem(position);
            });
            folderGrid.setAdapter(this.folderAdapter);
        }
        ListView folderList= findViewById(R.id.choose_folder_list);
        if (null != folderList) {
            folderList.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                enterFolderItem(position);
            });
            folderList.setAdapter(this.folderAdapter);
        }

        AutoGridView grid = findViewById(R.id.choose_file_grid);
        if (null != grid) {
            grid.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                enterFileItem(position);
            });
            grid.setAdapter(fileAdapter);
        }
        ListView list= findViewById(R.id.choose_file_list);
        if (null != list) {
            list.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                enterFileItem(position);
            });
            list.setAdapter(fileAdapter);
        }

        this.progressBar = findViewById(R.id.choose_folder_progressbar);

        this.selectButton = findViewById(R.id.choose_folder_select_button);
        // Select stays off until a folder's contents have loaded and setControlsEnabled(true)
        // runs.
        this.selectButton.setEnabled(false);
        selectButton.setOnClickListener((View v) -> {
            confirmSelection();
        });

        this.cancelButton = findViewById(R.id.choose_folder_cancel_button);
        this.cancelButton.setEnabled(true);
        this.cancelButton.setOnClickListener((View v) -> {
            cancelSelection();
        });

        this.upButton = findViewById(R.id.choose_folder_up_button);
        this.upButton.setEnabled(false);
        this.upButton.setOnClickListener((View v) -> {
            goUp();
        });

        Button wifiButton = findViewById(R.id.sign_wifi_button);
        wifiButton.setOnClickListener((View view) -> {
            openWifiSettings();
        });
        this.signInButton = findViewById(R.id.sign_in_button);
        this.signInButton.setOnClickListener((View view) -> {
            startSignInIfOnline();
        });
        this.signOutButton = findViewById(R.id.sign_out_button);
        this.signOutButton.setOnClickListener((View view) -> {
            onSignOutRequested();
        });
        Button refreshButton = findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener((View view) -> {
            loadCurrentFolder();
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // Any failure while reading stored credentials is treated like having no account,
            // which leads to sign-in below.
            this.account = SigninWebdavActivity.loadCredentials(this);
        } catch (Exception e) {
            this.account = null;
        }

        // After recreation, the restored stack makes the load below reopen the folder the user was
        // in instead of the root.
        if (savedInstanceState != null) {
            try {
                this.navigationStack = (Stack) savedInstanceState.getSerializable("kNavigationStack");
            } catch(Exception e) {
            }
        }

        // A missing token sends the user to sign-in, but only if the device is online; otherwise
        // the screen stays empty.
        if ((this.account == null) || (this.account.token == null)) {
            startSignInIfOnline();
        } else {
            this.signInButton.setVisibility(View.GONE);
            this.signOutButton.setVisibility(View.VISIBLE);
            FolderLoadTask task = new FolderLoadTask(this, this.account);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the first, where the lifecycle calls onStart before
        // onPostCreate; onPostCreate then reloads the credentials itself.
        checkAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (this.navigationStack != null) {
            outState.putSerializable("kNavigationStack", this.navigationStack);
        }

        if (this.account != null) {
            outState.putString("k_accountName", account.username);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void enterFolderItem(int position) {
        RemoteFile item = folderAdapter.getItem(position);
        if (item == null)
            return;
        String remotePath = item.getRemotePath();
        // Only entries marked "DIR" open; any other entry is ignored.
        if (item.getMimeType().contentEquals("DIR")) {
            navigateTo(remotePath);
        }
    }

    private void enterFileItem(int position) {
        RemoteFile item = fileAdapter.getItem(position);
        if (item == null)
            return;
        String remotePath = item.getRemotePath();
        // The file list uses the same rule, so tapping a plain file does nothing.
        if (item.getMimeType().contentEquals("DIR")) {
            navigateTo(remotePath);
        }
    }

    private void openWifiSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        PackageManager pm = getApplicationContext().getPackageManager();
        // If no system activity handles the Wi-Fi settings action, the app's own
        // WifiSettingsActivity opens instead.
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info != null) {
            startActivity(intent);
        } else {
            intent = new Intent(this.getApplicationContext(), WifiSettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Also clears the stored and loaded credentials, so both sign-out and a failed account check
     * discard them.
     */
    private void showSignInButton() {
        SigninWebdavActivity.clearToken(getApplicationContext());
        this.account = null;
        this.signInButton.setVisibility(View.VISIBLE);
        this.signOutButton.setVisibility(View.GONE);
    }

    private void saveAccountName(String accountName) {
        if (accountName != null) {
            // getPreferences is private to this activity, so the name is stored apart from other
            // screens' settings.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", accountName);
            editor.apply();
            this.signInButton.setVisibility(View.GONE);
            this.signOutButton.setVisibility(View.VISIBLE);
        }
    }

    private void confirmSelection() {
        Intent intent = new Intent();

        // Path and id come from the last successful FolderLoadTask and may be null if no folder
        // ever loaded.
        intent.putExtra("com.galmelin.btsdrive.kFolderID", this.currentFolderId);
        intent.putExtra("com.galmelin.btsdrive.kFolderName", this.currentPath);
        // Account extras are added only when credentials are loaded.
        if (this.account != null) {
            intent.putExtra("com.galmelin.btsdrive.kAccountName", this.account.username);
            intent.putExtra("com.galmelin.btsdrive.kAccountType", this.account.type);
        }
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    private void cancelSelection() {
        // A cancel result that carries an intent with an action but no folder extras.
        Intent intent = new Intent("com.galmelin.DRIVE_ID");
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Dropping the top path makes the next entry, or the root when the stack is empty, the folder
     * to load. This relies on the up button being enabled only while the stack holds an entry.
     */
    private void goUp() {
        setControlsEnabled(false);
        this.navigationStack.pop();
        FolderLoadTask task = new FolderLoadTask(ChooseWebdavFolderActivity.this, ChooseWebdavFolderActivity.this.account);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void navigateTo(String folderPath) {
        setControlsEnabled(false);
        // Stores the full remote path, not a relative name, so peek alone is enough to load it.
        this.navigationStack.push(folderPath);
        FolderLoadTask task = new FolderLoadTask(ChooseWebdavFolderActivity.this, ChooseWebdavFolderActivity.this.account);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setControlsEnabled(boolean enabled) {
        // Posted to the UI thread so it can be called from the tasks' callbacks.
        runOnUiThread(() -> {
            this.selectButton.setEnabled(enabled);
            this.cancelButton.setEnabled(enabled);
            this.folderAdapter.setSelectable(enabled);
            // Files are never selectable, whatever the flag is.
            this.fileAdapter.setSelectable(false);
            // Up works only below the root. For example, at the root the size is 0, so up stays
            // off even while the other controls are enabled.
            this.upButton.setEnabled(enabled && (navigationStack.size() > 0));
        });
    }

    private void startSignInIfOnline() {
        // When offline this does nothing, and no message is shown.
        if (isNetworkAvailable()) {
            launchSignInActivity();
        }
    }

    private void launchSignInActivity() {
        Intent signinIntent = new Intent(this.getApplicationContext(), SigninWebdavActivity.class);
        startActivityForResult(signinIntent, ChooseWebdavFolderActivity.signinRequestCode);
    }

    private void checkAccount() {

        // Offline starts skip the check and keep whatever account and buttons are already set.
        if (!isNetworkAvailable()) {
            return;
        }

        this.account = SigninWebdavActivity.loadCredentials(getApplicationContext());
        // An incomplete account clears the stored token and shows sign-in. A complete one records
        // the username and shows sign-out.
        if (!SigninWebdavActivity.isComplete(this.account)) {
            showSignInButton();
            Log.i("BTS Drive", "Webdav Sign in failed - say what !");
        } else {
            saveAccountName(account.username);
        }
    }

    private void onSignOutRequested() {
        showSignInButton();
    }

    protected void loadCurrentFolder() {
        // Without an account, refresh turns into a sign-in attempt.
        if (this.account == null) {
            startSignInIfOnline();
            return;
        }
        FolderLoadTask task = new FolderLoadTask(this, this.account);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ChooseWebdavFolderActivity.signinRequestCode == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling sign-in also cancels this chooser and returns to its caller.
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (Activity.RESULT_OK == resultCode) {
                // Credentials are re-read from storage because the sign-in activity saves them
                // there instead of returning them in data.
                this.account = SigninWebdavActivity.loadCredentials(getApplicationContext());
                loadCurrentFolder();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline; connecting
        // counts as online.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * First stage of loading a folder. It resolves the stack's top path, or the root, to a
     * RemoteFile in the background. On the UI thread it then updates the current path, id and
     * title, and hands off to ContentsLoadTask, or reports failure. Weak references let the
     * activity be collected while the task runs, and each callback checks that the activity is
     * still live.
     */
    private static class FolderLoadTask extends AsyncTask<Void, Void, RemoteFile> {
        private WeakReference<ChooseWebdavFolderActivity> activityRef;
        private WeakReference<SigninWebdavActivity.WebdavCredentials> accountRef;

        FolderLoadTask(ChooseWebdavFolderActivity activity, SigninWebdavActivity.WebdavCredentials account) {
            this.activityRef = new WeakReference<>(activity);
            this.accountRef = new WeakReference<>(account);
        }

        @Override
        protected void onPreExecute() {
            ChooseWebdavFolderActivity activity = this.activityRef.get();
            // Shows progress and disables the controls; they stay this way until ContentsLoadTask
            // finishes or this task fails.
            if ((activity != null) && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.VISIBLE);
                setActivityControlsEnabled(activity, false);
            }
        }

        @Override
        protected void onCancelled() {
            ChooseWebdavFolderActivity activity = this.activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                setActivityControlsEnabled(activity, true);
            }
        }

        @Override
        protected RemoteFile doInBackground(Void... ignore) {
            ChooseWebdavFolderActivity activity = this.activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                SigninWebdavActivity.WebdavCredentials account = this.accountRef.get();
                // A missing account or token gives null, which onPostExecute reports as a
                // connection failure.
                if (account == null) {
                    return null;
                }
                if (account.token == null) {
                    return null;
                }
                try {
                    // The stack is read from the background thread; an empty stack loads
                    // File.separator as the root.
                    if (getNavigationStack(activity).isEmpty()) {
                        return WebdavHelper.getFileInfo(account, File.separator);
                    }
                    else {
                        return WebdavHelper.getFileInfo(account, (String)getNavigationStack(activity).peek());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(RemoteFile folder) {
            ChooseWebdavFolderActivity activity = this.activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                if (folder != null) {
                    // The id and path come from the server's answer, not from the stack entry.
                    setCurrentPath(activity, folder.getRemotePath());
                    setCurrentFolderId(activity, folder.getRemoteId());

                    // The title is the last segment of the path, for example "/Photos/Trips" shows
                    // "Trips". The root "/" has an empty name, so it is shown as "My Webdav"
                    // instead.
                    File file = new File(getCurrentPath(activity));
                    String folderName = file.getName();
                    if (getCurrentPath(activity).equalsIgnoreCase("/")) {
                        folderName = "My Webdav";
                    }
                    getFolderNameView(activity).setText(folderName);
                    // The progress bar and disabled controls carry over into the listing stage.
                    ContentsLoadTask task = new ContentsLoadTask(activity, getCurrentPath(activity));
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    // On failure, the controls are re-enabled so the user can sign out or refresh;
                    // select stays off, as this folder did not load.
                    activity.progressBar.setVisibility(View.GONE);
                    setActivityControlsEnabled(activity, true);
                    activity.selectButton.setEnabled(false);
                    new AlertDialog.Builder(activity)
                            .setTitle("Drive not ready")
                            .setMessage("Could not connect to drive.  Please sign out, sign back in, and try again.")
                            .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        }
    }

    /**
     * Second stage of loading a folder. It lists the given path in the background, splits the
     * entries into sub-folders and files, and puts each list into its adapter on the UI thread.
     */
    private static class ContentsLoadTask extends AsyncTask<Void, Void, List<RemoteFile>> {
        private WeakReference<ChooseWebdavFolderActivity> activityRef;

        private String folderPath;

        /**
         * Filled by splitFolderContents on the background thread and read by onPostExecute
         * afterwards; onPostExecute uses these lists, not its items argument.
         */
        private List<RemoteFile> subFolders;
        private List<RemoteFile> subFiles;


        ContentsLoadTask(ChooseWebdavFolderActivity activity, String remotePath) {
            activityRef = new WeakReference<>(activity);
            folderPath = remotePath;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * A failed listing empties both lists, so no other folder's items stand under this
         * folder's name, gives the controls back and says so.
         */
        @Override
        protected void onCancelled() {
            ChooseWebdavFolderActivity activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                setActivityControlsEnabled(activity, true);
                getFolderAdapter(activity).setItems(new ArrayList<RemoteFile>());
                getFileAdapter(activity).setItems(new ArrayList<RemoteFile>());
                getFolderAdapter(activity).notifyDataSetChanged();
                getFileAdapter(activity).notifyDataSetChanged();
                new AlertDialog.Builder(activity)
                        .setTitle("Drive not ready")
                        .setMessage("Could not list this folder.  Please refresh and try again.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        private List<RemoteFile> splitFolderContents() {
            ChooseWebdavFolderActivity activity = activityRef.get();
            // An exception from the listing escapes to doInBackground, where it cancels the task.
            List<RemoteFile> fileList = WebdavHelper.listFolder(activity, folderPath);
            subFolders = new ArrayList<>();
            subFiles = new ArrayList<>();
            for (RemoteFile item : fileList) {
                // Uses the same "DIR" test as the click handlers, so each entry in the folder list
                // can be opened and each entry in the file list cannot.
                if (item.getMimeType().contentEquals("DIR")) {
                    subFolders.add(item);
                }
                else {
                    subFiles.add(item);
                }
            }
            // Returns the unsplit list; callers use the fields set above.
            return fileList;
        }

        @Override
        protected List<RemoteFile> doInBackground(Void... ignore) {
            try {
                return splitFolderContents();
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute.
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<RemoteFile> items) {
            ChooseWebdavFolderActivity activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                // Re-enables select, so the folder now shown is the one confirmSelection returns.
                setActivityControlsEnabled(activity, true);
                getFolderAdapter(activity).setItems(subFolders);
                getFileAdapter(activity).setItems(subFiles);
                getFolderAdapter(activity).notifyDataSetChanged();
                getFileAdapter(activity).notifyDataSetChanged();
            }
        }
    }

    /**
     * Static helpers through which the nested tasks read and write the activity's fields and call
     * setControlsEnabled.
     */
    static String getCurrentPath(ChooseWebdavFolderActivity activity) {
        return activity.currentPath;
    }

    static TextView getFolderNameView(ChooseWebdavFolderActivity activity) {
        return activity.folderNameView;
    }

    static RemoteFileAdapter getFileAdapter(ChooseWebdavFolderActivity activity) {
        return activity.fileAdapter;
    }

    static RemoteFileAdapter getFolderAdapter(ChooseWebdavFolderActivity activity) {
        return activity.folderAdapter;
    }

    static Stack getNavigationStack(ChooseWebdavFolderActivity activity) {
        return activity.navigationStack;
    }

    static void setCurrentFolderId(ChooseWebdavFolderActivity activity, String id) {
        activity.currentFolderId = id;
    }

    static void setCurrentPath(ChooseWebdavFolderActivity activity, String name) {
        activity.currentPath = name;
    }

    static void setActivityControlsEnabled(ChooseWebdavFolderActivity activity, boolean enabled) {
        activity.setControlsEnabled(enabled);
    }
}
