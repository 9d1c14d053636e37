/*
 * Stand-in for the single-sign-on library's SingleAccountHelper. Accounts of type "nextcloud" in
 * the device's AccountManager stand for the files app that holds them: the account's user data
 * "server_url" and "user_id" and its password (an app password) make the SingleSignOnAccount. The
 * current account's name is kept in application-wide preferences.
 */
package com.nextcloud.android.sso.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.nextcloud.android.sso.exceptions.NextcloudFilesAppAccountNotFoundException;
import com.nextcloud.android.sso.exceptions.NoCurrentAccountSelectedException;
import com.nextcloud.android.sso.model.SingleSignOnAccount;

public class SingleAccountHelper {
    public static final String ACCOUNT_TYPE = "nextcloud";
    private static final String PREF_CURRENT_ACCOUNT = "current_account";

    public static void setCurrentAccount(Context context, String accountName) {
        context.getSharedPreferences("sso", Context.MODE_PRIVATE).edit().putString(PREF_CURRENT_ACCOUNT, accountName).commit();
    }

    public static SingleSignOnAccount getCurrentSingleSignOnAccount(Context context)
            throws NextcloudFilesAppAccountNotFoundException, NoCurrentAccountSelectedException {
        String name = context.getSharedPreferences("sso", Context.MODE_PRIVATE).getString(PREF_CURRENT_ACCOUNT, null);
        if (name == null) {
            throw new NoCurrentAccountSelectedException();
        }
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return new SingleSignOnAccount(name, accountManager.getUserData(account, "user_id"),
                        accountManager.getPassword(account), accountManager.getUserData(account, "server_url"), ACCOUNT_TYPE);
            }
        }
        throw new NextcloudFilesAppAccountNotFoundException();
    }
}
