/*
 * Sign-in screen for the personal cloud account, and the shared store for its settings. The server
 * address, user name and token live in a private SharedPreferences file named after the package.
 * onCreate reads that file to prefill the form. The static helpers loadAccountInfo, isConfigured
 * and clearSavedToken read or change it without an activity. Package-level static accessors give
 * LoginClickListener the private fields. The screen ends with RESULT_OK after a successful login
 * or RESULT_CANCELED on cancel.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SigninPersonalCloudActivity extends AppCompatActivity {

    private EditText usernameField;
    private EditText urlField;
    private EditText passwordField;
    private TextView statusText;
    private Button cancelButton;
    private Button loginButton;
    private SharedPreferences prefs;
    /**
     * One editor is reused for every write from this activity, and each write path commits it.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * These give LoginClickListener, a separate class, access to the private views and
     * preferences.
     */
    static Button getLoginButton(SigninPersonalCloudActivity activity) {
        return activity.loginButton;
    }

    static EditText getPasswordField(SigninPersonalCloudActivity activity) {
        return activity.passwordField;
    }

    static SharedPreferences getPrefs(SigninPersonalCloudActivity activity) {
        return activity.prefs;
    }

    static SharedPreferences.Editor getPrefsEditor(SigninPersonalCloudActivity activity) {
        return activity.prefsEditor;
    }

    static EditText getUrlField(SigninPersonalCloudActivity activity) {
        return activity.urlField;
    }

    static EditText getUsernameField(SigninPersonalCloudActivity activity) {
        return activity.usernameField;
    }

    static void showTokenFor(SigninPersonalCloudActivity activity, String token) {
        activity.showToken(token);
    }

    static void showLoginErrorFor(SigninPersonalCloudActivity activity, ServerResponse response) {
        activity.showLoginError(response);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (null != ab)
            ab.hide();

        // Both must be set before the form is filled and before any click, since
        // LoginClickListener and showToken use prefs and prefsEditor.
        prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setContentView(LayoutIds.activity_signin_personal_cloud);

        urlField = findViewById(ViewIds.personal_cloud_url);
        usernameField = findViewById(ViewIds.personal_cloud_username);
        passwordField = findViewById(ViewIds.personal_cloud_password);
        statusText = findViewById(ViewIds.personal_cloud_token);

        cancelButton = findViewById(ViewIds.cancel_button);
        loginButton = findViewById(ViewIds.login_button);

        cancelButton.setEnabled(true);
        loginButton.setEnabled(true);

        String token;

        String url = prefs.getString("kPersonalCloudURL", "");
        urlField.setText(url);

        String user = prefs.getString("kPersonalCloudUsername", "");
        usernameField.setText(user);

        token = prefs.getString("kPersonalCloudToken", "");
        // With no stored token, the empty default is too short to show, so the status text stays
        // unchanged.
        showToken(token);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first blocks repeat taps while the activity finishes.
                cancelButton.setEnabled(false);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        loginButton.setOnClickListener(new LoginClickListener(this));
    }

    public static class AccountInfo {
        String type;
        String url;
        String token;
        String username;
    }

    /**
     * Only url and token are checked. username may be null, and empty strings count as set.
     */
    public static boolean isConfigured(AccountInfo info) {
        if (null == info)
            return false;

        if (null == info.url)
            return false;

        if (null == info.token)
            return false;

        return true;
    }

    public static AccountInfo loadAccountInfo(Context context) {
        AccountInfo info = new AccountInfo();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // These defaults are null, unlike the empty ones in onCreate, so isConfigured can tell a
        // missing value apart.
        info.username = prefs.getString("kPersonalCloudUsername", null);
        info.url = prefs.getString("kPersonalCloudURL", null);
        info.token = prefs.getString("kPersonalCloudToken", null);
        info.type = "personalcloud";
        return info;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // Stores a plausible token and shows an abbreviated form of it
    private void showToken(final String token) {
        // Posted to the UI thread so statusText is only changed there, whichever thread calls
        // this.
        runOnUiThread(() -> {
            // Tokens of 32 characters or fewer are neither stored nor shown. A 40-character token
            // is shown as its first 16 characters, three dots, then its last 16.
            if (token.length() > 32) {
                try {
                    prefsEditor.putString("kPersonalCloudToken", token);
                    prefsEditor.commit();
                    String tokenText = token.substring(0, 16) + "..." + token.substring(token.length() - 16);
                    statusText.setText(tokenText);
                } catch (Exception e) {
                    Log.i("BTS Drive", e.toString());
                }
            }
        });
    }

    private void showLoginError(ServerResponse response) {
        runOnUiThread(() -> {
            String msg = response.body;
            // A failed request has a null body, which is shown as None next to the code; the code
            // is -1 when no status was received.
            if (null == msg) msg = "None";
            new AlertDialog.Builder(SigninPersonalCloudActivity.this)
                    .setTitle("Login Failed")
                    .setMessage("Response Code: " + response.code + ". Message: " + msg)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        });
    }

    /**
     * After this, loadAccountInfo returns a null token and isConfigured reports false.
     */
    static public void clearSavedToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("kPersonalCloudToken");
        prefsEditor.commit();
    }
}
