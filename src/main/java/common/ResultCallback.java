/*
 * A single-method callback, so a lambda can receive a ServerResponse.
 */
package common;

import com.galmelin.btspersonalcloud.ServerResponse;

/** Receives a server's answer on the UI thread. */
public interface ResultCallback {
    void onResult(ServerResponse response);
}
