/*
 * Stand-in for the single-sign-on library's NextcloudAPI: performs each request over HTTP (OkHttp)
 * against the account's server URL with Basic auth (user id and app password), instead of through
 * the files app. Connecting reports to the listener on the main thread.
 */
package com.nextcloud.android.sso.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.nextcloud.android.sso.aidl.NextcloudRequest;
import com.nextcloud.android.sso.exceptions.NoCurrentAccountSelectedException;
import com.nextcloud.android.sso.model.SingleSignOnAccount;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NextcloudAPI {
    public interface ApiConnectedListener {
        void onConnected();

        void onError(Exception e);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private final SingleSignOnAccount account;
    private volatile boolean stopped;

    /**
     * Context and gson go unused here, while the library uses them to bind to the files app and to
     * read replies.
     */
    public NextcloudAPI(Context context, SingleSignOnAccount account, Gson gson, ApiConnectedListener listener) {
        this.account = account;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) {
                listener.onError(new NoCurrentAccountSelectedException());
            } else {
                listener.onConnected();
            }
        });
    }

    public void stop() {
        stopped = true;
    }

    /** Returns the body of a 2xx answer; any other answer throws. */
    public InputStream performNetworkRequest(NextcloudRequest request) throws Exception {
        if (stopped) {
            throw new IllegalStateException("API stopped");
        }
        String contentType = "application/octet-stream";
        Request.Builder builder = new Request.Builder()
                .url(account.url.replaceAll("/+$", "") + request.getUrl())
                .header("Authorization", Credentials.basic(account.userId, account.token));
        for (Map.Entry<String, List<String>> header : request.getHeader().entrySet()) {
            for (String value : header.getValue()) {
                builder.addHeader(header.getKey(), value);
                if (header.getKey().equalsIgnoreCase("Content-Type")) {
                    contentType = value;
                }
            }
        }
        RequestBody body = request.getRequestBody() == null ? null
                : RequestBody.create(request.getRequestBody(), MediaType.parse(contentType));
        builder.method(request.getMethod(), body);
        Response response = client.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            // The library's version throws NextcloudHttpRequestFailedException with the status
            // code rather than a plain IOException.
            throw new IOException("HTTP " + response.code() + " for " + request.getMethod() + " " + request.getUrl());
        }
        return response.body().byteStream();
    }
}
