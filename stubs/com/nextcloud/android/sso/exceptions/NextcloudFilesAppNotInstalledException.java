/* Stand-in for the single-sign-on library's NextcloudFilesAppNotInstalledException. */
package com.nextcloud.android.sso.exceptions;

import com.nextcloud.android.sso.R;

public class NextcloudFilesAppNotInstalledException extends SSOException {
    public NextcloudFilesAppNotInstalledException() {
        super(R.string.nextcloud_files_app_not_installed_title, R.string.nextcloud_files_app_not_installed_message);
    }
}
