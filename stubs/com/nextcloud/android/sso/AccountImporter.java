/*
 * Stand-in for the single-sign-on library's AccountImporter: picking an account is choosing a
 * "nextcloud" account in the system account chooser.
 */
package com.nextcloud.android.sso;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.nextcloud.android.sso.exceptions.AndroidGetAccountsPermissionNotGranted;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppNotInstalledException;
import com.nextcloud.android.sso.helper.SingleAccountHelper;
import com.nextcloud.android.sso.model.SingleSignOnAccount;

public class AccountImporter {
    public static final int CHOOSE_ACCOUNT_SSO = 4242;

    public interface IAccountAccessGranted {
        void accountAccessGranted(SingleSignOnAccount account);
    }

    /**
     * Never throws either declared exception, though the library's version does when the files app
     * is missing.
     */
    public static void pickNewAccount(Activity activity)
            throws NextcloudFilesAppNotInstalledException, AndroidGetAccountsPermissionNotGranted {
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[] {SingleAccountHelper.ACCOUNT_TYPE}, null, null, null, null);
        activity.startActivityForResult(intent, CHOOSE_ACCOUNT_SSO);
    }

    /** Ignores other requests' results; for the chooser's answer hands the account to the callback. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                        IAccountAccessGranted callback) {
        if (requestCode != CHOOSE_ACCOUNT_SSO || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name != null) {
            // Only name and type are set, and user id, token and URL stay null, unlike the
            // library's filled-in account.
            callback.accountAccessGranted(new SingleSignOnAccount(name, null, null, null, SingleAccountHelper.ACCOUNT_TYPE));
        }
    }
}
