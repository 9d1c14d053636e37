/*
 * Carries one command's name, its HTTP code and its body line in final fields that the constructor
 * sets once.
 */
package com.galmelin.btspersonalcloud;

/** A Personal Cloud server's answer to one command: the HTTP code and the first line of the body. */
public class ServerResponse {
    public final String command;
    public final int code;
    public final String body;

    public ServerResponse(String command, int code, String body) {
        this.command = command;
        this.code = code;
        this.body = body;
    }
}
