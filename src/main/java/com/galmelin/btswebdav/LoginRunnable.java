/*
 * Runs the sign-in step on a background thread. It sets the server URL on the client, turns the
 * password into an encrypted token and hands the token to the activity, which stores and shows it.
 * It then finishes the activity with RESULT_OK; an IOException goes to the activity's error dialog
 * instead.
 */
package com.galmelin.btswebdav;

import android.app.Activity;

import java.io.IOException;

import webdav.WebdavClient;

class LoginRunnable implements Runnable
{
    final SigninWebdavActivity activity;
    final WebdavClient client;
    final String url;
    final String password;

    LoginRunnable(SigninWebdavActivity signinWebdavActivity, WebdavClient webdavClient, String url, String password)
    {
        activity = signinWebdavActivity;
        client = webdavClient;
        this.url = url;
        this.password = password;
    }

    @Override
    public void run()
    {
        try
        {
            client.setServerUrl(url);
            String token = SigninWebdavActivity.encrypt(password);
            SigninWebdavActivity.deliverToken(activity, token);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        catch (IOException error)
        {
            SigninWebdavActivity.deliverError(activity, error);
        }
    }
}
