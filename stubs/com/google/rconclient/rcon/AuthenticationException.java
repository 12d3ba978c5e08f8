// Part of the RCON client stand-in (com.google.rconclient.rcon): the server refused the password.
package com.google.rconclient.rcon;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
