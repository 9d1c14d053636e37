/*
 * Handles a sign-in tap. It saves the entered server address and user name, then sends a login
 * request with the stored token on a background task. On HTTP 200 it stores the returned body as
 * the token and closes the sign-in screen with RESULT_OK.
 */
package com.galmelin.btspersonalcloud;

import android.app.Activity;
import android.view.View;

class LoginClickListener implements View.OnClickListener {

    final SigninPersonalCloudActivity activity;

    LoginClickListener(SigninPersonalCloudActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        // The button stays disabled until the callback runs, so a second tap cannot start a
        // parallel login.
        SigninPersonalCloudActivity.getLoginButton(activity).setEnabled(false);

        String url = SigninPersonalCloudActivity.getUrlField(activity).getText().toString();
        String username = SigninPersonalCloudActivity.getUsernameField(activity).getText().toString();
        String password = SigninPersonalCloudActivity.getPasswordField(activity).getText().toString();
        String token = SigninPersonalCloudActivity.getPrefs(activity).getString("kPersonalCloudToken", "");

        // Empty fields are not saved, so clearing a field keeps the value stored before.
        if (url.length() > 0)
            SigninPersonalCloudActivity.getPrefsEditor(activity).putString("kPersonalCloudURL", url);
        if (username.length() > 0)
            SigninPersonalCloudActivity.getPrefsEditor(activity).putString("kPersonalCloudUsername", username);
        SigninPersonalCloudActivity.getPrefsEditor(activity).commit();

        ServerRequest req = new ServerRequest(ServerRequestTask.RequestCommand.login.name(),
                url, username, password, "", token);

        (new ServerRequestTask(response -> {
            // The button is re-enabled on every outcome, including the error dialog.
            SigninPersonalCloudActivity.getLoginButton(activity).setEnabled(true);
            if (null != response) {
                if (200 == response.code) {
                    SigninPersonalCloudActivity.showTokenFor(activity, response.body);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    SigninPersonalCloudActivity.showLoginErrorFor(activity, response);
                }
            }
        })).execute(req);
    }
}
