/*
 * Stand-in (not part of the app) for one device on the home network, run on loopback: a TLS
 * server answering the newline-delimited JSON requests that command.DeviceCommands builds, with
 * state it keeps (a set is read back by the next get), a UDP answer to the app's discovery, and
 * the remote path through the relay stand-in with the device's side of the end-to-end channel.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.SSLServerSocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStandIn implements Closeable {
    /** The port the app's discovery datagrams go to (DeviceConnectionManager.DISCOVERY_PORT). */
    public static final int DISCOVERY_PORT = 30303;
    private static final int MAX_LOGIN_FAILURES = 3;

    private final String serial;
    private final int type;
    private final int variant;
    private final SelfSignedCertificate identity;
    private final SSLServerSocket server;
    private final JSONObject state = new JSONObject();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> remoteClients = Collections.synchronizedSet(new HashSet<>());
    private final List<Consumer<String>> pushTargets = Collections.synchronizedList(new ArrayList<>());
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private int loginFailures = 0;
    private volatile boolean closed = false;

    public DeviceStandIn(String serial, int type, int variant) throws IOException, GeneralSecurityException {
        this.serial = serial;
        this.type = type;
        this.variant = variant;
        identity = new SelfSignedCertificate(serial);
        server = (SSLServerSocket) identity.serverContext().getServerSocketFactory()
                .createServerSocket(0, 16, InetAddress.getLoopbackAddress());
        open.add(server);
        try {
            state.put("devicename", serial).put("devicelocation", "").put("devicefloor", "")
                    .put("softwareversion", "1.5.0").put("hardwareversion", "1.0")
                    .put("deviceactive", false).put("remote_active", false).put("pushstate", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        passwords.put("admin", "admin");
        Thread acceptor = new Thread(this::acceptLoop, "standin-" + serial);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getSerial() {
        return serial;
    }

    public X509Certificate getCertificate() {
        return identity.certificate;
    }

    public void setPassword(String user, String password) {
        synchronized (passwords) {
            passwords.put(user, password);
        }
    }

    /** A copy of the kept state. */
    public JSONObject getState() {
        synchronized (state) {
            try {
                return new JSONObject(state.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Answers one request line as a connection without login would, e.g. to register a client certificate directly. */
    public String answer(String line) {
        return handle(line, new boolean[1], null);
    }

    /** Changes state as the device itself would, and pushes the change to every client. */
    public void changeState(JSONObject change) {
        merge(change);
        push(change.toString());
    }

    /** Answers the app's discovery datagrams on {@link #DISCOVERY_PORT}. */
    public void answerDiscovery() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(DISCOVERY_PORT));
        open.add(socket);
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!closed) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    JSONObject answer = new JSONObject().put("serial", serial).put("type", type)
                            .put("variant", variant).put("port", getPort());
                    synchronized (state) {
                        answer.put("devicename", state.optString("devicename"))
                                .put("softwareversion", state.optString("softwareversion"));
                    }
                    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                } catch (IOException | JSONException e) {
                    if (closed) return;
                }
            }
        }, "standin-discovery-" + serial);
        responder.setDaemon(true);
        responder.start();
    }

    /** Registers with the relay stand-in so that remote clients reach this device through it. */
    public void connectRelay(String host, int devicePort) throws IOException {
        Socket socket = new Socket(host, devicePort);
        open.add(socket);
        OutputStream out = socket.getOutputStream();
        Consumer<String> send = line -> {
            synchronized (out) {
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException ignore) {
                }
            }
        };
        send.accept("DEVICE " + serial);
        Thread reader = new Thread(() -> {
            E2EPeer peer = null;
            Consumer<String> pushTarget = null;
            boolean[] loggedIn = new boolean[1];
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.equals("CLIENT")) {
                        if (pushTarget != null) pushTargets.remove(pushTarget);
                        peer = new E2EPeer(remoteClients);
                        pushTarget = null;
                        loggedIn[0] = false;
                    } else if (peer != null && !peer.isReady()) {
                        String answer = peer.handshake(line);
                        if (answer != null) send.accept(answer);
                        if (peer.isReady()) {
                            final E2EPeer ready = peer;
                            pushTarget = text -> {
                                try {
                                    send.accept(ready.encrypt(text));
                                } catch (GeneralSecurityException ignore) {
                                }
                            };
                            pushTargets.add(pushTarget);
                        }
                    } else if (peer != null) {
                        send.accept(peer.encrypt(handle(peer.decrypt(line), loggedIn, pushTarget)));
                    }
                }
            } catch (IOException | GeneralSecurityException e) {
                // relay gone
            }
            if (pushTarget != null) pushTargets.remove(pushTarget);
        }, "standin-relay-" + serial);
        reader.setDaemon(true);
        reader.start();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = server.accept();
                open.add(client);
                Thread thread = new Thread(() -> serve(client), "standin-client-" + serial);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void serve(Socket client) {
        Consumer<String> pushTarget = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = client.getOutputStream();
            pushTarget = line -> {
                synchronized (out) {
                    try {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException ignore) {
                    }
                }
            };
            pushTargets.add(pushTarget);
            boolean[] loggedIn = new boolean[1];
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                pushTarget.accept(handle(line, loggedIn, pushTarget));
            }
        } catch (IOException e) {
            // client gone
        } finally {
            if (pushTarget != null) pushTargets.remove(pushTarget);
        }
    }

    /**
     * Answers one request: the reply carries the request's id and a "result", plus the state
     * keys a get reads or a set changed.
     */
    String handle(String line, boolean[] loggedIn, Consumer<String> self) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(line);
            String command = request.optString("command");
            JSONObject params = request.optJSONObject("params");
            if (request.has("id")) reply.put("id", request.getInt("id"));
            String result = "ok";
            switch (command) {
                case "login": {
                    String expected;
                    synchronized (passwords) {
                        expected = passwords.get(request.optString("user"));
                    }
                    if (loginFailures >= MAX_LOGIN_FAILURES) {
                        result = "bruteforce";
                    } else if (expected != null && expected.equals(request.optString("password"))) {
                        loginFailures = 0;
                        loggedIn[0] = true;
                        reply.put("admin", "admin".equals(request.optString("user")));
                    } else {
                        loginFailures++;
                        result = loginFailures >= MAX_LOGIN_FAILURES ? "bruteforce" : "error";
                    }
                    break;
                }
                case "keepAlive":
                    break;
                case "getDeviceState":
                    synchronized (state) {
                        reply.put("deviceactive", state.get("deviceactive"));
                    }
                    break;
                case "setRemoteActive": {
                    boolean enabled = params != null && params.optBoolean("enabled");
                    String cert = params == null ? "" : params.optString("cert");
                    String digest = cert.startsWith("-----BEGIN") ? digestOfPem(cert) : cert;
                    if (enabled) remoteClients.add(digest); else remoteClients.remove(digest);
                    merge(new JSONObject().put("remote_active", !remoteClients.isEmpty()));
                    reply.put("remote_active", enabled);
                    break;
                }
                case "pushState": {
                    JSONObject change = new JSONObject().put("pushstate", params != null && params.optBoolean("enabled"));
                    merge(change);
                    copy(change, reply);
                    break;
                }
                case "getRemoteActive": {
                    String cert = params == null ? "" : params.optString("cert");
                    reply.put("remote_active", remoteClients.contains(cert));
                    break;
                }
                default:
                    if (command.startsWith("set") && params != null) {
                        JSONObject change = flatten(params);
                        merge(change);
                        copy(change, reply);
                        JSONObject pushed = new JSONObject(change.toString());
                        pushOthers(pushed.toString(), self);
                    } else if (command.startsWith("get")) {
                        synchronized (state) {
                            copy(state, reply);
                        }
                    } else {
                        result = "error";
                    }
            }
            reply.put("result", result);
        } catch (JSONException | GeneralSecurityException e) {
            try {
                reply.put("result", "error");
            } catch (JSONException ignore) {
            }
        }
        return reply.toString();
    }

    /** "devicestate": {"deviceactive": x} is kept as the top-level key the device reports. */
    private static JSONObject flatten(JSONObject params) throws JSONException {
        JSONObject change = new JSONObject(params.toString());
        JSONObject deviceState = change.optJSONObject("devicestate");
        if (deviceState != null) {
            change.remove("devicestate");
            copy(deviceState, change);
        }
        return change;
    }

    private void merge(JSONObject change) {
        synchronized (state) {
            try {
                copy(change, state);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private void push(String line) {
        for (Consumer<String> target : new ArrayList<>(pushTargets)) {
            target.accept(line);
        }
    }

    /** State changed by one client reaches the others as a push (a line without id). */
    private void pushOthers(String line, Consumer<String> self) {
        for (Consumer<String> target : new ArrayList<>(pushTargets)) {
            if (target != self) target.accept(line);
        }
    }

    private static String digestOfPem(String pem) throws GeneralSecurityException {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        return E2EPeer.digest(certificate.getEncoded());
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
