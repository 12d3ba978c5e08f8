/*
 * Runs a small RCON responder on a loopback socket and drives the remote console screen against
 * it: empty fields, a wrong password, a correct login that lists players, and then two commands.
 * The responder thread reads length-prefixed little-endian packets, answers logins, "list" and all
 * other commands, and stops when the @After method closes its socket. The test reaches the screen
 * from Home and fills the console's fields through the local type() helper.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.testing.AppHost;
import io.utk.testing.Screen;
import io.utk.tools.ToolTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The remote console against a Minecraft server's RCON port on loopback. */
public class RConFragmentTest extends ToolTest {

    /**
     * Closed after each test; closing it also ends the responder's loop.
     */
    private ServerSocket rconServer;

    /** A Minecraft server's RCON: password "hunter2", players Alice and Bob, a few commands. */
    private int startRconServer() throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back; only loopback
        // connections are accepted, with a backlog of 5.
        rconServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Each pass serves one client until it disconnects; once the socket is closed,
            // accept() throws, the catch swallows it and this condition ends the thread.
            while (!rconServer.isClosed()) {
                try (Socket client = rconServer.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    while (true) {
                        byte[] head = new byte[4];
                        // At end of stream readFully throws, which leaves the inner loop and
                        // closes the client socket.
                        in.readFully(head);
                        // The first four bytes give the size of the rest of the packet.
                        byte[] packet = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                        in.readFully(packet);
                        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                        int id = buffer.getInt(), type = buffer.getInt();
                        // The body lies after id and type and before the two zero bytes: a 14-byte
                        // "list" packet gives 14 − 10 = 4 bytes read from offset 8.
                        String body = new String(packet, 8, packet.length - 10, StandardCharsets.UTF_8);
                        // Type 3 is a login: the reply echoes the request id on success and
                        // returns -1 for a wrong password.
                        if (type == 3) {
                            reply(out, body.equals("hunter2") ? id : -1, 2, "");
                        } else if (body.equals("list")) {
                            reply(out, id, 0, "There are 2 of a max of 20 players online: Alice, Bob");
                        } else {
                            reply(out, id, 0, body.equals("time set day") ? "Set the time to 1000" : "Unknown command");
                        }
                    }
                } catch (IOException e) {
                    // the client went away
                }
            }
        });
        // As a daemon, a thread still blocked in accept() never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return rconServer.getLocalPort();
    }

    private static void reply(OutputStream out, int id, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        // The length field counts id, type, body and two zero bytes (10 plus the body), and the
        // buffer adds the 4-byte field itself: "Unknown command" (15 bytes) gives length 25 in a
        // 29-byte buffer.
        out.write(ByteBuffer.allocate(14 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0).array());
        out.flush();
    }

    @After
    public void stopRconServer() throws IOException {
        if (rconServer != null) rconServer.close();
    }

    private void type(int field, String text) {
        ((FloatLabeledEditText) utk.findViewById(field)).getEditText().setText(text);
    }

    @Test
    public void commandsGoToTheServerAndItsRepliesAreListed() throws Exception {
        int port = startRconServer();
        home();
        tap(io.utk.R.id.layout_home_btn_rcon);
        assertTrue(top() instanceof RConFragment);

        tap(io.utk.R.id.layout_rcon_connect);
        // Connecting with every field empty is refused on the device, before any socket is opened.
        assertEquals("Some fields are empty", ShadowToast.getTextOfLatestToast());

        type(io.utk.R.id.layout_rcon_ip, "127.0.0.1");
        type(io.utk.R.id.layout_rcon_port, Integer.toString(port));
        type(io.utk.R.id.layout_rcon_password, "guess");
        tap(io.utk.R.id.layout_rcon_connect);
        AppHost.await("the login refused", () -> Screen.dialog() != null && Screen.dialog().isShowing()
                && message().contains("Wrong password"));
        Screen.dialog().dismiss();
        // After the refused login the connect button is still shown, so the form stays usable for
        // a retry.
        assertTrue(utk.findViewById(io.utk.R.id.layout_rcon_connect).isShown());

        type(io.utk.R.id.layout_rcon_password, "hunter2");
        tap(io.utk.R.id.layout_rcon_connect);
        ListView players = utk.findViewById(io.utk.R.id.layout_rcon_players_list);
        AppHost.await("the players", () -> players.getAdapter() != null && players.getAdapter().getCount() == 2);
        // Player names from the "list" reply fill the list in the order they were sent.
        assertEquals("Alice", players.getAdapter().getItem(0));

        // Each command's reply comes from its own thread: the second is sent once the first is answered
        type(io.utk.R.id.layout_rcon_command, "time set day");
        tap(io.utk.R.id.layout_rcon_send);
        ListView commands = utk.findViewById(io.utk.R.id.layout_rcon_commands_list);
        // Each command adds two rows, the command and then its reply.
        AppHost.await("the first reply", () -> commands.getAdapter() != null && commands.getAdapter().getCount() == 2);
        type(io.utk.R.id.layout_rcon_command, "fly");
        tap(io.utk.R.id.layout_rcon_send);
        AppHost.await("the replies", () -> commands.getAdapter().getCount() == 4);
        assertTrue(commands.isShown());
        assertEquals("time set day", commands.getAdapter().getItem(0));
        assertEquals("Set the time to 1000", commands.getAdapter().getItem(1));
        // Row 2 holds "fly" and row 3 its reply.
        assertEquals("Unknown command", commands.getAdapter().getItem(3));
    }
}
