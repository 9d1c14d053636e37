/*
 * Stand-in for Play services' GoogleAuthUtil, which GoogleAccountCredential calls for its bearer
 * token: the token comes from the "com.google" account in the device's AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        String token;
        try {
            token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        } catch (Exception e) {
            // Failures the user could fix end here as a plain GoogleAuthException, not as the
            // UserRecoverableAuthException Play services throws.
            throw new GoogleAuthException(e.toString());
        }
        if (token == null) {
            throw new GoogleAuthException("No token for " + accountName);
        }
        return token;
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
    }
}
