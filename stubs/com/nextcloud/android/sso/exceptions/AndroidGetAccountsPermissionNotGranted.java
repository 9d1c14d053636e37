/* Stand-in for the single-sign-on library's AndroidGetAccountsPermissionNotGranted. */
package com.nextcloud.android.sso.exceptions;

import com.nextcloud.android.sso.R;

public class AndroidGetAccountsPermissionNotGranted extends SSOException {
    public AndroidGetAccountsPermissionNotGranted() {
        super(R.string.android_get_accounts_permission_not_granted_exception_title, R.string.android_get_accounts_permission_not_granted_exception_message);
    }
}
