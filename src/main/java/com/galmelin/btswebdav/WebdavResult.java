/*
 * Carries one operation's outcome: a status, an error message and the list of WebdavEntry objects.
 */
package com.galmelin.btswebdav;

import java.util.List;

public class WebdavResult
{
    String action;
    int statusCode;
    String message;
    List files;

    WebdavResult(String action, int statusCode, String message, List files)
    {
        this.action = action;
        this.statusCode = statusCode;
        this.message = message;
        this.files = files;
    }
}
