// Stand-in for the RCON client library (com.google.rconclient.rcon): a client of the Source RCON
// protocol over TCP, as Minecraft servers speak it. Each packet is a little-endian int32 length
// followed by int32 request id, int32 type and the body, null-terminated, plus an empty string.
// The constructor connects and logs in (type 3); commands are type 2, replies type 0.
package com.google.rconclient.rcon;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RCon {

    private static final int SERVERDATA_AUTH = 3;
    private static final int SERVERDATA_AUTH_RESPONSE = 2;
    private static final int SERVERDATA_EXECCOMMAND = 2;
    private static final int TIMEOUT_MS = 10000;
    /** A packet's length field counts at least id, type and the two terminating nulls. */
    private static final int MIN_PACKET = 10;
    private static final int MAX_PACKET = 1 << 20;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private int lastRequestId;

    private static final class Packet {
        final int requestId;
        final int type;
        final String body;

        Packet(int requestId, int type, String body) {
            this.requestId = requestId;
            this.type = type;
            this.body = body;
        }
    }

    public RCon(String host, int port, char[] password) throws IOException, AuthenticationException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        try {
            int id = write(SERVERDATA_AUTH, new String(password));
            // Source servers send an empty reply before the auth response; Minecraft does not.
            Packet reply = read();
            while (reply.type != SERVERDATA_AUTH_RESPONSE) {
                reply = read();
            }
            if (reply.requestId == -1) {
                throw new AuthenticationException("Authentication failed: wrong RCON password");
            }
            if (reply.requestId != id) {
                throw new IncorrectRequestIdException(id, reply.requestId);
            }
        } catch (IOException | AuthenticationException e) {
            socket.close();
            throw e;
        }
    }

    /** Sends a command and returns the server's reply text. */
    public synchronized String send(String command) throws IOException, IncorrectRequestIdException {
        int id = write(SERVERDATA_EXECCOMMAND, command);
        Packet reply = read();
        if (reply.requestId != id) {
            throw new IncorrectRequestIdException(id, reply.requestId);
        }
        return reply.body;
    }

    /**
     * The names of the players online, from the reply to "list" ("There are 2 of a max of 20
     * players online: Alice, Bob"): the comma-separated names after the first colon.
     */
    public String[] list() throws IOException, AuthenticationException {
        String reply = send("list");
        int colon = reply.indexOf(':');
        List<String> names = new ArrayList<>();
        if (colon >= 0) {
            for (String name : reply.substring(colon + 1).split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private int write(int type, String body) throws IOException {
        int id = ++lastRequestId;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(4 + MIN_PACKET + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(MIN_PACKET + bytes.length).putInt(id).putInt(type).put(bytes).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
        return id;
    }

    private Packet read() throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[4];
        readFully(data, head);
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < MIN_PACKET || length > MAX_PACKET) {
            throw new IOException("Malformed RCON packet of length " + length);
        }
        byte[] rest = new byte[length];
        readFully(data, rest);
        ByteBuffer buffer = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
        int requestId = buffer.getInt();
        int type = buffer.getInt();
        int end = 8;
        while (end < length && rest[end] != 0) {
            end++;
        }
        return new Packet(requestId, type, new String(rest, 8, end - 8, StandardCharsets.UTF_8));
    }

    private static void readFully(DataInputStream data, byte[] into) throws IOException {
        try {
            data.readFully(into);
        } catch (EOFException e) {
            throw new IOException("The RCON server closed the connection", e);
        }
    }
}
