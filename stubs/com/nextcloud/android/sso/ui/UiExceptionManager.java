/* Stand-in for the single-sign-on library's UiExceptionManager: shows the failure in a dialog. */
package com.nextcloud.android.sso.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.nextcloud.android.sso.exceptions.SSOException;

public class UiExceptionManager {
    public static void showDialogForException(Context context, SSOException exception) {
        new AlertDialog.Builder(context)
                .setTitle(exception.getTitleRes())
                .setMessage(exception.getMessageRes())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
