/*
 * Lets the user sign in to a Nextcloud account through single sign-on, browse its folders and hand
 * the chosen folder back to the calling activity. A Stack of remote paths holds the navigation:
 * opening a folder pushes a path, Up pops one, and the path on top, or the root when the stack is
 * empty, is the folder shown. Each load runs FolderLoadTask to fetch that folder's own entry; on
 * success it starts FileListLoadTask, which lists the children and splits them between the folder
 * and file adapters. The controls are turned off while a load runs and turned back on when it ends
 * or fails. The NextcloudAPI connection is rebuilt in onStart and again in onPostCreate, and
 * stopped in onStop.
 */
package com.galmelin.btsnextcloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.google.gson.GsonBuilder;
import com.nextcloud.android.sso.AccountImporter;
import com.nextcloud.android.sso.api.NextcloudAPI;
import com.nextcloud.android.sso.exceptions.AndroidGetAccountsPermissionNotGranted;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppAccountNotFoundException;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppNotInstalledException;
import com.nextcloud.android.sso.exceptions.NoCurrentAccountSelectedException;
import com.nextcloud.android.sso.helper.SingleAccountHelper;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.nextcloud.android.sso.ui.UiExceptionManager;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import nextcloud.ActivityLayouts;
import nextcloud.ActivityViewIds;
import nextcloud.RemoteFileFetcher;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

//////////////////////////////////////////////////////////////////////////////
public class ChooseNextCloudFolderActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * Holds the loaded folder's etag, not its path, and is returned as the folder id on confirm.
     */
    private String folderId;
    /**
     * Remote path of the last folder that loaded; it is returned as the folder name and used as
     * the label's source.
     */
    private String folderPath;
    private Button confirmButton;
    private Button cancelButton;
    private Button upButton;
    /**
     * Child folders and child files of the current folder sit in separate adapters, and
     * FileListLoadTask fills both.
     */
    private RemoteFileAdapter folderAdapter;
    private RemoteFileAdapter fileAdapter;
    private TextView  folderLabel;

    /**
     * Current single sign-on account; it stays null until one is picked or whenever the lookup
     * throws, and folder loads and refresh need it set.
     */
    SingleSignOnAccount account;
    ProgressBar progressBar;
    /**
     * Remote paths pushed by openFolder and popped by navigateUp. Its top is the folder to load;
     * when it is empty, the root is loaded. It is saved in onSaveInstanceState and restored in
     * onPostCreate.
     */
    private Stack pathStack;
    Button signInButton;
    Button signOutButton;

    /**
     * Connection to the Nextcloud Files app; every place that builds a new one stops the old one
     * first, and onStop nulls it.
     */
    NextcloudAPI api;
    /**
     * Shared by every NextcloudAPI built here: a successful connection stores the account name,
     * and an error forgets it.
     */
    NextcloudAPI.ApiConnectedListener connectedListener =  new NextcloudAPI.ApiConnectedListener()
    {
        @Override
        public void onConnected()
        {
            // Stores the current account's name and switches the buttons to the signed-in state.
            onAccountSelected(account);
        }

        @Override
        public void onError(Exception e)
        {
            // On a connection error the stored name is removed and Sign in is shown again, while
            // the account field itself is kept.
            clearRememberedAccount();
        }
    };
//////////////////////////////////////////////////////////////////////////////
    private void cancelSelection()
    {
        // The result intent carries only an action string and no extras.
        setResult(RESULT_CANCELED, new Intent("com.galmelin.DRIVE_ID"));
        finish();
    }
//////////////////////////////////////////////////////////////////////////////
    private void confirmSelection()
    {
        // Returns the path and etag set by the last successful folder load; the account extras are
        // added only when an account is set.
        Intent intent = new Intent();
        intent.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
        intent.putExtra("com.galmelin.btsdrive.kFolderName", folderPath);

        if ( account != null )
        {
            intent.putExtra("com.galmelin.btsdrive.kAccountName", account.name);
            intent.putExtra("com.galmelin.btsdrive.kAccountType", account.type);
        }

        setResult(RESULT_OK, intent);
        finish();
    }
//////////////////////////////////////////////////////////////////////////////
    private void onFileItemClicked(int position)
    {
        // A null entry is skipped.
        RemoteFile item = fileAdapter.getItem(position);

        if ( item != null ) {
            String path = item.getRemotePath();
            // Only entries whose MIME type is "DIR" open; a plain file does nothing when clicked.
            if (item.getMimeType().contentEquals("DIR") )
            {
                openFolder(path);
            }
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private void onFolderItemClicked(int position)
    {
        // Folder rows get the same "DIR" check before anything opens.
        RemoteFile item = folderAdapter.getItem(position);

        if ( item != null ) {
            String path = item.getRemotePath();
            if (item.getMimeType().contentEquals("DIR") )
            {
                openFolder(path);
            }
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private void onAccountSelected(SingleSignOnAccount account)
    {
        // Called from the API's onConnected, so the buttons switch only once the connection is up.
        rememberAccount(account);
        signInButton.setVisibility(View.GONE);
        signOutButton.setVisibility(View.VISIBLE);
    }
//////////////////////////////////////////////////////////////////////////////
    private void rememberAccountName(String accountName)
    {
        // A null name is ignored, leaving both the stored name and the buttons as they were.
        if ( accountName != null ) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("accountName", accountName);
            editor.apply();
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private void clearRememberedAccount()
    {
        // Removes the stored name and shows Sign in; the account field and the api are left
        // untouched here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("accountName");
        editor.apply();
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }
//////////////////////////////////////////////////////////////////////////////
    private void navigateUp()
    {
        // Confirm, Cancel, Up and the folder rows go off first; the load's result callbacks turn
        // them back on.
        setControlsEnabled(false);

        // pop on an empty Stack throws EmptyStackException. setControlsEnabled enables Up only while the
        // stack holds an entry.
        pathStack.pop();
        // The task loads whatever path is now on top, or the root once the stack is empty.
        new FolderLoadTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
//////////////////////////////////////////////////////////////////////////////
    private void openFolder(String folderPath)
    {
        setControlsEnabled(false);

        // Pushed before the task starts, because FolderLoadTask reads its path from the top of the
        // stack rather than from an argument.
        pathStack.push(folderPath);
        new FolderLoadTask(this, api,  account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
//////////////////////////////////////////////////////////////////////////////
    private void rememberAccount(SingleSignOnAccount account)
    {
        // Stores only the name, under the same key that rememberAccountName writes and
        // clearRememberedAccount removes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountName", account.name);
        editor.apply();
    }
//////////////////////////////////////////////////////////////////////////////
    private void setControlsEnabled(boolean enabled)
    {
        // Posted to the UI thread, so it may be called from any thread. Up needs both enabled and
        // at least one entry on the stack.
        runOnUiThread(() -> {
                confirmButton.setEnabled(enabled);
                cancelButton.setEnabled(enabled);
                folderAdapter.setEnabled(enabled);
                // File rows are set disabled whatever the argument is.
                fileAdapter.setEnabled(false);
            upButton.setEnabled(enabled && pathStack.size() > 0);
            });
    }
//////////////////////////////////////////////////////////////////////////////
    private void pickAccountIfOnline()
    {
        // While offline, Sign in does nothing and shows no message.
        if (isNetworkAvailable()) {
            startAccountPicker();
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private void startAccountPicker()
    {
        try {
            // Opens the Nextcloud Files account picker; the chosen account comes back through
            // onActivityResult.
            AccountImporter.pickNewAccount(this);
        } catch (NextcloudFilesAppNotInstalledException e) {
            UiExceptionManager.showDialogForException(this, e);
        } catch (AndroidGetAccountsPermissionNotGranted e) {
            UiExceptionManager.showDialogForException(this, e);
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private void connectAccount()
    {
        // While offline nothing changes, so the previous api and account stay as they were.
        if (isNetworkAvailable()) {
            try {
                // Any earlier connection is stopped before a new one replaces it.
                if ( api != null ) {
                    api.stop();
                    api = null;
                }

                // This throws when no account is selected or the Files app no longer has it; the
                // catch then leaves account null.
                account = SingleAccountHelper.getCurrentSingleSignOnAccount(this);
                api = new NextcloudAPI(this, account, new GsonBuilder().create(), connectedListener);
                // Reached only when both calls above succeed, so the name is stored and the
                // buttons switch before the API reports a connection.
                rememberAccountName(account.name);
            } catch ( Exception e ) {
                account = null;
            }

            if ( account == null ) {
                Log.i("BTS Drive", "NextCloud Signin failed - say what !");
            }
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private void disconnectAccount()
    {
        // With the api nulled, refreshFolderList starts no load until onStart or an account pick
        // builds a new connection.
        if ( api != null ) {
            api.stop();
            api = null;
        }

        clearRememberedAccount();
    }
//////////////////////////////////////////////////////////////////////////////
    private void openWifiSettings() {
        // Uses the system Wi-Fi settings screen when some activity resolves that action, and the
        // app's own WifiSettingsActivity otherwise.
        final Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        if (getApplicationContext().getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
            return;
        }

        // Fall back to the built-in Wi-Fi settings screen
        Intent appSettingsIntent = new Intent(getApplicationContext(), WifiSettingsActivity.class);
        startActivity(appSettingsIntent);
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPermissionsGranted(int requestCode, List permissions)
    {

    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPermissionsDenied(int requestCode, List permissions)
    {

    }
//////////////////////////////////////////////////////////////////////////////
    public boolean isNetworkAvailable()
    {
        // A network that is still connecting counts as available; a missing ConnectivityManager or
        // no active network gives false.
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if ( connectivityManager != null ) {
            netInfo = connectivityManager.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The lambda receives the account picked through startAccountPicker.
        AccountImporter.onActivityResult(requestCode, resultCode, data, this, (account) -> {
            // The controls come on first; the FolderLoadTask that refreshFolderList starts turns
            // them off again in its onPreExecute.
            setControlsEnabled(true);
            Context context = getApplicationContext();
            // Makes the picked account the current one, so the lookup below and later
            // connectAccount calls return it.
            SingleAccountHelper.setCurrentAccount(context, account.name);
            // Cleared first, so a failed lookup leaves null rather than the previous account.
            this.account = null;
            try {
                this.account = SingleAccountHelper.getCurrentSingleSignOnAccount(context);
            } catch (NextcloudFilesAppAccountNotFoundException e) {
                UiExceptionManager.showDialogForException(context, e);
            } catch (NoCurrentAccountSelectedException e) {
                UiExceptionManager.showDialogForException(context, e);
            }

            if ( api != null ) {
                api.stop();
                api = null;
            }

            // Built even when the lookup failed; refreshFolderList then sees a null account and
            // opens the picker again instead of loading.
            api = new NextcloudAPI(context, this.account, new GsonBuilder().create(), this.connectedListener);
            refreshFolderList();
        });
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // kUseGrid selects the grid screen and grid row layouts; otherwise the list versions are
        // used.
        boolean useGrid = getIntent().getBooleanExtra("kUseGrid", false);

        ActionBar actionBar;
        actionBar = getSupportActionBar();

        if ( actionBar != null )
        {
            actionBar.hide();
        }

        // An empty stack stands for the root; onPostCreate may replace it with a saved stack.
        pathStack = new Stack();

        if (useGrid) {
            setContentView(ActivityLayouts.gridActivity);
            folderAdapter = new RemoteFileAdapter(this, ActivityLayouts.folderGridItem, Collections.emptyList());
            fileAdapter = new RemoteFileAdapter(this, ActivityLayouts.fileGridItem, Collections.emptyList());
        } else {
            setContentView(ActivityLayouts.listActivity);
            folderAdapter = new RemoteFileAdapter(this, ActivityLayouts.folderListItem, Collections.emptyList());
            fileAdapter = new RemoteFileAdapter(this, ActivityLayouts.fileListItem , Collections.emptyList());
        }

        folderLabel = findViewById(ActivityViewIds.folderLabel);

        // Each of the four views is null-checked, because a given layout need not contain all of
        // them; whichever ones are present get an adapter and a click handler.
        AutoGridView folderGrid = findViewById(ActivityViewIds.folderGrid);
        if (folderGrid != null) {
            folderGrid.setOnItemClickListener((parent, view, position, id) ->
            {
                onFolderItemClicked(position);
            });
            folderGrid.setAdapter(folderAdapter);
        }

        ListView folderList = findViewById(ActivityViewIds.folderList);
        if (folderList != null) {
            folderList.setOnItemClickListener((parent, view, position, id) -> {
                onFolderItemClicked(position);
            });
            folderList.setAdapter(folderAdapter);
        }

        AutoGridView fileGrid = findViewById(ActivityViewIds.fileGrid);
        if (fileGrid != null) {
            fileGrid.setOnItemClickListener((parent, view, position, id) -> {
                onFileItemClicked(position);
            });
            fileGrid.setAdapter(fileAdapter);
        }

        ListView fileList = findViewById(ActivityViewIds.fileList);
        if (fileList != null) {
            fileList.setOnItemClickListener((parent, view, position, id) -> {
                onFileItemClicked(position);
            });
            fileList.setAdapter(fileAdapter);
        }

        progressBar = findViewById(ActivityViewIds.progressBar);

        confirmButton = findViewById(ActivityViewIds.confirmButton);
        // Confirm stays off until a load finishes and calls setControlsEnabled(true).
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(view -> {
            confirmSelection();
        });

        cancelButton = findViewById(ActivityViewIds.cancelButton);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(view -> {
            cancelSelection();;
        });

        upButton = findViewById(ActivityViewIds.upButton);
        // Up starts off. setControlsEnabled enables it once the stack is not empty.
        upButton.setEnabled(false);
        upButton.setOnClickListener(view -> {
                    navigateUp();
        });

        Button wifiSettingsButton = findViewById(ActivityViewIds.wifiSettingsButton);
        wifiSettingsButton.setOnClickListener(view -> {
            openWifiSettings();;
        });

        signInButton = findViewById(ActivityViewIds.signInButton);
        signInButton.setOnClickListener(view -> {
            pickAccountIfOnline();
        });

        signOutButton = findViewById(ActivityViewIds.signOutButton);
        signOutButton.setOnClickListener(view -> {
            disconnectAccount();
        });

        // Refresh reloads the folder on top of the stack, or opens the account picker when no
        // account is set.
        Button refreshButton = findViewById(ActivityViewIds.refreshButton);
        refreshButton.setOnClickListener(view -> {
            refreshFolderList();
        });
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        try {
            // onPostCreate runs after onStart, whose connectAccount has already looked the account
            // up; the lookup here is independent of that one.
            account = SingleAccountHelper.getCurrentSingleSignOnAccount(this);
        } catch ( Exception e ) {
            account = null;
        }

        if ( account == null ) {
            // With no account the picker opens at once when online, and its result then drives the
            // first load through onActivityResult.
            pickAccountIfOnline();
        }


        // The API is created even when account is null. In that case no folder load is started
        // below. The connection that onStart made is stopped before it is replaced.
        if ( api != null ) {
            api.stop();
        }
        api = new NextcloudAPI(this, account, new GsonBuilder().create(), connectedListener);

        if (savedInstanceState != null) {
            try {
                // Restores the saved navigation so the same folder loads again after recreation;
                // on an exception the stack made in onCreate stays.
                pathStack = (Stack) savedInstanceState.getSerializable("kNavigationStack");
            } catch ( Exception e ){
                // ignored
            }
        }

        if ( account != null ) {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            // Loads the folder on top of the restored stack, or the root when it is empty.
            new FolderLoadTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume()
    {
        super.onResume();
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        if ( pathStack != null ) {
            // The stack goes into the Bundle as a Serializable and comes back in onPostCreate.
            state.putSerializable("kNavigationStack", pathStack);
        }

        if ( account != null ) {
            state.putString("k_accountName", account.name);
        }
        super.onSaveInstanceState(state);
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, including a return from another screen, because onStop drops the
        // connection.
        connectAccount();
    }
//////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStop()
    {
        super.onStop();

        // The connection is released whenever the screen stops; a FileListLoadTask created
        // afterwards gets a null api and is cancelled.
        if ( api != null ) {
            api.stop();
            api = null;
        }
    }
//////////////////////////////////////////////////////////////////////////////
    private static class FolderLoadTask extends AsyncTask<Void, Void, RemoteFile> {
        /**
         * Weak references keep this task from holding the activity, the API or the account alive,
         * and each step returns early once the activity is gone or finishing.
         */
        private WeakReference<ChooseNextCloudFolderActivity> activityRef;
        private WeakReference<NextcloudAPI> apiRef;
        private WeakReference<SingleSignOnAccount> accountRef;

        FolderLoadTask(ChooseNextCloudFolderActivity activity, NextcloudAPI nextcloudAPI, SingleSignOnAccount account) {
            activityRef = new WeakReference<>(activity);
            apiRef = new WeakReference<>(nextcloudAPI);
            accountRef = new WeakReference<>(account);
        }

        @Override
        protected RemoteFile doInBackground(Void... params) {
            ChooseNextCloudFolderActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return null;
            }

            RemoteFile folder = null;
            NextcloudAPI nextcloudAPI = apiRef.get();

            if ( nextcloudAPI == null ) {
                return null;
            }

            SingleSignOnAccount account = accountRef.get();

            if ( account == null ) {
                return null;
            }

            try {
                // Reads the activity's stack from the background thread; an empty stack maps to
                // File.separator, which is "/" on Android.
                if (activity.pathStack.isEmpty()) {
                    folder = RemoteFileFetcher.getFile(nextcloudAPI, account, File.separator);
                } else {
                    folder =  RemoteFileFetcher.getFile(nextcloudAPI, account, (String)activity.pathStack.peek());
                }
            } catch ( Exception e ) {
                // Any fetch error leaves folder null, which onFolderLoaded handles as a failed
                // load.
                e.printStackTrace();
            }

            return folder;
        }

        protected void onFolderLoaded(RemoteFile folder)
        {
            ChooseNextCloudFolderActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            if ( folder != null ) {
                // The etag serves as the folder id returned on confirm, and the label shows only
                // the last path segment.
                activity.folderPath = folder.getRemotePath();
                activity.folderId = folder.getEtag();
                String folderTitle = new File(activity.folderPath).getName();
                // For the root path "/", new File(...).getName() returns an empty string, so the
                // root gets a fixed title instead.
                if ( activity.folderPath.equalsIgnoreCase("/")) {
                    folderTitle = "My NextCloud";
                }
                activity.folderLabel.setText(folderTitle);
                // Children are listed only after the folder itself loaded; the listing uses the
                // activity's current api, not this task's reference.
                new FileListLoadTask(activity, activity.api, activity.folderPath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else { // problem
                // On failure the controls are enabled again, so the user can sign out, refresh or
                // cancel; confirm stays off, as this folder did not load.
                activity.progressBar.setVisibility(View.GONE);
                activity.setControlsEnabled(true);
                activity.confirmButton.setEnabled(false);
                new AlertDialog.Builder(activity).setTitle("Drive not ready")
                        .setMessage("Could not connect to drive.  Please sign out, sign back in, and try again.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        @Override
        protected void onCancelled() {
            ChooseNextCloudFolderActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Hides the progress bar and gives the controls back, the same way the failure path
            // does.
            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            ChooseNextCloudFolderActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Shown here and hidden only by FileListLoadTask's result or cancel or by this task's
            // failure path, so it stays visible across both tasks.
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.setControlsEnabled(false);
        }

        @Override
        protected void onPostExecute(RemoteFile folder) { onFolderLoaded(folder); }
    }
//////////////////////////////////////////////////////////////////////////////
    private static class FileListLoadTask extends AsyncTask<Void, Void, List> {
        private WeakReference<ChooseNextCloudFolderActivity> activityRef;
        private WeakReference<NextcloudAPI> apiRef;
        private String path;
        private List folders;
        private List files;

        FileListLoadTask(ChooseNextCloudFolderActivity activity, NextcloudAPI nextcloudAPI, String path ) {
            activityRef = new WeakReference<>(activity);
            apiRef = new WeakReference<>(nextcloudAPI);
            this.path = path;
        }

        private List loadItems()
        {
            NextcloudAPI nextcloudAPI = apiRef.get();

            if ( nextcloudAPI == null )
            {
                return null;
            }

            // Every entry in path is split by the "DIR" MIME type into the two lists that the
            // result callbacks display.
            List items = RemoteFileFetcher.listFolder(nextcloudAPI, path);

            // Fresh lists on each run, kept in fields because onItemsLoaded reads them rather than
            // its argument.
            folders = new ArrayList();
            files = new ArrayList();

            for ( RemoteFile file : (List<RemoteFile>)items )
            {
                if (file.getMimeType().contentEquals("DIR") )
                {
                    folders.add(file);
                } else {
                    files.add(file);
                }
            }

            return items;
        }

        @Override
        protected List doInBackground(Void... params) {
            try {
                List items = loadItems();
                // No API (the screen stopped meanwhile) lists nothing, which is a failure too
                if ( items == null ) {
                    cancel(true);
                }
                return items;
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute.
                cancel(true);
                return null;
            }
        }

        protected void onItemsLoaded(List items)
        {
            ChooseNextCloudFolderActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Ends the disabled state that FolderLoadTask began, then shows the folders and files
            // that loadItems split.
            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);
            activity.folderAdapter.setItems(folders);
            activity.fileAdapter.setItems(files);
            activity.folderAdapter.notifyDataSetChanged();
            activity.fileAdapter.notifyDataSetChanged();
        }

        /**
         * A failed listing empties both lists, so no other folder's items stand under this
         * folder's name, gives the controls back and says so.
         */
        @Override
        protected void onCancelled() {
            ChooseNextCloudFolderActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.progressBar.setVisibility(View.GONE);
            activity.setControlsEnabled(true);
            activity.folderAdapter.setItems(new ArrayList());
            activity.fileAdapter.setItems(new ArrayList());
            activity.folderAdapter.notifyDataSetChanged();
            activity.fileAdapter.notifyDataSetChanged();
            new AlertDialog.Builder(activity).setTitle("Drive not ready")
                    .setMessage("Could not list this folder.  Please refresh and try again.")
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(List items) {
            onItemsLoaded(items);
        }
    }
//////////////////////////////////////////////////////////////////////////////
    protected void refreshFolderList() {
        // An account without an api, for example after sign out, does nothing; no account at all
        // opens the picker when online.
        if (account != null) {
            if (api != null) {
                new FolderLoadTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            pickAccountIfOnline();
        }
    }
//////////////////////////////////////////////////////////////////////////////
}
//////////////////////////////////////////////////////////////////////////////
