/* Stand-in for the single-sign-on library's NoCurrentAccountSelectedException. */
package com.nextcloud.android.sso.exceptions;

import com.nextcloud.android.sso.R;

public class NoCurrentAccountSelectedException extends SSOException {
    public NoCurrentAccountSelectedException() {
        super(R.string.no_current_account_selected_exception_title, R.string.no_current_account_selected_exception_message);
    }
}
