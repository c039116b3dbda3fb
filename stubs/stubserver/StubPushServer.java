// Stand-in for the push server that the library talks to, which cannot be had here: a small
// server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It serves the protocol
// that PushServerTranslator writes and reads and holds data of its own, set by messages of the
// form <item>|<field>=<value>[|<field>=<value>...]. It evaluates no MPN trigger and sends no
// notification. Run it with a port: java stubserver.StubPushServer 8080
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StubPushServer {

    /** END causes: the session was destroyed by its client, or the server stopped. */
    public static final int END_DESTROYED = 31;
    public static final int END_STOPPED = 41;
    /** Error codes: unknown adapter set, refused message, bad request, unknown MPN subscription and device. */
    static final int ADAPTER_SET_UNKNOWN = 2;
    static final int MESSAGE_REFUSED = 22;
    static final int BAD_REQUEST = 21;
    static final int MPN_SUBSCRIPTION_UNKNOWN = 45;
    static final int MPN_DEVICE_UNKNOWN = 46;
    private static final int HISTORY = 100;
    private static final String END_MARK = new String("END");

    private final HttpServer server;
    private final ExecutorService handlers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stub push server handler");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Stub push server timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The items' current values and their last updates; guarded by itself. */
    private final Map<String, Map<String, String>> items = new HashMap<>();
    private final Map<String, LinkedList<Map<String, String>>> history = new HashMap<>();
    /** MPN subscriptions by device (application and token); guarded by itself. */
    private final Map<String, Device> devices = new HashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public StubPushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/soldanor/", this::handle);
        server.setExecutor(handlers);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Ends every session with END, then stops listening. */
    public void stop() {
        for (Session session : sessions.values()) {
            session.end(END_STOPPED);
        }
        server.stop(1);
        timer.shutdownNow();
        handlers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubPushServer stub = new StubPushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // stopped with TERM or Ctrl-C, it still ends its sessions with END
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Stub push server listening on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/soldanor/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            List<Map<String, String>> requests = new ArrayList<>();
            for (String line : body.split("\r?\n")) {
                if (!line.isEmpty()) {
                    requests.add(parse(line));
                }
            }
            if (requests.isEmpty()) {
                requests.add(new HashMap<>());
            }
            StringBuilder answers = new StringBuilder();
            switch (name) {
                case "create_session.txt":
                    createSession(exchange, requests.get(0));
                    return;
                case "bind_session.txt":
                    Session session = sessions.get(String.valueOf(requests.get(0).get("LS_session")));
                    if (session == null) {
                        respond(exchange, "SYNC ERROR\r\n");
                    } else {
                        stream(exchange, session, requests.get(0));
                    }
                    return;
                case "control.txt":
                    for (Map<String, String> request : requests) {
                        answers.append(control(request)).append("\r\n");
                    }
                    break;
                case "send_message.txt":
                    for (Map<String, String> request : requests) {
                        answers.append(message(request)).append("\r\n");
                    }
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            respond(exchange, answers.toString());
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parse(String line) {
        Map<String, String> params = new HashMap<>();
        for (String pair : line.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String error(int code, String message) {
        return "ERROR\r\n" + code + "\r\n" + message;
    }

    /** Escapes '|', '\', control characters and characters past ASCII as \\uXXXX. */
    static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '|' || c == '\\' || c < 32 || c > 127) {
                escaped.append(String.format("\\u%04X", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private void createSession(HttpExchange exchange, Map<String, String> params) throws IOException {
        String adapterSet = params.getOrDefault("LS_adapter_set", "DEFAULT");
        if (!adapterSet.equals("DEFAULT")) {
            respond(exchange, error(ADAPTER_SET_UNKNOWN, "Adapter set " + adapterSet + " not available") + "\r\n");
            return;
        }
        Session session = new Session("S" + Integer.toHexString(ids.incrementAndGet()) + Long.toHexString(System.nanoTime()), adapterSet);
        sessions.put(session.id, session);
        stream(exchange, session, params);
    }

    private void stream(HttpExchange exchange, Session session, Map<String, String> params) throws IOException {
        session.configure(params);
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? exchange.getLocalAddress().getAddress().getHostAddress() : host.replaceFirst(":\\d+$", "");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String header = "OK\r\nSessionId:" + session.id + "\r\nControlAddress:" + host
                + "\r\nKeepaliveMillis:" + session.keepaliveMillis + "\r\nMaxBandwidth:" + session.maxBandwidth()
                + "\r\nRequestLimit:50000\r\nServerName:StubPushServer\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        try {
            session.write(out);
        } catch (InterruptedException e) {
            // the server stops
        } catch (IOException e) {
            // the client went away; the session stays for a rebind
        }
        out.close();
    }

    private String control(Map<String, String> params) {
        Session session = sessions.get(String.valueOf(params.get("LS_session")));
        if (session == null) {
            return "SYNC ERROR";
        }
        String op = String.valueOf(params.get("LS_op"));
        try {
            switch (op) {
                case "add":
                    if (params.containsKey("LS_table")) {
                        session.add(params, "");
                    }
                    for (int i = 1; params.containsKey("LS_table" + i); i++) {
                        session.add(params, String.valueOf(i));
                    }
                    return "OK";
                case "reconf":
                    for (int i = 1; params.containsKey("LS_table" + i); i++) {
                        Table table = session.tables.get(Integer.parseInt(params.get("LS_table" + i)));
                        if (table != null) {
                            table.setMaxFrequency(params.get("LS_requested_max_frequency"));
                        }
                    }
                    return "OK";
                case "delete":
                    for (int i = 1; params.containsKey("LS_table" + i); i++) {
                        session.tables.remove(Integer.parseInt(params.get("LS_table" + i)));
                    }
                    return "OK";
                case "constrain":
                    session.setMaxBandwidth(params.get("LS_requested_max_bandwidth"));
                    return "OK";
                case "destroy":
                    session.end(END_DESTROYED);
                    return "OK";
                case "activate":
                case "deactivate":
                case "inquire":
                case "inquire_status":
                case "change_token":
                    return mpn(op, session, params);
                default:
                    return error(BAD_REQUEST, "Unknown operation " + op);
            }
        } catch (RuntimeException e) {
            return error(BAD_REQUEST, "Bad request: " + e);
        }
    }

    private String message(Map<String, String> params) {
        Session session = sessions.get(String.valueOf(params.get("LS_session")));
        if (session == null) {
            return "SYNC ERROR";
        }
        String message = params.get("LS_message");
        String sequence = params.get("LS_sequence");
        if (sequence == null) {
            String refusal = apply(message);
            return refusal == null ? "OK" : error(MESSAGE_REFUSED, refusal);
        }
        try {
            String maxWait = params.get("LS_max_wait");
            session.guaranteed(sequence, Integer.parseInt(params.get("LS_msg_prog")), message,
                    maxWait == null ? -1 : Long.parseLong(maxWait));
            return "OK";
        } catch (RuntimeException e) {
            return error(BAD_REQUEST, "Bad request: " + e);
        }
    }

    /**
     * Sets the fields that a message names and dispatches the item to every table that holds it.
     * @return null, or why the message is refused.
     */
    private String apply(String message) {
        if (message == null || !message.matches("[^|=]+(\\|[^|=]+=.*)+")) {
            return "Message refused: not <item>|<field>=<value>";
        }
        String[] parts = message.split("\\|(?=[^|=]+=)");
        synchronized (items) {
            Map<String, String> values = items.computeIfAbsent(parts[0], k -> new HashMap<>());
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                values.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            LinkedList<Map<String, String>> updates = history.computeIfAbsent(parts[0], k -> new LinkedList<>());
            updates.add(new HashMap<>(values));
            if (updates.size() > HISTORY) {
                updates.removeFirst();
            }
            for (Session session : sessions.values()) {
                for (Table table : session.tables.values()) {
                    for (int pos = 1; pos <= table.items.length; pos++) {
                        if (table.items[pos - 1].equals(parts[0]) && table.inRange(pos)) {
                            table.update(pos, table.valuesOf(values));
                        }
                    }
                }
            }
        }
        return null;
    }

    private String mpn(String op, Session session, Map<String, String> params) {
        synchronized (devices) {
            String appId = params.get("PN_appId");
            String deviceKey = appId + "|" + params.get("PN_deviceToken");
            Device device = devices.get(deviceKey);
            String id = params.get("PN_subscriptionId");
            if (op.equals("activate") && id == null) {
                device = devices.computeIfAbsent(deviceKey, k -> new Device());
                Map<String, Object> descriptor = descriptor(session, params);
                if ("true".equals(params.get("PN_coalescing"))) {
                    for (Map.Entry<String, Map<String, Object>> entry : device.subscriptions.entrySet()) {
                        if (sameTable(entry.getValue(), descriptor)) {
                            id = entry.getKey();
                        }
                    }
                }
                id = id == null ? "SUB" + ids.incrementAndGet() : id;
                device.subscriptions.put(id, descriptor);
                device.since.put(id, System.currentTimeMillis());
                return "SubscriptionId:" + id;
            }
            if (device == null) {
                return error(MPN_DEVICE_UNKNOWN, "Unknown device");
            }
            if (id != null && !device.subscriptions.containsKey(id)) {
                return error(MPN_SUBSCRIPTION_UNKNOWN, "Unknown MPN subscription " + id);
            }
            String status = params.get("PN_subscriptionStatus");
            List<String> selected = new ArrayList<>();
            for (String key : device.subscriptions.keySet()) {
                if ((id == null || id.equals(key)) && (status == null || status.equals("Active"))) {
                    selected.add(key);
                }
            }
            switch (op) {
                case "activate":
                    device.subscriptions.put(id, descriptor(session, params));
                    return "SubscriptionId:" + id;
                case "deactivate":
                    device.subscriptions.keySet().removeAll(selected);
                    return "true".equals(params.get("PN_reportIds"))
                            ? "DeactivatedSubscriptions:" + String.join(",", selected) : "OK";
                case "inquire":
                    StringBuilder json = new StringBuilder();
                    boolean asMap = "true".equals(params.get("PN_reportAsMap"));
                    for (String key : selected) {
                        json.append(json.length() == 0 ? "" : ",").append(asMap ? quote(key) + ":" : "")
                                .append(json(device.subscriptions.get(key)));
                    }
                    return "Subscriptions:" + escape(asMap ? "{" + json + "}" : "[" + json + "]");
                case "inquire_status":
                    if (id == null) {
                        return error(BAD_REQUEST, "Missing PN_subscriptionId");
                    }
                    return "SubscriptionStatus:Active " + device.since.get(id) + " Active " + device.created;
                default:
                    String newKey = appId + "|" + params.get("PN_newDeviceToken");
                    devices.remove(deviceKey);
                    Device moved = devices.computeIfAbsent(newKey, k -> new Device());
                    moved.subscriptions.putAll(device.subscriptions);
                    moved.since.putAll(device.since);
                    return "RestoredSubscriptions:" + device.subscriptions.size();
            }
        }
    }

    private static Map<String, Object> descriptor(Session session, Map<String, String> params) {
        Map<String, Object> descriptor = new LinkedHashMap<>();
        descriptor.put("groupId", params.get("LS_id"));
        descriptor.put("mode", params.get("LS_mode"));
        descriptor.put("schemaName", params.get("LS_schema"));
        descriptor.put("adapterSetName", session.adapterSet);
        descriptor.put("dataAdapterName", params.get("LS_data_adapter"));
        descriptor.put("collapseKey", params.get("PN_collapseKey"));
        Map<String, Object> data = new LinkedHashMap<>();
        for (int i = 1; params.containsKey("PN_dataKey" + i); i++) {
            data.put(params.get("PN_dataKey" + i), params.get("PN_dataValue" + i));
        }
        descriptor.put("data", data);
        descriptor.put("delayWhileIdle", params.get("PN_delayWhileIdle"));
        descriptor.put("timeToLive", params.get("PN_timeToLive"));
        descriptor.put("triggerExpression", params.get("PN_trigger"));
        return descriptor;
    }

    private static boolean sameTable(Map<String, Object> one, Map<String, Object> other) {
        for (String key : new String[] {"groupId", "mode", "schemaName", "adapterSetName", "dataAdapterName", "triggerExpression"}) {
            if (!String.valueOf(one.get(key)).equals(String.valueOf(other.get(key)))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                json.append(json.length() == 1 ? "" : ",").append(quote(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return json.append('}').toString();
        }
        return quote(value.toString());
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 32) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    /** The MPN subscriptions of one device, with the time each was activated. */
    private static class Device {
        final long created = System.currentTimeMillis();
        final Map<String, Map<String, Object>> subscriptions = new LinkedHashMap<>();
        final Map<String, Long> since = new HashMap<>();
    }

    /** One session: its tables, its message sequences and the lines waiting for its stream. */
    private class Session {
        final String id;
        final String adapterSet;
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final Map<Integer, Table> tables = new ConcurrentHashMap<>();
        final Map<String, TreeMap<Integer, String>> pending = new HashMap<>();
        final Map<String, Integer> nextProg = new HashMap<>();
        volatile int endCause = 0;
        long keepaliveMillis;
        long contentLength;
        boolean polling;
        long pollingMillis;
        long idleMillis;
        /** Bandwidth limit in bytes a millisecond (null for none) and the bytes that may still go. */
        private Double bytesPerMilli = null;
        private double allowance = 0;
        private long lastRefill = System.currentTimeMillis();

        Session(String id, String adapterSet) {
            this.id = id;
            this.adapterSet = adapterSet;
        }

        void configure(Map<String, String> params) {
            keepaliveMillis = Long.parseLong(params.getOrDefault("LS_keepalive_millis", "5000"));
            contentLength = Long.parseLong(params.getOrDefault("LS_content_length", "0"));
            polling = "true".equals(params.get("LS_polling"));
            pollingMillis = Long.parseLong(params.getOrDefault("LS_polling_millis", "0"));
            idleMillis = Long.parseLong(params.getOrDefault("LS_idle_millis", "0"));
            if (params.containsKey("LS_requested_max_bandwidth")) {
                setMaxBandwidth(params.get("LS_requested_max_bandwidth"));
            }
        }

        void push(String line) {
            lines.add(line);
        }

        /** Drops the lines not yet sent: the stream ends at once. */
        synchronized void end(int cause) {
            endCause = cause;
            sessions.remove(id);
            lines.clear();
            lines.add(END_MARK);
            notifyAll();
        }

        /** Writes the session's lines until LOOP or END. */
        void write(OutputStream out) throws IOException, InterruptedException {
            long written = 0;
            boolean sentData = false;
            for (;;) {
                String line = lines.poll(polling ? (sentData ? 0 : idleMillis) : keepaliveMillis, TimeUnit.MILLISECONDS);
                if (line == END_MARK) {
                    writeLine(out, "END " + endCause);
                    return;
                }
                if (line == null && polling) {
                    writeLine(out, "LOOP " + pollingMillis);
                    return;
                }
                line = line == null ? "PROBE" : line;
                sentData = true;
                throttle(line.length() + 2);
                written += writeLine(out, line);
                if (contentLength > 0 && written >= contentLength) {
                    writeLine(out, "LOOP 0");
                    return;
                }
            }
        }

        private int writeLine(OutputStream out, String line) throws IOException {
            byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes);
            out.flush();
            return bytes.length;
        }

        synchronized String maxBandwidth() {
            return bytesPerMilli == null ? "unlimited" : String.valueOf(bytesPerMilli * 8);
        }

        synchronized void setMaxBandwidth(String kbitPerSecond) {
            bytesPerMilli = kbitPerSecond == null || kbitPerSecond.equals("unlimited") ? null : Double.parseDouble(kbitPerSecond) / 8;
            allowance = Math.min(allowance, 0);
            lastRefill = System.currentTimeMillis();
            notifyAll();
        }

        /** Waits until the bandwidth limit lets the given bytes go. */
        private synchronized void throttle(int bytes) throws InterruptedException {
            for (;;) {
                long now = System.currentTimeMillis();
                if (bytesPerMilli == null || endCause != 0) {
                    allowance = 0;
                    return;
                }
                allowance = Math.min(bytesPerMilli * 1000, allowance + (now - lastRefill) * bytesPerMilli);
                lastRefill = now;
                if (allowance >= 0) {
                    allowance -= bytes;
                    return;
                }
                wait(Math.max(1, (long) Math.ceil(-allowance / bytesPerMilli)));
            }
        }

        void add(Map<String, String> params, String suffix) {
            Table table = new Table(this, Integer.parseInt(params.get("LS_table" + suffix)),
                    param(params, "LS_id", suffix), param(params, "LS_mode", suffix), param(params, "LS_schema", suffix),
                    param(params, "LS_requested_max_frequency", suffix), param(params, "LS_requested_buffer_size", suffix),
                    param(params, "LS_start", suffix), param(params, "LS_end", suffix));
            String snapshot = param(params, "LS_Snapshot", suffix);
            synchronized (items) {
                tables.put(table.code, table);
                if (snapshot == null || snapshot.equals("false") || table.mode.equals("RAW")) {
                    return;
                }
                for (int pos = 1; pos <= table.items.length; pos++) {
                    if (!table.inRange(pos)) {
                        continue;
                    }
                    String item = table.items[pos - 1];
                    if (table.mode.equals("DISTINCT")) {
                        List<Map<String, String>> updates = history.getOrDefault(item, new LinkedList<>());
                        int count = snapshot.equals("true") ? updates.size() : Math.min(updates.size(), Integer.parseInt(snapshot));
                        for (Map<String, String> update : updates.subList(updates.size() - count, updates.size())) {
                            table.send(pos, table.valuesOf(update));
                        }
                        push(table.code + "," + pos + ",EOS");
                    } else if (items.containsKey(item)) {
                        table.send(pos, table.valuesOf(items.get(item)));
                    }
                }
            }
        }

        private String param(Map<String, String> params, String name, String suffix) {
            return params.containsKey(name + suffix) ? params.get(name + suffix) : params.get(name);
        }

        /** Processes the messages of a sequence in prog order, a gap waited for at most maxWait ms. */
        synchronized void guaranteed(String sequence, int prog, String message, long maxWait) {
            if (sequence.equals("UNORDERED_MESSAGES")) {
                process(sequence, prog, message);
                return;
            }
            TreeMap<Integer, String> waiting = pending.computeIfAbsent(sequence, k -> new TreeMap<>());
            if (prog < nextProg.getOrDefault(sequence, 1)) {
                return;
            }
            waiting.put(prog, message);
            drain(sequence, waiting);
            if (waiting.containsKey(prog) && maxWait >= 0) {
                timer.schedule(() -> {
                    synchronized (Session.this) {
                        if (waiting.containsKey(prog)) {
                            nextProg.put(sequence, waiting.firstKey());
                            drain(sequence, waiting);
                        }
                    }
                }, maxWait, TimeUnit.MILLISECONDS);
            }
        }

        private void drain(String sequence, TreeMap<Integer, String> waiting) {
            int next = nextProg.getOrDefault(sequence, 1);
            while (waiting.containsKey(next)) {
                process(sequence, next, waiting.remove(next));
                next++;
            }
            nextProg.put(sequence, next);
        }

        private void process(String sequence, int prog, String message) {
            String refusal = apply(message);
            push("MSG," + sequence + "," + prog + (refusal == null ? ",DONE" : ",ERR," + MESSAGE_REFUSED + "," + refusal));
        }
    }

    /** A subscribed table: it encodes the updates of its items, held back by its maximum frequency. */
    private class Table {
        final Session session;
        final int code;
        final String[] items;
        final String[] fields;
        final String mode;
        final int bufferSize;
        final int start;
        final int end;
        private Double maxFrequency;
        private final Map<Integer, String[]> lastSent = new HashMap<>();
        private final Map<Integer, Long> lastSentAt = new HashMap<>();
        private final Map<Integer, LinkedList<String[]>> waiting = new HashMap<>();
        private final Map<Integer, Integer> lost = new HashMap<>();

        Table(Session session, int code, String group, String mode, String schema, String maxFrequency,
                String bufferSize, String start, String end) {
            this.session = session;
            this.code = code;
            this.items = group.split(" ");
            this.fields = schema.split(" ");
            this.mode = mode;
            this.bufferSize = bufferSize != null ? Integer.parseInt(bufferSize) : mode.equals("MERGE") ? 1 : Integer.MAX_VALUE;
            this.start = start == null ? 1 : Integer.parseInt(start);
            this.end = end == null ? items.length : Integer.parseInt(end);
            setMaxFrequency(maxFrequency);
        }

        boolean inRange(int pos) {
            return pos >= start && pos <= end;
        }

        synchronized void setMaxFrequency(String updatesPerSecond) {
            maxFrequency = updatesPerSecond == null || updatesPerSecond.equals("unfiltered")
                    || updatesPerSecond.equals("unlimited") ? null : Double.valueOf(updatesPerSecond);
        }

        String[] valuesOf(Map<String, String> item) {
            String[] values = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = item.get(fields[i]);
            }
            return values;
        }

        synchronized void update(int pos, String[] values) {
            long now = System.currentTimeMillis();
            LinkedList<String[]> queue = waiting.computeIfAbsent(pos, k -> new LinkedList<>());
            if (maxFrequency == null && queue.isEmpty()) {
                send(pos, values);
                return;
            }
            long due = lastSentAt.getOrDefault(pos, 0L) + (maxFrequency == null ? 0 : (long) (1000 / maxFrequency));
            if (queue.isEmpty() && now >= due) {
                send(pos, values);
                return;
            }
            boolean idle = queue.isEmpty();
            if (mode.equals("MERGE")) {
                queue.clear();
            }
            queue.add(values);
            if (queue.size() > bufferSize) {
                queue.removeFirst();
                lost.merge(pos, 1, Integer::sum);
            }
            if (idle) {
                timer.schedule(() -> flush(pos), Math.max(0, due - now), TimeUnit.MILLISECONDS);
            }
        }

        private synchronized void flush(int pos) {
            LinkedList<String[]> queue = waiting.get(pos);
            if (queue.isEmpty() || session.tables.get(code) != this) {
                return;
            }
            Integer dropped = lost.remove(pos);
            if (dropped != null) {
                session.push(code + "," + pos + ",OV" + dropped);
            }
            send(pos, queue.getFirst());
            queue.removeFirst();
            if (!queue.isEmpty()) {
                timer.schedule(() -> flush(pos), maxFrequency == null ? 0 : (long) (1000 / maxFrequency), TimeUnit.MILLISECONDS);
            }
        }

        /** Sends an update: a field unchanged since the last one goes empty, "" as $, null as #. */
        synchronized void send(int pos, String[] values) {
            String[] previous = lastSent.get(pos);
            StringBuilder line = new StringBuilder().append(code).append(',').append(pos);
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                line.append('|');
                if (previous != null && (value == null ? previous[i] == null : value.equals(previous[i]))) {
                    continue;
                }
                if (value == null) {
                    line.append('#');
                } else if (value.isEmpty()) {
                    line.append('$');
                } else {
                    line.append(value.startsWith("$") || value.startsWith("#") ? "$" : "").append(escape(value));
                }
            }
            lastSent.put(pos, values);
            lastSentAt.put(pos, System.currentTimeMillis());
            session.push(line.toString());
        }
    }
}
