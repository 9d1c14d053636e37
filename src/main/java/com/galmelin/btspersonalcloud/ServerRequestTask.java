/*
 * Sends one command to the server as a JSON POST and wraps the status code and the first line of
 * the reply in a ServerResponse. sendRequest does the work synchronously, and callers that are
 * already off the main thread call it directly. As an AsyncTask, the same call runs in the
 * background, and onPostExecute hands the result to the callback on the main thread.
 */
package com.galmelin.btspersonalcloud;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import common.ResultCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class ServerRequestTask extends AsyncTask<ServerRequest, Void, ServerResponse> {

    public ResultCallback callback;

    public enum RequestCommand  {
        none, login, list_folder_paths, get_folder_info, get_file
    };

    public ServerRequestTask(ResultCallback cb) { callback = cb; }

    /**
     * Each byte becomes two lowercase hex digits, zero-padded, so -1 gives ff and 10 gives 0a. The
     * 64 bytes of a SHA-512 digest give 128 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int value = b & 0xff;
            if (value < 0x10) sb.append("0");
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    /**
     * Returns null if hashing throws.
     */
    public static String hashPassword(String passwd) {
        String hashStr = null;
        try {
            MessageDigest mdSha512 = MessageDigest.getInstance("SHA-512");
            hashStr = toHex(mdSha512.digest(passwd.getBytes()));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return hashStr;
    }

    public static ServerResponse sendRequest(ServerRequest req) {

        HttpURLConnection conn = null;
        // The code stays -1 when no status line was read, for example when the connection throws
        // first.
        int code = -1;

        String resultJson = null;

        boolean aborted = false;

        try {

            URL url = new URL(req.url);
            String passwordHash = hashPassword(req.password);
            JsonObject json = new JsonObject();
            json.addProperty("cmd", req.command);
            json.addProperty("username", req.username);
            json.addProperty("password", passwordHash);
            json.addProperty("path", req.path);
            json.addProperty("token", req.token);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Zero selects the default chunk size, so the body is streamed without a
            // Content-Length header.
            conn.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(json.toString());
            writer.flush();

            code = conn.getResponseCode();

            if (code >= 200 && code <= 299) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line is kept, so the reply is expected on a single line.
                resultJson = br.readLine();
            } else {
                Log.i("BTS Drive", "Invalid response from server: " + code);
                aborted = true;
            }

        } catch (Exception e) {
            aborted = true;
            e.printStackTrace();
        } finally {
            // This runs on every path, including exceptions.
            if (null != conn)
                conn.disconnect();
        }

        // A non-2xx code or any exception gives a null body, and callers treat a null body as
        // failure.
        if (aborted)
            return new ServerResponse(req.command, code, null);
        else
            return new ServerResponse(req.command, code, resultJson);
    }

    @Override
    protected ServerResponse doInBackground(ServerRequest... reqs) {
        // Only the first request is sent.
        return sendRequest(reqs[0]);
    }

    @Override
    protected void onPostExecute(ServerResponse result) {
        callback.onResult(result);
    }
}
