package com.galmelin.btspersonalcloud;

import android.net.Uri;

public class ServerRequest {
    String url;
    String username;
    String password;
    String path;
    String token;
    String command;

    ServerRequest(String _command, String _url, String _username, String _password, String _path, String _token) {
        command = _command;
        url = _url;
        username = _username;
        password = _password;
        path = _path;
        token = _token;
    }

    String getDownloadUrl() {
        if (ServerRequestTask.RequestCommand.get_file.name() == command) {
            return url + "?cmd=" + "get_file" + "&path=" + Uri.encode(path, "/") + "&token=" + token;
        }
        else {
            return null;
        }
    }
}
