/*
 * Stand-in (not part of the app) for the relay (relay.homehub.example), run on loopback: remote
 * clients (the app, over a TLS WebSocket at /client/<serial>) are joined to the device stand-in
 * registered under that serial (plain lines on a second port: "DEVICE <serial>", then "CLIENT"
 * when a client arrives). It forwards the end-to-end traffic without reading it. The app reaches
 * it through settings: the host names resolved to this machine (build/hosts, for the JVM
 * setting -Djdk.net.hosts.file), the system property "relay.port" set to getClientPort(), and this
 * certificate trusted (writeTrustStore, for -Djavax.net.ssl.trustStore).
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RelayStandIn implements Closeable {
    public static final String HOST = "relay.homehub.example";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final SelfSignedCertificate identity;
    private final ServerSocket clientServer;
    private final ServerSocket deviceServer;
    private final Map<String, DeviceLink> devices = new ConcurrentHashMap<>();
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean closed = false;

    public RelayStandIn() throws IOException, GeneralSecurityException {
        identity = new SelfSignedCertificate(HOST);
        clientServer = identity.serverContext().getServerSocketFactory()
                .createServerSocket(0, 16, InetAddress.getLoopbackAddress());
        deviceServer = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        open.add(clientServer);
        open.add(deviceServer);
        daemon(() -> acceptLoop(clientServer, this::serveClient), "relay-clients");
        daemon(() -> acceptLoop(deviceServer, this::serveDevice), "relay-devices");
    }

    public int getClientPort() {
        return clientServer.getLocalPort();
    }

    public int getDevicePort() {
        return deviceServer.getLocalPort();
    }

    public void writeTrustStore(File file, char[] password) throws IOException, GeneralSecurityException {
        identity.writeTrustStore(file, password);
    }

    private interface Handler {
        void serve(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket server, Handler handler) {
        while (!closed) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                daemon(() -> {
                    try {
                        handler.serve(socket);
                    } catch (IOException e) {
                        // peer gone
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                        }
                    }
                }, "relay-link");
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    /** A registered device; at most one client is joined to it at a time. */
    private static final class DeviceLink {
        final OutputStream out;
        volatile OutputStream client;

        DeviceLink(OutputStream out) {
            this.out = out;
        }

        synchronized void toDevice(String line) throws IOException {
            out.write((line.trim() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void serveDevice(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String hello = in.readLine();
        if (hello == null || !hello.startsWith("DEVICE ")) return;
        String serial = hello.substring(7).trim();
        DeviceLink link = new DeviceLink(socket.getOutputStream());
        devices.put(serial, link);
        try {
            String line;
            while ((line = in.readLine()) != null) {
                OutputStream client = link.client;
                if (client != null) {
                    synchronized (client) {
                        writeTextFrame(client, line + "\n");
                    }
                }
            }
        } finally {
            devices.remove(serial, link);
        }
    }

    private void serveClient(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String requestLine = readHttpLine(in);
        String key = null;
        String headerLine;
        while ((headerLine = readHttpLine(in)) != null && !headerLine.isEmpty()) {
            int colon = headerLine.indexOf(':');
            if (colon > 0 && headerLine.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                key = headerLine.substring(colon + 1).trim();
            }
        }
        String path = requestLine == null ? "" : requestLine.split(" ")[1];
        String serial = path.startsWith("/client/") ? path.substring(8).split("\\?")[0] : "";
        DeviceLink link = devices.get(serial);
        if (key == null || link == null) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        link.client = out;
        link.toDevice("CLIENT");
        DataInputStream frames = new DataInputStream(in);
        try {
            while (true) {
                int first = frames.readUnsignedByte();
                int second = frames.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) length = frames.readUnsignedShort();
                else if (length == 127) length = frames.readLong();
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) frames.readFully(mask);
                byte[] payload = new byte[(int) length];
                frames.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = first & 0x0f;
                if (opcode == 8) {
                    synchronized (out) {
                        out.write(new byte[]{(byte) 0x88, 0});
                        out.flush();
                    }
                    return;
                } else if (opcode == 9) {
                    synchronized (out) {
                        writeFrame(out, 0x8a, payload);
                    }
                } else if (opcode == 1) {
                    link.toDevice(new String(payload, StandardCharsets.UTF_8));
                }
            }
        } finally {
            if (link.client == out) link.client = null;
        }
    }

    private static String readHttpLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return line.toString().replace("\r", "");
            line.append((char) c);
        }
        return line.length() > 0 ? line.toString() : null;
    }

    private static String accept(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeTextFrame(OutputStream out, String text) throws IOException {
        writeFrame(out, 0x81, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFrame(OutputStream out, int head, byte[] payload) throws IOException {
        out.write(head);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length & 0xff);
        } else {
            out.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) payload.length >> shift) & 0xff);
        }
        out.write(payload);
        out.flush();
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable c : new ArrayList<>(open)) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}
