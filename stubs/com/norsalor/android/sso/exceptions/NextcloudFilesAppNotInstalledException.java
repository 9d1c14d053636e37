/* Stand-in for the single-sign-on library's NextcloudFilesAppNotInstalledException. */
package com.norsalor.android.sso.exceptions;

import com.norsalor.android.sso.R;

public class NextcloudFilesAppNotInstalledException extends SSOException {
    public NextcloudFilesAppNotInstalledException() {
        super(R.string.nextcloud_files_app_not_installed_title, R.string.nextcloud_files_app_not_installed_message);
    }
}
