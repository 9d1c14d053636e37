/* Stand-in for the single-sign-on library's NextcloudFilesAppAccountNotFoundException. */
package com.nextcloud.android.sso.exceptions;

import com.nextcloud.android.sso.R;

public class NextcloudFilesAppAccountNotFoundException extends SSOException {
    public NextcloudFilesAppAccountNotFoundException() {
        super(R.string.nextcloud_files_app_account_not_found_title, R.string.nextcloud_files_app_account_not_found_message);
    }
}
