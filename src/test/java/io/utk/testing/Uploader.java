/*
 * Acts as a second account on the content server, reached over HttpURLConnection. The constructor
 * registers the account and keeps the uid and token from the JSON reply. `upload` puts those
 * credentials and the language in front of the caller's fields and hands them to `send`, which
 * writes them as one multipart form. Every call is synchronous and returns or parses the server's
 * reply text.
 */
package io.utk.testing;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Another user of the stand-in server, registered there (not on the device), who uploads content
 * through the server's own upload endpoint (/nocache/{section}/add) with text and file parts.
 */
public final class Uploader {

    /**
     * The account's uid, sent as "me" on every upload.
     */
    public final long uid;
    /**
     * The session token returned at registration, sent with every upload.
     */
    public final String token;

    public Uploader(String name) throws Exception {
        // The e-mail is the lower-cased name at a fixed mail domain, and the password is fixed. A
        // reply without uid or token throws JSONException.
        JSONObject reply = new JSONObject(send("http://api.contenthub.example/nocache/user/register",
                "name", name, "email", name.toLowerCase() + "@mail.example", "password", "password1"));
        uid = reply.getLong("uid");
        token = reply.getString("token");
    }

    /**
     * Uploads to a section (maps, seeds, ...) in English (language 1); a field's value is a String
     * or a file part given as Map.entry(fileName, bytes). Returns the new upload's id.
     */
    public long upload(String section, Object... fields) throws Exception {
        // Six slots hold three name/value pairs ahead of the caller's fields. Example:
        // upload("maps", "title", "X") sends me, uid, token, token value, language, 1, title, X.
        Object[] all = new Object[fields.length + 6];
        System.arraycopy(new Object[]{"me", Long.toString(uid), "token", token, "language", "1"}, 0, all, 0, 6);
        System.arraycopy(fields, 0, all, 6, fields.length);
        JSONObject reply = new JSONObject(send("http://api.contenthub.example/nocache/" + section + "/add", all));
        // Any success value other than 1 fails the test, with the whole reply in the message.
        if (reply.getInt("success") != 1) {
            throw new AssertionError("Upload refused: " + reply);
        }
        return reply.getLong("id");
    }

    /** A multipart POST as this user would send it (me and token are not added); the reply's text. */
    public static String send(String url, Object... fields) throws Exception {
        String boundary = "----uploader";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (int i = 0; i < fields.length; i += 2) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"";
                // A Map.Entry value becomes a file part: its key is the filename and its value
                // must be a byte[], or the cast fails. File parts carry no Content-Type header.
                if (fields[i + 1] instanceof Map.Entry) {
                    Map.Entry<?, ?> file = (Map.Entry<?, ?>) fields[i + 1];
                    out.write((head + "; filename=\"" + file.getKey() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write((byte[]) file.getValue());
                } else {
                    out.write((head + "\r\n\r\n" + fields[i + 1]).getBytes(StandardCharsets.UTF_8));
                }
                // The CRLF ends each part's body before the next boundary line.
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary carries the trailing "--" the multipart format needs.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so a refused request fails
        // the test here.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
