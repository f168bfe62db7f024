package standin.wifi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for another machine: a controller reached over Wi-Fi (a gateway, relay or controller
 * on the home network), and the same module API as relayed by the cloud server. Not app code.
 *
 * It serves on 127.0.0.1 (any free port) what the app's HTTP layer asks for
 * (com.http.traitements.BaseGestionURL, URLManual, URLStatus, and the inventory requests of
 * com.requesters.HttpRequester):
 *   GET  /v2/module/{serial}/status[/{sn8}]     state JSON of the module
 *   POST /v2/module/{serial}/manual[/{sn8}]     manual command, answered with the new state
 *   GET  /v2/module/{serial}/inventory          {"devices":[{serialNumber,name,dialogTimeStamp,battery}]}
 *   POST /v2/module/{serial}/inventory          {"associate","forced","serialNumbers"}, answered with the inventory
 * and the same paths under /api/module/ (the cloud relay, which also needs an Authorization header).
 * {sn8} addresses a child of the controller (a product paired with it): six characters of the
 * child's serial, from 10 to 4 characters before its end, as the app builds it.
 *
 * The state is kept per module and changed by the commands; remaining times count down on the
 * stand-in's clock. A module only reports the sections it was given (withWatering, withRelays,
 * withPool, withAgricultural, withSensors), so it matches the kind of product the app expects.
 *
 * Use from a test:
 *   WifiControllerStandin controller = new WifiControllerStandin(product.manufacturerData.getSN()).start();
 *   controller.module().withPool(3);
 *   controller.pointAt(product);   // communicationData: IP address "127.0.0.1:port", by net
 *   ... product.readState(Requester.RequesterType.local) ...
 *   controller.close();
 */
public class WifiControllerStandin implements Closeable {

    /** State of one module: the controller itself or one of its children. */
    public static class Module {
        public final String serial;
        public String name;
        /** Reported as "battery" when 0 or more. */
        public int battery = -1;
        /** Reported as "rssi" when not null. */
        public Integer rssi = null;
        public boolean hourAlarm = false;
        /** When not null, every request to this module is answered {"error": value}. */
        public Integer error = null;
        /** Last time the controller heard the module (children only), ISO UTC. */
        public String dialogTimeStamp = null;

        public Watering watering = null;
        public RelayLine[] relays = null;
        public PoolOutput[] pool = null;
        public AgOutput[] agOutputs = null;
        public boolean agSensorAlert = false;
        public int[] sensorValues = null;
        /** Stations in fault, reported in "outputsAlerts". */
        public final List<Integer> outputsAlerts = new ArrayList<>();

        Module(String serial, String name) {
            this.serial = serial;
            this.name = name;
        }

        public Module withWatering(int stations) {
            watering = new Watering(stations);
            return this;
        }

        public Module withRelays(int lines) {
            relays = new RelayLine[lines];
            for (int i = 0; i < lines; i++) relays[i] = new RelayLine();
            return this;
        }

        public Module withPool(int programs) {
            pool = new PoolOutput[programs];
            for (int i = 0; i < programs; i++) pool[i] = new PoolOutput();
            return this;
        }

        public Module withAgricultural(int outputs) {
            agOutputs = new AgOutput[outputs];
            for (int i = 0; i < outputs; i++) agOutputs[i] = new AgOutput();
            return this;
        }

        public Module withSensors(int inputs) {
            sensorValues = new int[inputs];
            return this;
        }

        /** The six characters the app appends to reach this module through its parent. */
        String sn8() {
            int n = serial.length();
            return n >= 10 ? serial.substring(n - 10, n - 4) : serial;
        }
    }

    /** Watering controller: one station (or one program) runs at a time. */
    public static class Watering {
        public final int stations;
        public int state = 0;          // 1 running
        public int origin = 0;         // 0 automatic, 1 manual
        public int runningProgram = 0; // 1-based, 0 none
        public int runningStation = 0; // 1-based, 0 none
        public int rainDelay = 0;      // days, reported while not running
        public boolean sensorAlert = false;
        long start = 0;
        long end = 0;                  // 0: no end
        long perStation = 0;           // test of all valves: time per station, 0 otherwise

        Watering(int stations) {
            this.stations = stations;
        }
    }

    public static class RelayLine {
        public int state = 0;          // 1 on
        public int origin = 1;         // 3 manual on, 1 automatic
        public int colourChanges = 0;
        long end = 0;
    }

    public static class PoolOutput {
        public int value = 0;          // 1 running
        public int origin = 1;         // 1 automatic, 2 manual, 3 boost
        public int speed = 0;
        public int colourChanges = 0;
        public boolean frostFree = false;
        /** Temperature threshold index, reported as "tempRef" when 0 or more. */
        public int tempRef = -1;
        long end = 0;
        long pauseEnd = 0;
    }

    public static class AgOutput {
        public int state = 0;
        public int rainDelay = 0;
        public int remainingMinutes = 0;
    }

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private final Module controller;
    private final Map<String, Module> children = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private LongSupplier clock = System::currentTimeMillis;
    private HttpServer server;

    public WifiControllerStandin(String serialNumber) {
        controller = new Module(serialNumber, "Controller");
    }

    /** The controller itself. */
    public Module module() {
        return controller;
    }

    /** A product paired with the controller; it is listed in the inventory. */
    public synchronized Module addChild(String serialNumber, String name) {
        Module child = new Module(serialNumber, name);
        child.dialogTimeStamp = isoTime(clock.getAsLong());
        children.put(serialNumber, child);
        return child;
    }

    public synchronized Module child(String serialNumber) {
        return children.get(serialNumber);
    }

    /** Replaces the clock used for remaining times (milliseconds). */
    public synchronized void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    /** "METHOD path" of every request received, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized WifiControllerStandin start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the product's communicationData IP address must hold: "127.0.0.1:port". */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /** Makes the product reach this controller over the local network. */
    public void pointAt(Product product) {
        product.communicationData.setIPAddress(address());
        product.communicationData.setByNet(true);
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange.getRequestBody());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] reply = answer(method, path, body, authorization);
        byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers one request: {status code, JSON body}. Public so that a cloud stand-in can hand
     * its /api/module/ requests over in the same process.
     */
    public synchronized Object[] answer(String method, String path, String body, String authorization) {
        requests.add(method + " " + path);
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        // v2/module/{serial}/{endpoint}[/{sn8}] or api/module/{serial}/{endpoint}[/{sn8}]
        if (parts.length < 4 || !parts[1].equals("module"))
            return reply(404, errorJson("unknown path"));
        boolean cloud = parts[0].equals("api");
        if (!cloud && !parts[0].equals("v2"))
            return reply(404, errorJson("unknown API version"));
        if (cloud && (authorization == null || authorization.isEmpty()))
            return reply(401, errorJson("missing authorization"));

        Module target = null;
        if (parts[2].equals(controller.serial)) {
            target = controller;
            if (parts.length >= 5) {
                target = null;
                for (Module child : children.values())
                    if (child.sn8().equals(parts[4])) target = child;
            }
        }
        if (target == null)
            return reply(404, errorJson("unknown module"));

        try {
            if (target.error != null)
                return reply(200, new JSONObject().put("error", target.error).toString());
            String endpoint = parts[3];
            switch (endpoint) {
                case "status":
                    if (!method.equals("GET")) return reply(405, errorJson("GET only"));
                    return reply(200, state(target).toString());
                case "manual":
                    if (!method.equals("POST")) return reply(405, errorJson("POST only"));
                    applyManual(target, new JSONObject(body.isEmpty() ? "{}" : body));
                    return reply(200, state(target).toString());
                case "inventory":
                    if (target != controller) return reply(404, errorJson("no inventory"));
                    if (method.equals("POST"))
                        applyInventory(new JSONObject(body.isEmpty() ? "{}" : body));
                    return reply(200, inventory().toString());
                default:
                    return reply(404, errorJson("unknown endpoint " + endpoint));
            }
        } catch (JSONException e) {
            return reply(400, errorJson("bad JSON: " + e.getMessage()));
        }
    }

    private static Object[] reply(int code, String body) {
        return new Object[]{code, body};
    }

    private static String errorJson(String message) {
        try {
            return new JSONObject().put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ commands

    private void applyManual(Module module, JSONObject command) throws JSONException {
        long now = clock.getAsLong();
        JSONObject watering = command.optJSONObject("watering");
        if (watering != null && module.watering != null)
            applyWatering(module.watering, watering, now);
        JSONArray relay = command.optJSONArray("relay");
        if (relay != null && module.relays != null)
            for (int i = 0; i < relay.length(); i++) {
                JSONObject line = relay.optJSONObject(i);
                if (line != null) applyRelay(module.relays, line, now);
            }
        JSONObject pool = command.optJSONObject("pool");
        if (pool != null && module.pool != null)
            applyPool(module.pool, pool, now);
    }

    private static void applyWatering(Watering w, JSONObject c, long now) {
        long minutes = parseTime(c.optString("time", ""));
        switch (c.optInt("action", -1)) {
            case 0: // stop
                stopWatering(w);
                break;
            case 1: // test of every valve in turn, "time" each
                start(w, now, minutes * MINUTE * w.stations);
                w.perStation = minutes * MINUTE;
                w.runningStation = 1;
                w.runningProgram = 0;
                break;
            case 2: // one station
                start(w, now, minutes * MINUTE);
                w.perStation = 0;
                w.runningStation = c.optInt("station", 1);
                w.runningProgram = 0;
                break;
            case 4: // one program, until it is stopped
                start(w, now, 0);
                w.perStation = 0;
                // the command names the program from 0, the state reports it from 1
                w.runningProgram = c.optInt("program", 0) + 1;
                w.runningStation = 0;
                break;
            default:
                break;
        }
    }

    private static void start(Watering w, long now, long duration) {
        w.state = 1;
        w.origin = 1;
        w.start = now;
        w.end = duration > 0 ? now + duration : 0;
    }

    private static void stopWatering(Watering w) {
        w.state = 0;
        w.origin = 0;
        w.runningProgram = 0;
        w.runningStation = 0;
        w.start = 0;
        w.end = 0;
        w.perStation = 0;
    }

    private static void applyRelay(RelayLine[] lines, JSONObject c, long now) {
        if (!c.has("index")) return;
        int index = c.optInt("index", -1);
        if (index < 0 || index >= lines.length) return;
        RelayLine line = lines[index];
        switch (c.optInt("action", -1)) {
            case 0:
                line.state = 0;
                line.origin = 1;
                line.end = 0;
                break;
            case 3:
                long minutes = parseTime(c.optString("time", ""));
                line.state = 1;
                line.origin = 3;
                line.end = minutes > 0 ? now + minutes * MINUTE : 0;
                break;
            case 4:
                line.colourChanges++;
                break;
            default:
                break;
        }
    }

    private static void applyPool(PoolOutput[] outputs, JSONObject c, long now) {
        int index = c.optInt("index", -1);
        if (index < 0 || index >= outputs.length) return;
        PoolOutput o = outputs[index];
        switch (c.optInt("action", -1)) {
            case 1: // stop the manual command (or the pause)
                o.value = 0;
                o.origin = 1;
                o.end = 0;
                o.pauseEnd = 0;
                break;
            case 2: // on, for manualDuration seconds (until stopped without it)
                o.value = 1;
                o.origin = 2;
                o.pauseEnd = 0;
                int seconds = c.optInt("manualDuration", 0);
                o.end = seconds > 0 ? now + seconds * 1000L : 0;
                if (c.has("speed")) o.speed = c.optInt("speed", o.speed);
                break;
            case 3: // boost for "time"
                o.value = 1;
                o.origin = 3;
                o.pauseEnd = 0;
                long minutes = parseTime(c.optString("time", ""));
                o.end = minutes > 0 ? now + minutes * MINUTE : 0;
                if (c.has("speed")) o.speed = c.optInt("speed", o.speed);
                break;
            case 4:
                o.colourChanges++;
                break;
            case 5: // pause for manualDuration days
                int days = c.optInt("manualDuration", 0);
                o.value = 0;
                o.origin = 1;
                o.end = 0;
                o.pauseEnd = days > 0 ? now + days * DAY : 0;
                break;
            default:
                break;
        }
    }

    private void applyInventory(JSONObject c) {
        boolean associate = c.optBoolean("associate", false);
        JSONArray serials = c.optJSONArray("serialNumbers");
        if (serials == null) return;
        for (int i = 0; i < serials.length(); i++) {
            String serial = serials.optString(i, "");
            if (serial.isEmpty()) continue;
            if (associate) {
                if (!children.containsKey(serial)) addChild(serial, "");
            } else {
                children.remove(serial);
            }
        }
    }

    // ------------------------------------------------------------------ answers

    private JSONObject inventory() throws JSONException {
        JSONArray devices = new JSONArray();
        for (Module child : children.values()) {
            JSONObject device = new JSONObject();
            device.put("serialNumber", child.serial);
            device.put("name", child.name);
            device.put("dialogTimeStamp", child.dialogTimeStamp);
            device.put("battery", Math.max(child.battery, 0));
            devices.put(device);
        }
        return new JSONObject().put("devices", devices);
    }

    /** The v2 state JSON of the module, as read by BaseGestionURL.handleState. */
    private JSONObject state(Module m) throws JSONException {
        long now = clock.getAsLong();
        JSONObject json = new JSONObject();
        if (m.battery >= 0) json.put("battery", m.battery);
        if (m.rssi != null) json.put("rssi", m.rssi);
        if (m.hourAlarm) json.put("hourAlarm", true);
        if (m.dialogTimeStamp != null) json.put("dialogTimeStamp", m.dialogTimeStamp);

        if (m.watering != null) {
            Watering w = m.watering;
            if (w.state == 1 && w.end > 0 && now >= w.end) stopWatering(w);
            JSONObject watering = new JSONObject();
            watering.put("state", w.state);
            watering.put("origin", w.origin);
            if (w.state == 1) {
                if (w.perStation > 0)
                    w.runningStation = (int) Math.min(w.stations, 1 + (now - w.start) / w.perStation);
                watering.put("runningProgram", w.runningProgram);
                watering.put("runningStation", w.runningStation);
                if (w.end > 0) watering.put("time", remaining(w.end, now));
            } else {
                watering.put("rainDelay", w.rainDelay);
            }
            if (w.sensorAlert) watering.put("sensor", true);
            json.put("watering", watering);
            json.put("outputsAlerts", new JSONArray(m.outputsAlerts));
        }

        if (m.relays != null) {
            JSONArray relay = new JSONArray();
            for (int i = 0; i < m.relays.length; i++) {
                RelayLine line = m.relays[i];
                if (line.state == 1 && line.end > 0 && now >= line.end) {
                    line.state = 0;
                    line.origin = 1;
                    line.end = 0;
                }
                JSONObject entry = new JSONObject();
                entry.put("index", i);
                entry.put("state", line.state);
                entry.put("origin", line.origin);
                if (line.state == 1 && line.end > 0) entry.put("time", remaining(line.end, now));
                relay.put(entry);
            }
            json.put("relay", relay);
        }

        if (m.agOutputs != null) {
            JSONObject ag = new JSONObject();
            if (m.agSensorAlert) ag.put("sensor", true);
            JSONArray outputs = new JSONArray();
            for (int i = 0; i < m.agOutputs.length; i++) {
                AgOutput o = m.agOutputs[i];
                JSONObject entry = new JSONObject();
                entry.put("index", i);
                entry.put("state", o.state);
                entry.put("rainDelay", o.rainDelay);
                entry.put("time", String.format(Locale.ROOT, "%d:%02d", o.remainingMinutes / 60, o.remainingMinutes % 60));
                outputs.put(entry);
            }
            ag.put("outputs", outputs);
            json.put("ag", ag);
        }

        if (m.sensorValues != null) {
            JSONArray sensors = new JSONArray();
            for (int i = 0; i < m.sensorValues.length; i++)
                sensors.put(new JSONObject().put("index", i).put("value", m.sensorValues[i]));
            json.put("sensorState", sensors);
        }

        if (m.pool != null) {
            JSONArray pool = new JSONArray();
            for (int i = 0; i < m.pool.length; i++) {
                PoolOutput o = m.pool[i];
                if (o.value == 1 && o.end > 0 && now >= o.end) {
                    o.value = 0;
                    o.origin = 1;
                    o.end = 0;
                }
                if (o.pauseEnd > 0 && now >= o.pauseEnd) o.pauseEnd = 0;
                JSONObject entry = new JSONObject();
                entry.put("index", i);
                entry.put("value", o.value);
                entry.put("origin", o.origin);
                if (o.value == 1 && o.end > 0) entry.put("time", remaining(o.end, now));
                if (o.pauseEnd > 0) entry.put("pause", (int) ((o.pauseEnd - now + DAY - 1) / DAY));
                if (o.frostFree) entry.put("info", new JSONArray().put("frostfree"));
                if (o.tempRef >= 0) entry.put("tempRef", o.tempRef);
                pool.put(entry);
            }
            json.put("pool", pool);
        }
        return json;
    }

    /** "H:MM" until the end, rounded up to the minute. */
    private static String remaining(long end, long now) {
        long minutes = Math.max(0, (end - now + MINUTE - 1) / MINUTE);
        return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
    }

    /** Minutes of an "H:MM" or "HH:MM" time; 0 when absent or malformed. */
    private static long parseTime(String time) {
        int colon = time.indexOf(':');
        if (colon <= 0) return 0;
        try {
            return Long.parseLong(time.substring(0, colon).trim()) * 60 + Long.parseLong(time.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String isoTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
