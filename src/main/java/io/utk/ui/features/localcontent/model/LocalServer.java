/*
 * Keeps a list of servers in a text file under external storage, one position:name:ip:port line
 * per server. Each added server's Server object is saved beside the list in a serialized
 * {ip}_{port}.properties file. addServer rejects a duplicate ip and port, appends the next
 * position and writes the object. getAllServers parses the lines into LocalServers without a
 * Server, and fromFile reads an object file back, taking its position and name from the matching
 * line. Every constructor call makes sure the list file and its folders exist.
 */
package io.utk.ui.features.localcontent.model;

import android.os.Environment;

import hugo.weaving.DebugLog;

import io.utk.content.model.Content;
import io.utk.content.model.Server;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalServer extends LocalContent {

    public static class ServerAlreadyExistsException extends Exception {}

    public static final File SERVERS_FILE = new File(Environment.getExternalStorageDirectory(),
            "/games/com.mojang/minecraftpe/external_servers.txt");

    private long position;
    /**
     * Shadows the base name: getName returns this field, not the name LocalContent derives from
     * the servers file.
     */
    private String name;
    private String ip;
    private int port;
    /**
     * Null for entries parsed from list lines, in which case open does nothing.
     */
    private Server server;

    public LocalServer(Server server, long pos, String name, String ip, int port) {
        // Content type 4. Every server points at the same shared list file.
        super(4, SERVERS_FILE);
        this.server = server;
        this.position = pos;
        this.name = name;
        this.ip = ip;
        this.port = port;

        try {
            // Make sure the servers file and its directories exist.
            if (!SERVERS_FILE.getParentFile().exists()) {
                SERVERS_FILE.getParentFile().mkdirs();
            }

            if (!SERVERS_FILE.exists()) {
                SERVERS_FILE.createNewFile();
            }
        } catch (IOException e) {
            LogUtils.log(LocalServer.class, "Failed to create Server file.", e);
        }
    }

    /**
     * The names resolveClass accepts. Any other class in a .properties stream fails with
     * InvalidClassException, which fromFile logs and turns into null.
     */
    private static final List<String> SERVER_CLASSES = Arrays.asList(Server.class.getName(),
            Content.class.getName(), Server.Status.class.getName(), Server.Player.class.getName(),
            Server.Plugin.class.getName(), ArrayList.class.getName(), Integer.class.getName(),
            Number.class.getName());

    /**
     * Reads a server saved by {@link #addServer}: the Server object serialized in
     * {ip}_{port}.properties, with its position and name from its line in {@link #SERVERS_FILE}.
     * @param file - the file to read.
     * @return the server, or null for any other file and for a server no longer in the list.
     */
    public static LocalServer fromFile(File file) {
        // Missing paths, directories and names not ending in .properties are turned away before
        // anything is opened.
        if (!file.exists() || !file.isFile() || !file.getName().endsWith(".properties")) {
            return null;
        }
        // Captured before reading, only for the failure log message.
        long fileLen = file.length();
        // Only the classes a saved Server is made of are read, so the file can make no other object.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!SERVER_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not part of a saved server");
                }
                return super.resolveClass(desc);
            }
        }) {
            Server server = (Server) in.readObject();
            // Matches on ip and port, the same key isServerAdded uses. Position and name come from
            // the list line, so a server no longer listed yields null.
            for (LocalServer entry : getAllServers()) {
                if (entry.getIp().equals(server.getIp()) && entry.getPort() == server.getPort()) {
                    return new LocalServer(server, entry.getPosition(), entry.getName(), entry.getIp(), entry.getPort());
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LogUtils.log(LocalServer.class, "Failed to read server from " + file.getAbsolutePath() + " (" + fileLen + " bytes)", e);
        }
        return null;
    }


    /**
     * Read {@link #SERVERS_FILE} and store each line in an ArrayList of LocalServers.
     * @return ArrayList of LocalServers.
     */
    @DebugLog
    public static ArrayList<LocalServer> getAllServers() {
        ArrayList<LocalServer> servers = new ArrayList<>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(SERVERS_FILE));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // A malformed line throws IOException from getServerMCPEObject and ends the
                    // loop. The catch below logs it, and the servers parsed before that line are
                    // still returned.
                    servers.add(getServerMCPEObject(line));
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.log(LocalServer.class, e.getLocalizedMessage(), e);
        }
        return servers;
    }

    @DebugLog
    public static void addServer(LocalServer server) throws ServerAlreadyExistsException, IOException {
        // A duplicate is any listed line with the same ip and port, whatever its name.
        if (isServerAdded(server)) {
            throw new ServerAlreadyExistsException();
        }

        // Opened in append mode, so the new line goes after the lines getAllServers reads just
        // below.
        FileWriter out = new FileWriter(SERVERS_FILE, true);
        try {
            ArrayList<LocalServer> currentEntries = getAllServers();
            long newPos = 1;
            if (!currentEntries.isEmpty()) {
                LocalServer lastEntry = currentEntries.get(currentEntries.size() - 1);
                newPos = lastEntry.getPosition() + 1;
            }
            // Colons are stripped from the name because ':' separates the four fields. A name like
            // a:b would otherwise split into five parts and be rejected when read back.
            String serverString = parseServerString(newPos, server.getName().replace(":", ""),
                    server.getIp(), server.getPort());
            out.write(serverString + "\n");
        } finally {
            out.close();
        }

        // The object file sits next to the list under the {ip}_{port}.properties name fromFile
        // expects. Any earlier file of that name is deleted before writing.
        File serverObjectFile = new File(SERVERS_FILE.getParent(), server.getIp() + "_" + server.getPort() + ".properties");
        serverObjectFile.delete();
        FileOutputStream out2 = new FileOutputStream(serverObjectFile);
        ObjectOutputStream oos = new ObjectOutputStream(out2);
        oos.writeObject(server.getServer());
        oos.close();
    }

    @DebugLog
    private static boolean isServerAdded(LocalServer server) {
        // Any read failure, including a malformed line, is logged and reported as not added.
        try {
            BufferedReader in = new BufferedReader(new FileReader(SERVERS_FILE));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    LocalServer existingServer = getServerMCPEObject(line);
                    if (existingServer.getIp().equals(server.getIp())
                            && existingServer.getPort() == server.getPort()) {
                        return true;
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.log(LocalServer.class, "Failed to read " + SERVERS_FILE.getAbsolutePath(), e);
        }
        return false;
    }

    @DebugLog
    private static String parseServerString(long position, String serverName, String ip, int port) {
        return String.valueOf(position) + ":" + serverName + ":" + ip + ":" + String.valueOf(port);
    }

    private static LocalServer getServerMCPEObject(String serverString) throws IOException {
        LogUtils.log(LocalServer.class, "Parsing server string (" + serverString + ")");
        // Splits on every colon. String.split drops trailing empty fields, so a line must yield
        // exactly four parts, and a name or ip holding a colon makes the line invalid.
        String[] serverProps = serverString.split("(:)");
        if (serverProps.length < 4 || serverProps.length > 4) {
            throw new IOException("Invalid Server String (" + serverString + ")");
        }
        // Entries built from a line carry no Server object.
        return new LocalServer(null, NumberUtils.parseInt(serverProps[0]), serverProps[1], serverProps[2], NumberUtils.parseInt(serverProps[3]));
    }

    public long getPosition() {
        return position;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public Server getServer() {
        return server;
    }

    public void open(UTKActivity utkActivity) {
        // Only servers holding a Server object open a view, tagged with the server's id; entries
        // from getAllServers open nothing.
        if (server != null) {
            utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(server),
                    Long.toString(server.getId()),
                    true);
        }
    }

    @Override
    public String toString() {
        return "LocalServer{" +
                "position=" + position +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", server=" + server +
                "} " + super.toString();
    }
}
