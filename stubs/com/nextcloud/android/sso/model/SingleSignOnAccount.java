/* Stand-in for the single-sign-on library's SingleSignOnAccount: who signs in, where, with what. */
package com.nextcloud.android.sso.model;

import java.io.Serializable;

public class SingleSignOnAccount implements Serializable {
    public final String name;
    public final String userId;
    public final String token;
    public final String url;
    public final String type;

    public SingleSignOnAccount(String name, String userId, String token, String url, String type) {
        this.name = name;
        this.userId = userId;
        this.token = token;
        this.url = url;
        this.type = type;
    }
}
