/*
 * Stand-in for Play services' GoogleSignIn. The device's account store stands for the Google
 * account: the account chosen in the system account chooser is kept as the last signed-in one, in
 * preferences, so a worker in another process finds it too.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    static final String KEY_ACCOUNT = "account";
    private static Context appContext;

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString(KEY_ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** Reads the account chooser's answer; one without a "com.google" account is a failed sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (name == null || !ACCOUNT_TYPE.equals(type)) {
            return new Task<>(null, new IllegalArgumentException("No Google account was chosen"));
        }
        // An answer read before any getClient call is not stored, so getLastSignedInAccount keeps
        // its old value, whereas in Play services the newly signed-in account is the one returned.
        if (appContext != null) {
            store(appContext).edit().putString(KEY_ACCOUNT, name).commit();
        }
        return new Task<>(new GoogleSignInAccount(name), null);
    }
}
