/*
 * Carries one request's fields and can build a direct download link for get_file requests.
 */
package com.galmelin.btspersonalcloud;

import android.net.Uri;

public class ServerRequest {
    String url;
    String username;
    String password;
    String path;
    String token;
    String command;

    ServerRequest(String command, String url, String username, String password, String path, String token) {
        this.command = command;
        this.url = url;
        this.username = username;
        this.password = password;
        this.path = path;
        this.token = token;
    }

    String getDownloadUrl() {
        if (ServerRequestTask.RequestCommand.get_file.name().equals(command)) {
            // Slashes stay literal while other characters are escaped, so /a b/c becomes /a%20b/c.
            // Any other command gives null.
            return url + "?cmd=" + "get_file" + "&path=" + Uri.encode(path, "/") + "&token=" + token;
        }
        else {
            return null;
        }
    }
}
