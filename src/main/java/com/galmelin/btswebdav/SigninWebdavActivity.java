/*
 * Signs the user in to a WebDAV server and keeps the result in the app's private preferences,
 * stored under the package name. The login button saves the URL and username, builds a client and
 * runs LoginRunnable in the background. That runnable calls back through deliverToken or
 * deliverError, which switch to the UI thread. Stored values are read again elsewhere through
 * loadCredentials, and the token is turned back into the password by decrypt.
 */
package com.galmelin.btswebdav;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import res.LayoutIds;
import res.ViewIds;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import webdav.WebdavClient;
import webdavimpl.WebdavClientImpl;

/**
 * Collects the WebDAV server URL and credentials and stores the password as an encrypted token.
 */
public class SigninWebdavActivity extends AppCompatActivity {
    private static String secretKey = "cCocQ5CGWXqtSr3CKblInkD0SOuGHr==";
    private static String initVector = "WSlehXYy5aRFVkNQ";
    private EditText urlField;
    private EditText usernameField;
    private EditText passwordField;
    private TextView tokenView;
    private Button cancelButton, loginButton;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Static bridges that let LoginRunnable reach the private UI methods from its background
     * thread.
     */
    static void deliverToken(SigninWebdavActivity activity, String token) {
        activity.showToken(token);
    }

    static void deliverError(SigninWebdavActivity activity, Exception error) {
        activity.showError(error);
    }

    /**
     * The username is not checked, so a URL and token alone count as complete.
     */
    public static boolean isComplete(WebdavCredentials credentials) {
        return ((credentials != null) && (credentials.url != null) && (credentials.token != null));
    }

    /**
     * Reverses encrypt: Base64-decodes the token and decrypts it with AES/CBC/PKCS5 padding, using
     * the same key and IV bytes. It returns null on any failure, such as bad Base64, a wrong
     * padding or a null input.
     */
    public static String decrypt(String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            return new String(decrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Encrypts the password's bytes in the platform default charset, matching decrypt's new
     * String(byte[]). It returns the result as Base64 text, or null if anything throws.
     */
    public static String encrypt(String value) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());

            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Keys that were never saved come back as null, so isComplete can tell whether sign-in has
     * happened; type is always "webdav".
     */
    public static WebdavCredentials loadCredentials(Context context) {
        WebdavCredentials credentials = new WebdavCredentials();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        credentials.username = prefs.getString("kWebdavUsername",null);
        credentials.url = prefs.getString("kWebdavURL", null);
        credentials.token = prefs.getString("kWebdavToken", null);
        credentials.type = "webdav";

        return credentials;
    }

    /**
     * Runs on the UI thread because LoginRunnable calls it from a background thread. An empty
     * token, as passed from onCreate when none is stored, is neither saved nor shown. Any
     * exception, including a null token or one too short for the substrings, is only logged.
     */
    private void showToken(String token) {
        runOnUiThread(() -> {
            try {
                if (token.length() > 0) {

                    // commit writes synchronously, so the token is stored before the activity
                    // finishes.
                    prefsEditor.putString("kWebdavToken", token);
                    prefsEditor.commit();

                    String shortToken = token.substring(0,16) + "..." + token.substring(token.length()-17, token.length()-1);

                    tokenView.setText(shortToken);
                }
            }
            catch (Exception ex) {
                Log.i("BTS Drive", ex.toString());
            }
        });
    }

    private void showError(Exception error) {
        runOnUiThread(() -> {
            String message = "An unknown error occured";
            if (error != null) {
                message = error.getMessage();
            }
            new AlertDialog.Builder(this).setTitle("Login Failed")
                    .setMessage("Message: " + message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            // Re-enables the button that the login click disabled, so the user can retry.
            loginButton.setEnabled(true);
        });
    }

    public static void clearToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Only the token is removed; the URL and username stay and still pre-fill the form.
        prefsEditor.remove("kWebdavToken");
        prefsEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        // A single editor is kept and reused by the click handler and showToken.
        prefsEditor = prefs.edit();

        setContentView(LayoutIds.activity_signin_webdav);

        urlField = findViewById(ViewIds.webdav_url);
        usernameField = findViewById(ViewIds.webdav_username);
        passwordField = findViewById(ViewIds.webdav_password);
        tokenView = findViewById(ViewIds.webdav_token);
        cancelButton = findViewById(ViewIds.cancel_button);
        loginButton = findViewById(ViewIds.login_button);

        cancelButton.setEnabled(true);
        loginButton.setEnabled(true);

        String defaultUrl = prefs.getString("kWebdavURL", "");
        urlField.setText(defaultUrl);
        String defaultUsername = prefs.getString("kWebdavUsername","");
        usernameField.setText(defaultUsername);

        // The "" default makes showToken skip the display when no token is stored.
        String oldToken = prefs.getString("kWebdavToken","");
        showToken(oldToken);

        cancelButton.setOnClickListener(click -> {
            cancelButton.setEnabled(false);
            setResult(RESULT_CANCELED);
            finish();
        });

        loginButton.setOnClickListener(click -> {
            // Disabled until the attempt ends: an error re-enables it, and success finishes the
            // activity.
            loginButton.setEnabled(false);
            String url = urlField.getText().toString();
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();

            // Empty fields leave the previously stored values in place rather than clearing them.
            if (url.length() > 0) {
                prefsEditor.putString("kWebdavURL",url);
            }
            if (username.length() > 0) {
                prefsEditor.putString("kWebdavUsername", username);
            }
            prefsEditor.commit();

            WebdavClient client = new WebdavClientImpl();
            client.setCredentials(username, password);

            // Runs on AsyncTask's shared background executor; the UI is only touched again through
            // the runOnUiThread callbacks.
            AsyncTask.execute(new LoginRunnable(this, client, url, password));
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Fields are package-private and are filled only by loadCredentials.
     */
    public static class WebdavCredentials {
        String username;
        String token;
        String url;
        String type;
    }
}
