package io.utk.content;

/**
 * Receives the outcome of one GetContent request: exactly one of the three calls per reply.
 */
public interface GetContentListener {

    /**
     * result is a User, a Content (may be null) or a List of Content, depending on the request.
     */
    void loadFinished(Exception e, Object result);

    /**
     * The server found nothing (code 404).
     */
    void empty();

    /**
     * e may be null; code is the server's code or one of GetContent's own (0, 432, 928, 6551).
     */
    void error(Exception e, int code, String message);
}
