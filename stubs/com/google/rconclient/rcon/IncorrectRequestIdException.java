// Part of the RCON client stand-in (com.google.rconclient.rcon): a reply carried another request id
// than the request it answers.
package com.google.rconclient.rcon;

public class IncorrectRequestIdException extends AuthenticationException {
    public IncorrectRequestIdException(int expected, int received) {
        super("Expected a reply to request " + expected + " but got one for request " + received);
    }
}
