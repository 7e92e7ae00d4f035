/*
 * Stand-in (not part of the app) for one device on the home network, run on loopback: a TLS
 * server answering the newline-delimited JSON requests that command.DeviceCommands builds, with
 * state it keeps (a set is read back by the next get), a UDP answer to the app's discovery, and
 * the remote path through the relay stand-in with the device's side of the end-to-end channel.
 *
 * It keeps what the device reports (names, switch state, set-up state, Wi-Fi, push flags, timers,
 * external and EnOcean devices) in the shapes the app parses, and a system's bus devices, users,
 * access properties and multi-users. Until a connection logs in it answers only the login, the
 * keep-alive, the state and detail reads, the activation, the row's button and access codes; the
 * rest gets "error". Calibration steps come from the window itself (changeState with
 * "calibration_nextstep");
 * enrolment steps of a fingerprint or RFID tag come from the reader, which takes the finger or tag
 * at once. A bus device takes the settings frame it is sent ("devicespecific") into the status
 * frame its details report, and logs its events (taught in, settings changed): a reader's event log
 * answers them in records, the other kinds' in dated lines of text; a reader answers its versions
 * in a record too. A firmware update is offered
 * when told to (offerUpdate); the upgrade downloads, installs and restarts the device with the new
 * version. Its MAC address comes from its serial.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStandIn implements Closeable {
    /** The port the app's discovery datagrams go to (DeviceConnectionManager.DISCOVERY_PORT). */
    public static final int DISCOVERY_PORT = 30303;
    private static final int MAX_LOGIN_FAILURES = 3;
    /** Days of a new air filter. */
    private static final int FILTER_TERM = 365;
    /** Kinds with five timer slots (drives, chains, systems). */
    private static final Set<Integer> TIMER_KINDS = new HashSet<>(Arrays.asList(5, 7, 8, 11, 12, 13, 14));
    private static final Set<Integer> SYSTEM_KINDS = new HashSet<>(Arrays.asList(7, 12, 13, 14));
    /** Answered before a connection logs in. */
    private static final Set<String> OPEN_COMMANDS = new HashSet<>(Arrays.asList(
            "login", "logout", "keepAlive", "getDeviceState", "getDeviceParams", "getDeviceDetails", "triggerButtonAction", "addAcsCode"));
    /** Events of a bus device's log (codes app.device2.DeviceLog reads), and its clock's start, 2000-01-01. */
    private static final int TAUGHT_IN = 0x410005, SETTINGS_CHANGED = 0x410006;
    private static final long SECONDS_TO_2000 = 946684800L;
    /** One socket on the discovery port answers for every stand-in of this process. */
    private static final List<DeviceStandIn> DISCOVERABLE = new CopyOnWriteArrayList<>();
    private static DatagramSocket discoverySocket;

    private final String serial;
    private final int type;
    private final int variant;
    private final ServerSocket server;
    private volatile SelfSignedCertificate identity;
    private volatile SSLContext tls;
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
    private final List<Closeable> clients = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> remoteClients = Collections.synchronizedSet(new HashSet<>());
    private final List<Consumer<String>> pushTargets = new CopyOnWriteArrayList<>();
    // What the device reports, and what it keeps for itself; guarded by this.
    private JSONObject state;
    private final Map<String, String> passwords = new HashMap<>();
    private final JSONObject[] timers = new JSONObject[5];
    private final Map<Integer, JSONObject> busDevices = new TreeMap<>();
    private final Map<Integer, ByteArrayOutputStream> busLogs = new HashMap<>();
    private final Map<Integer, JSONObject> users = new TreeMap<>();
    private final Map<Integer, JSONObject> multiUsers = new TreeMap<>();
    private final JSONObject codes = new JSONObject();
    /** What the request being answered changed, for the other clients. */
    private JSONObject changed = new JSONObject();
    private int nextId = 1;
    private int loginFailures = 0;
    /** The firmware version an update would bring, while one is offered. */
    private String offeredVersion;
    private volatile boolean closed = false;

    public DeviceStandIn(String serial, int type, int variant) throws IOException, GeneralSecurityException {
        this.serial = serial;
        this.type = type;
        this.variant = variant;
        renewIdentity();
        server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        open.add(server);
        factoryReset();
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

    public synchronized void setPassword(String user, String password) {
        passwords.put(user, password);
    }

    public synchronized String getPassword(String user) {
        return passwords.get(user);
    }

    /** A copy of the reported state. */
    public synchronized JSONObject getState() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request line as a logged-in connection would, e.g. to register a client certificate directly. */
    public String answer(String line) {
        return handle(line, new String[]{"admin"}, null);
    }

    /** Changes state as the device itself would, and pushes the change to every client. */
    public synchronized void changeState(JSONObject change) {
        merge(change);
        push(change.toString());
    }

    /** Offers a firmware update to the given version, as the device does once it has found one. */
    public synchronized void offerUpdate(String version) throws JSONException {
        offeredVersion = version;
        changeState(new JSONObject().put("firmware_update", 1));
    }

    /** Answers the app's discovery datagrams on {@link #DISCOVERY_PORT}, beside the other stand-ins that do. */
    public void answerDiscovery() throws IOException {
        synchronized (DISCOVERABLE) {
            DISCOVERABLE.add(this);
            if (discoverySocket != null) return;
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(DISCOVERY_PORT));
            discoverySocket = socket;
            Thread responder = new Thread(() -> respond(socket), "standin-discovery");
            responder.setDaemon(true);
            responder.start();
        }
    }

    private static void respond(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                for (DeviceStandIn device : DISCOVERABLE) {
                    byte[] bytes = device.discoveryAnswer().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                }
            } catch (IOException | JSONException e) {
                // closed, or one answer lost
            }
        }
    }

    private synchronized String discoveryAnswer() throws JSONException {
        return new JSONObject().put("serial", serial).put("type", type).put("variant", variant)
                .put("port", getPort()).put("devicename", state.optString("devicename"))
                .put("softwareversion", state.optString("softwareversion")).toString();
    }

    /** Registers with the relay stand-in so that remote clients reach this device through it. */
    public void connectRelay(String host, int devicePort) throws IOException {
        Socket socket = new Socket(host, devicePort);
        open.add(socket);
        Consumer<String> send = writer(socket.getOutputStream());
        send.accept("DEVICE " + serial);
        Thread reader = new Thread(() -> {
            E2EPeer peer = null;
            Consumer<String> pushTarget = null;
            String[] session = new String[1];
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.equals("CLIENT")) {
                        if (pushTarget != null) pushTargets.remove(pushTarget);
                        peer = new E2EPeer(remoteClients);
                        pushTarget = null;
                        session[0] = null;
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
                        send.accept(peer.encrypt(handle(peer.decrypt(line), session, pushTarget)));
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

    private static Consumer<String> writer(OutputStream out) {
        return line -> {
            synchronized (out) {
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException ignore) {
                }
            }
        };
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket plain = server.accept();
                // Each connection gets the certificate the device has now (renewCert changes it).
                SSLSocket client = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                client.setUseClientMode(false);
                clients.add(client);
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
            pushTarget = writer(client.getOutputStream());
            pushTargets.add(pushTarget);
            String[] session = new String[1];
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                pushTarget.accept(handle(line, session, pushTarget));
            }
        } catch (IOException e) {
            // client gone
        } finally {
            if (pushTarget != null) pushTargets.remove(pushTarget);
            clients.remove(client);
        }
    }

    /**
     * Answers one request: the reply carries the request's id and a "result", plus the state
     * keys a get reads or a set changed. session[0] is the user the connection logged in as.
     */
    String handle(String line, String[] session, Consumer<String> self) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(line);
            String command = request.optString("command");
            JSONObject params = request.optJSONObject("params");
            if (params == null) params = new JSONObject();
            if (request.has("id")) reply.put("id", request.getInt("id"));
            String result;
            synchronized (this) {
                changed = new JSONObject();
                boolean activation = command.equals("setDeviceParams") && params.length() == 1 && params.has("devicestate");
                result = session[0] == null && !OPEN_COMMANDS.contains(command) && !activation
                        ? "error" : answer(command, request, params, session, reply);
                if ("ok".equals(result) && changed.length() > 0) pushOthers(changed.toString(), self);
            }
            reply.put("result", result);
        } catch (JSONException | GeneralSecurityException | IOException | RuntimeException e) {
            try {
                reply.put("result", "error");
            } catch (JSONException ignore) {
            }
        }
        return reply.toString();
    }

    private String answer(String command, JSONObject request, JSONObject params, String[] session, JSONObject reply)
            throws JSONException, GeneralSecurityException, IOException {
        switch (command) {
            case "login": {
                String user = request.optString("user");
                if (loginFailures >= MAX_LOGIN_FAILURES) return "bruteforce";
                if (request.optString("password").equals(passwords.get(user))) {
                    loginFailures = 0;
                    session[0] = user;
                    reply.put("admin", "admin".equals(user));
                    return "ok";
                }
                loginFailures++;
                return loginFailures >= MAX_LOGIN_FAILURES ? "bruteforce" : "error";
            }
            case "logout":
                session[0] = null;
                return "ok";
            case "keepAlive":
                return "ok";
            case "setPushToken":
                set(params, reply);
                return "ok";
            case "getDeviceState":
            case "getDeviceParams":
            case "getDeviceDetails":
            case "getDevice":
            case "getDevices":
            case "getPushSettings":
                copy(state, reply);
                if (TIMER_KINDS.contains(type)) reportTimers(reply);
                return "ok";
            case "setDeviceParams":
                setParams(params, reply);
                return "ok";
            case "setAdminDeviceParams":
                return admin(params, reply);
            case "setPushSettings":
                set(params, reply);
                return "ok";
            case "pushState":
                set(new JSONObject().put("pushstate", params.optBoolean("enabled")), reply);
                return "ok";
            case "setRemoteAccess":
                set(new JSONObject().put("remote_active", params.optBoolean("enabled")), reply);
                return "ok";
            case "setRemoteActive": {
                boolean enabled = params.optBoolean("enabled");
                String cert = params.optString("cert");
                String digest = cert.startsWith("-----BEGIN") ? digestOfPem(cert) : cert;
                if (enabled) remoteClients.add(digest); else remoteClients.remove(digest);
                merge(new JSONObject().put("remote_active", !remoteClients.isEmpty()));
                reply.put("remote_active", enabled);
                return "ok";
            }
            case "getRemoteActive":
                reply.put("remote_active", remoteClients.contains(params.optString("cert")));
                return "ok";
            case "setWlanSettings": {
                JSONObject change = new JSONObject().put("mode", params.getString("mode")).put("configured", true);
                for (String key : new String[]{"station", "ap"}) {
                    if (params.has(key)) change.put(key, params.get(key));
                }
                set(change, reply);
                return "ok";
            }
            case "setPassword": {
                String user = params.getString("username");
                if (!params.optString("old_password").equals(passwords.get(user))) return "error";
                passwords.put(user, params.getString("new_password"));
                return "ok";
            }
            case "resetDevice":
                factoryReset();
                return "ok";
            case "rebootDevice":
                restart();
                return "ok";
            case "renewCert":
                renewIdentity();
                return "ok";
            case "resetFilterRemainingTerm": {
                JSONArray warnings = without(state.optJSONArray("warnings"), "REPLACE_AIRFILTER");
                set(new JSONObject().put("airfilterremainingterm", FILTER_TERM).put("warnings", warnings), reply);
                return "ok";
            }
            case "resetFallback":
                state.remove("fallback");
                return "ok";
            case "resetPushSettings": {
                JSONObject change = new JSONObject();
                for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.startsWith("PUSH_EVENT_")) change.put(key, false);
                }
                set(change, reply);
                return "ok";
            }
            case "triggerButtonAction": {
                // The button switches the device's output: its first relay, or the device itself.
                String output = state.has("relais1") ? "relais1" : "deviceactive";
                set(new JSONObject().put(output, !state.optBoolean(output)), reply);
                return "ok";
            }
            case "addAcsCode":
                codes.put(params.getString("code"), params.opt("number"));
                return "ok";
            case "addWindowSensor":
            case "addHandleSecure": {
                String list = command.equals("addWindowSensor") ? "windowsensors" : "windowhandles";
                JSONObject fields = new JSONObject(params.toString());
                if (!fields.has("serialnr")) fields.put("serialnr", String.format("%08X", serial.hashCode() + nextId++));
                JSONObject entry = entry(list, fields.getString("serialnr"));
                if (entry == null) list(list).put(entry = new JSONObject());
                copy(fields, entry);
                set(new JSONObject().put(list, list(list)), reply);
                return "ok";
            }
            case "addButtonSecure":
                list("securebuttons").put(new JSONObject().put("serialnr", String.format("%08X", serial.hashCode() + nextId++)));
                set(new JSONObject().put("securebuttons", list("securebuttons")), reply);
                return "ok";
            case "stopCalibration":
                return "ok";
            case "getAcsDeviceIds":
                reply.put("acsdevices", busList());
                return "ok";
            case "getAcsDeviceDetails":
                reply.put("acsdevicedetails", busDetails(params.getInt("deviceid")));
                return "ok";
            case "setAcsDeviceDetails": {
                int id = params.getInt("deviceid");
                Object settings = params.remove("devicespecific");
                copy(params, busDevice(id));
                if (settings != null) takeSettings(busDevice(id), Base64.getDecoder().decode(settings.toString()));
                log(id, SETTINGS_CHANGED);
                reply.put("acsdevicedetails", busDetails(id));
                return "ok";
            }
            case "getProtocolData": {
                int id = params.getInt("deviceid");
                int kind = params.getInt("protocoltype");
                // 0: the event log, in records for a reader (app.device2.DeviceLog reads them) and in lines
                // of text for the other kinds, whose screens show it as it comes; 1: the access log, empty
                // (no one has passed); 2: a reader's versions (only the readers' screen asks).
                JSONObject device = busDevice(id);
                byte[] log = busLogs.get(id).toByteArray();
                String data = kind == 0 && !device.getString("devicetype").startsWith("0301") ? lines(log)
                        : Base64.getEncoder().encodeToString(kind == 0 ? log : kind == 2 ? versionRecord(device) : new byte[0]);
                reply.put("deviceid", id).put("protocoltype", kind).put("protocoldata", data);
                return "ok";
            }
            case "systemAutoUpgrade":
                if (offeredVersion == null) return "error";
                upgrade(offeredVersion);
                offeredVersion = null;
                return "ok";
            case "getUserIds":
                reply.put("userids", new JSONArray(users.keySet()));
                return "ok";
            case "getUser":
                reply.put("userdetails", user(params.getInt("userid")));
                return "ok";
            case "createUser": {
                int id = nextId++;
                users.put(id, account(params, new JSONObject().put("userid", id).put("ap", new JSONArray())));
                return "ok";
            }
            case "setUser":
                reply.put("userdetails", account(params, user(params.getInt("userid"))));
                return "ok";
            case "deleteUser":
                passwords.remove(user(params.getInt("userid")).optString("username"));
                users.remove(params.getInt("userid"));
                return "ok";
            case "createAccessProperty": {
                JSONObject owner = user(params.getInt("userid"));
                int aptype = params.getInt("aptype");
                owner.getJSONArray("ap").put(new JSONObject().put("apid", nextId++).put("aptype", aptype));
                // Fingerprints (0-3) and RFID tags (10-12) are enrolled at the reader.
                enrol(aptype < 20 ? new String[]{"START", "ENROLL", "SYNC", "FINISH"} : new String[]{"NO_ENROLL_ACTIVE"});
                return "ok";
            }
            case "deleteAccessProperty":
                for (JSONObject owner : users.values()) {
                    owner.put("ap", withoutId(owner.getJSONArray("ap"), "apid", params.getInt("apid")));
                }
                return "ok";
            case "registerKeylessDevice": {
                // The phone becomes an access property of the user it logged in as.
                for (JSONObject owner : users.values()) {
                    if (owner.optString("username").equals(session[0])) {
                        owner.getJSONArray("ap").put(new JSONObject().put("apid", nextId++).put("aptype", params.getInt("aptype")));
                    }
                }
                reply.put("keylessid", UUID.randomUUID().toString())
                        .put("zksuuid", UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8)).toString());
                return "ok";
            }
            case "getMultiUsers":
                reply.put("multiuser", new JSONArray(multiUsers.values()));
                return "ok";
            case "setMultiUser": {
                int id = params.has("userid") ? params.getInt("userid") : nextId++;
                JSONObject entry = multiUsers.containsKey(id) ? multiUsers.get(id) : new JSONObject().put("userid", id);
                multiUsers.put(id, account(params, entry));
                return "ok";
            }
            case "deleteMultiUser":
                if (multiUsers.containsKey(params.getInt("userid"))) {
                    passwords.remove(multiUsers.remove(params.getInt("userid")).optString("username"));
                }
                return "ok";
            default:
                return "error";
        }
    }

    /** setDeviceParams: nested requests change the lists and timers they name, the rest is kept as sent. */
    private void setParams(JSONObject params, JSONObject reply) throws JSONException {
        JSONObject change = new JSONObject();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = params.get(key);
            switch (key) {
                case "devicestate":
                    copy((JSONObject) value, change);
                    break;
                case "timer":
                    timer((JSONObject) value, change);
                    break;
                case "externaldevices":
                    external((JSONObject) value, change);
                    break;
                case "windowsensor":
                case "windowhandle":
                case "securebutton": {
                    String list = key + "s";
                    JSONObject edit = (JSONObject) value;
                    if (edit.has("removedevices")) {
                        JSONArray removed = edit.getJSONArray("removedevices");
                        for (int i = 0; i < removed.length(); i++) {
                            state.put(list, withoutId(list(list), "serialnr", removed.getString(i)));
                        }
                    }
                    JSONObject reset = edit.optJSONObject("resetalarms");
                    if (reset != null && entry(list, reset.getString("serialnr")) != null) {
                        entry(list, reset.getString("serialnr")).put("alerts", new JSONArray());
                    }
                    JSONObject update = edit.optJSONObject("setdevice");
                    if (update != null && entry(list, update.getString("serialnr")) != null) {
                        copy(update, entry(list, update.getString("serialnr")));
                    }
                    change.put(list, list(list));
                    break;
                }
                case "openclose":
                    if (value instanceof JSONObject) {
                        JSONObject states = state.has("states") ? state.getJSONObject("states") : new JSONObject();
                        for (Iterator<String> parts = ((JSONObject) value).keys(); parts.hasNext(); ) {
                            String part = parts.next();
                            states.put(part, target(((JSONObject) value).getString(part)));
                        }
                        change.put("states", states);
                    } else {
                        change.put("state", target((String) value));
                    }
                    break;
                case "variant":
                    change.put("variant", value);
                    if (state.optInt("devicestatus") == 10) change.put("devicestatus", 1);
                    break;
                default:
                    change.put(key, value);
            }
        }
        set(change, reply);
    }

    /** The position a movement command ends in. */
    private static String target(String command) {
        switch (command) {
            case "CLOSE": return "CLOSED";
            case "CLOSE_WO_LOCK": return "CLOSED_WO_LOCK";
            case "OPEN_TO_TURN": return "TURN_POS_OPENED";
            case "STOP": return "STOPPED";
            default: return command;
        }
    }

    /** A timer slot is set (timer_id, else the first free one) or deleted; other timer keys are the countdown. */
    private void timer(JSONObject timer, JSONObject change) throws JSONException {
        if (timer.has("timer_delete")) {
            timers[timer.getInt("timer_delete") - 1] = null;
        } else if (timer.has("poweron_time")) {
            int slot = timer.has("timer_id") ? timer.getInt("timer_id") - 1 : Arrays.asList(timers).indexOf(null);
            if (slot < 0) throw new JSONException("no free timer");
            timers[slot] = new JSONObject(timer.toString()).put("timer_id", slot + 1);
        } else {
            JSONObject countdown = state.has("timer") ? state.getJSONObject("timer") : new JSONObject();
            copy(timer, countdown);
            change.put("timer", countdown);
            return;
        }
        reportTimers(change);
    }

    private void reportTimers(JSONObject report) throws JSONException {
        int valid = 0;
        JSONArray list = new JSONArray();
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] == null) continue;
            valid |= 128 >> i;
            list.put(timers[i]);
        }
        JSONObject timer = new JSONObject(state.optJSONObject("timer") == null ? "{}" : state.getJSONObject("timer").toString());
        report.put("timer", timer.put("timer_valid", valid)).put("list_timers", list);
    }

    /** External devices are taken from the ones in reach ("devices") by serial, with their password. */
    private void external(JSONObject edit, JSONObject change) throws JSONException {
        JSONObject external = state.has("externaldevices") ? state.getJSONObject("externaldevices")
                : new JSONObject().put("devices", new JSONArray());
        JSONArray taken = external.getJSONArray("devices");
        if (edit.has("removedevices")) {
            JSONArray removed = edit.getJSONArray("removedevices");
            for (int i = 0; i < removed.length(); i++) taken = withoutId(taken, "serialnr", removed.getString(i));
        }
        JSONObject add = edit.optJSONObject("setdevice");
        if (add != null) {
            String wanted = add.getString("serialnr");
            JSONObject found = new JSONObject().put("type", 0).put("variant", 0).put("subvariant", 0)
                    .put("id", wanted).put("name", wanted);
            JSONArray reach = state.optJSONArray("devices");
            for (int i = 0; reach != null && i < reach.length(); i++) {
                if (reach.getJSONObject(i).getString("serialnr").equals(wanted)) found = new JSONObject(reach.getJSONObject(i).toString());
            }
            taken = withoutId(taken, "serialnr", wanted);
            taken.put(found.put("serialnr", wanted).put("password", add.getString("password"))
                    .put("online", true).put("errorpassword", false));
        }
        change.put("externaldevices", external.put("devices", taken));
    }

    /** setAdminDeviceParams of a system: teach-in, clean-up and resets, the rest is kept. */
    private String admin(JSONObject params, JSONObject reply) throws JSONException {
        if (params.optBoolean("reset")) {
            factoryReset();
        } else if (params.optBoolean("vdsreset")) {
            state.remove("vdsstatus");
        } else if (params.optBoolean("adddevice")) {
            int id = busDevices.isEmpty() ? 0 : ((TreeMap<Integer, JSONObject>) busDevices).lastKey() + 1;
            addBusDevice(id, "030102", "Keypad " + id);
            reply.put("acsdevices", busList());
        } else if (params.optBoolean("cleanupdevices")) {
            busDevices.values().removeIf(d -> d.optBoolean("isdisabled") && d.optInt("deviceid") != 0);
            reply.put("acsdevices", busList());
        } else {
            set(params, reply);
        }
        return "ok";
    }

    private JSONArray busList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject d : busDevices.values()) {
            list.put(new JSONObject().put("deviceid", d.getInt("deviceid")).put("devicetype", d.getString("devicetype"))
                    .put("devicename", d.getString("devicename")).put("devicedisabled", d.optBoolean("isdisabled"))
                    .put("devicebusmaster", d.getInt("deviceid") == 0).put("devicecommaster", d.getInt("deviceid") == 0));
        }
        return list;
    }

    private JSONObject busDevice(int id) throws JSONException {
        if (!busDevices.containsKey(id)) throw new JSONException("no bus device " + id);
        return busDevices.get(id);
    }

    private JSONObject busDetails(int id) throws JSONException {
        JSONObject details = new JSONObject(busDevice(id).toString());
        int[] layout = layout(details.getString("devicetype"));
        if (layout != null) details.put("devicespecific", Base64.getEncoder().encodeToString(status(details, layout)));
        details.remove("devicetype");
        return details;
    }

    /**
     * Where a settings frame's bytes land in the status frame a bus device reports, by kind (the
     * frames of command.DeviceStateCodec): the status frame's length, then pairs of settings and
     * status offsets.
     */
    private static int[] layout(String kind) {
        if (kind.startsWith("0201")) return new int[]{15, 0, 0, 3, 3, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9};
        if (kind.equals("020200")) return new int[]{14, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11};
        if (kind.equals("020300")) return new int[]{8, 0, 0, 2, 1};
        if (kind.equals("020400")) return new int[]{15, 0, 0, 1, 1, 4, 2, 7, 10, 8, 11, 10, 13, 11, 14};
        if (kind.startsWith("0205")) return new int[]{23, 0, 0, 7, 15, 8, 16, 9, 17, 10, 18, 11, 19, 12, 20, 13, 21, 15, 22};
        if (kind.equals("020A00")) return new int[]{74, 0, 0, 8, 15, 9, 16, 10, 17, 11, 18, 12, 19, 13, 20, 15, 21, 34, 73};
        if (kind.startsWith("0301")) return new int[]{7, 1, 0, 2, 1, 3, 2, 5, 3, 6, 4, 7, 5, 8, 6};
        return null;
    }

    /** The status frame a bus device reports: the one it keeps, else the one it starts with (modes and choices from 1). */
    private static byte[] status(JSONObject device, int[] layout) {
        byte[] kept = Base64.getDecoder().decode(device.optString("devicespecific"));
        if (kept.length == layout[0]) return kept;
        byte[] start = new byte[layout[0]];
        String kind = device.optString("devicetype");
        for (int at : kind.equals("020400") ? new int[]{2, 10, 11} : kind.startsWith("0201") ? new int[]{5, 7, 8} : new int[0]) {
            start[at] = 1;
        }
        return start;
    }

    /** Takes the settings a frame sends; a byte 0xFF leaves its setting, a reader flags its colour and brightness. */
    private static void takeSettings(JSONObject device, byte[] settings) throws JSONException {
        int[] layout = layout(device.getString("devicetype"));
        if (layout == null) return;
        byte[] status = status(device, layout);
        boolean reader = device.getString("devicetype").startsWith("0301");
        for (int i = 1; i < layout.length; i += 2) {
            int from = layout[i];
            boolean sent = reader && from < 6 ? settings[from < 4 ? 0 : 4] == 1 : settings[from] != (byte) 0xFF;
            if (sent) status[layout[i + 1]] = settings[from];
        }
        device.put("devicespecific", Base64.getEncoder().encodeToString(status));
    }

    private void addBusDevice(int id, String kind, String name) throws JSONException {
        busDevices.put(id, new JSONObject().put("deviceid", id).put("devicetype", kind).put("devicename", name)
                .put("isdisabled", false).put("serialnr", String.format("%06x", (serial + id).hashCode() & 0xffffff))
                .put("hardwareversion", "1.0").put("softwareversion", "00010005.00000001"));
        busLogs.put(id, new ByteArrayOutputStream());
        log(id, TAUGHT_IN);
    }

    /** One record of a bus device's event log: seconds since 2000, feature, event and error, little-endian. */
    private void log(int id, int event) {
        long now = System.currentTimeMillis() / 1000 - SECONDS_TO_2000;
        byte[] record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) now).putInt(0).putInt(event).putInt(0).array();
        busLogs.get(id).write(record, 0, record.length);
    }

    /**
     * A reader's version record, big-endian as app.device2.DeviceLog reads it: subvariant, serial in 16
     * digits, application, parameter, bootloader and hardware versions, then the current values and the
     * Wi-Fi settings, all zero (no counts yet, no Wi-Fi).
     */
    private static byte[] versionRecord(JSONObject device) throws JSONException {
        String[] application = device.getString("softwareversion").split("\\.");
        ByteBuffer record = ByteBuffer.allocate(167);
        record.put((byte) Integer.parseInt(device.getString("devicetype").substring(4), 16));
        record.put(String.format("%016d", Long.parseLong(device.getString("serialnr"), 16)).getBytes(StandardCharsets.US_ASCII));
        record.putInt(Integer.parseInt(application[0], 16)).putInt(Integer.parseInt(application[1], 16));
        return record.array();
    }

    /** A log's records as a person reads them: a line each, its date in words and its event. */
    private static String lines(byte[] records) {
        ByteBuffer log = ByteBuffer.wrap(records).order(ByteOrder.LITTLE_ENDIAN);
        SimpleDateFormat date = new SimpleDateFormat("d MMMM yyyy, HH:mm:ss", Locale.ENGLISH);
        List<String> lines = new ArrayList<>();
        for (int at = 0; at < records.length; at += 16) {
            Date when = new Date((log.getInt(at) + SECONDS_TO_2000) * 1000L);
            lines.add(date.format(when) + ": " + (log.getInt(at + 8) == TAUGHT_IN ? "taught in" : "settings changed"));
        }
        return String.join("\n", lines);
    }

    private JSONObject user(int id) throws JSONException {
        if (!users.containsKey(id)) throw new JSONException("no user " + id);
        return users.get(id);
    }

    /** Keeps a user's fields; its password becomes its login. */
    private JSONObject account(JSONObject params, JSONObject entry) throws JSONException {
        JSONObject fields = new JSONObject(params.toString());
        Object password = fields.remove("password");
        if (password != null) passwords.put(fields.optString("username", entry.optString("username")), password.toString());
        copy(fields, entry);
        return entry;
    }

    /** The reader's enrolment steps, pushed one after another once the reply is out. */
    private void enrol(String[] steps) {
        Thread reader = new Thread(() -> {
            for (String step : steps) {
                try {
                    Thread.sleep(300);
                    push(new JSONObject().put("enrollmentstate", step).toString());
                } catch (InterruptedException | JSONException e) {
                    return;
                }
            }
        }, "standin-enrol-" + serial);
        reader.setDaemon(true);
        reader.start();
    }

    /** The device as it leaves the factory: admin/admin, not set up, nothing taught in. */
    private synchronized void factoryReset() {
        try {
            int id = serial.hashCode(); // its MAC address, a locally administered one, comes from its serial
            state = new JSONObject().put("devicename", serial).put("devicelocation", "").put("devicefloor", "")
                    .put("mac", String.format("02:00:%02X:%02X:%02X:%02X", id >>> 24, id >> 16 & 0xff, id >> 8 & 0xff, id & 0xff))
                    .put("softwareversion", "1.5.0").put("hardwareversion", "1.0")
                    .put("deviceactive", false).put("remote_active", false).put("pushstate", false)
                    .put("devicestatus", 1).put("configured", false);
            passwords.clear();
            passwords.put("admin", "admin");
            Arrays.fill(timers, null);
            busDevices.clear();
            users.clear();
            multiUsers.clear();
            if (SYSTEM_KINDS.contains(type)) {
                state.put("timezone", "CET-1CEST,M3.5.0/2,M10.5.0/3"); // a system keeps its time zone in POSIX form
                addBusDevice(0, "020201", "Master");
                users.put(0, new JSONObject().put("userid", 0).put("username", "admin").put("usertype", 1)
                        .put("isdisabled", false).put("isapp", true).put("keyless", true).put("ap", new JSONArray()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void renewIdentity() throws GeneralSecurityException, IOException {
        identity = new SelfSignedCertificate(serial);
        tls = identity.serverContext();
    }

    /** The upgrade reports its download and installation, then the device restarts with the new version. */
    private void upgrade(String version) {
        Thread upgrade = new Thread(() -> {
            try {
                for (int step : new int[]{2, 3}) {
                    Thread.sleep(300);
                    changeState(new JSONObject().put("firmware_update", step));
                }
                changeState(new JSONObject().put("firmware_update", 0).put("softwareversion", version));
            } catch (InterruptedException | JSONException e) {
                return;
            }
            restart();
        }, "standin-upgrade-" + serial);
        upgrade.setDaemon(true);
        upgrade.start();
    }

    /** A reboot drops every connection once the reply is out. */
    private void restart() {
        Thread reboot = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {
            }
            for (Closeable client : new ArrayList<>(clients)) {
                try {
                    client.close();
                } catch (IOException ignore) {
                }
            }
        }, "standin-reboot-" + serial);
        reboot.setDaemon(true);
        reboot.start();
    }

    private JSONArray list(String name) throws JSONException {
        if (!state.has(name)) state.put(name, new JSONArray());
        return state.getJSONArray(name);
    }

    private JSONObject entry(String list, String serialnr) throws JSONException {
        JSONArray entries = list(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).optString("serialnr").equals(serialnr)) return entries.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray withoutId(JSONArray entries, String key, Object id) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            if (!String.valueOf(entries.getJSONObject(i).opt(key)).equals(String.valueOf(id))) kept.put(entries.get(i));
        }
        return kept;
    }

    private static JSONArray without(JSONArray values, String value) throws JSONException {
        JSONArray kept = new JSONArray();
        for (int i = 0; values != null && i < values.length(); i++) {
            if (!value.equals(values.getString(i))) kept.put(values.get(i));
        }
        return kept;
    }

    /** Keeps the change and answers with it; the other clients get it pushed. */
    private void set(JSONObject change, JSONObject reply) throws JSONException {
        merge(change);
        copy(change, reply);
        copy(change, changed);
    }

    private void merge(JSONObject change) {
        try {
            copy(change, state);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private void push(String line) {
        for (Consumer<String> target : pushTargets) {
            target.accept(line);
        }
    }

    /** State changed by one client reaches the others as a push (a line without id). */
    private void pushOthers(String line, Consumer<String> self) {
        for (Consumer<String> target : pushTargets) {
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
        synchronized (DISCOVERABLE) {
            if (DISCOVERABLE.remove(this) && DISCOVERABLE.isEmpty()) {
                discoverySocket.close();
                discoverySocket = null;
            }
        }
        for (Closeable c : new ArrayList<>(open)) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
        for (Closeable c : new ArrayList<>(clients)) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}
