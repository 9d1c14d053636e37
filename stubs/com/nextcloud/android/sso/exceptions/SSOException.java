/* Stand-in for the single-sign-on library's SSOException: a failure with a title and a message to show. */
package com.nextcloud.android.sso.exceptions;

public class SSOException extends Exception {
    private final int titleRes;
    private final int messageRes;

    public SSOException(int titleRes, int messageRes) {
        super();
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getMessageRes() {
        return messageRes;
    }
}
