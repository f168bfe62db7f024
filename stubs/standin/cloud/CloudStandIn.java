package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.welmevio.connectedpool.com.web.WebConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for another machine: the cloud web API of the app (what com.web.WebConstants,
 * com.web.Networking and com.web.networking.* call, and the module relay of
 * com.http.traitements.BaseGestionURL). Not app code.
 *
 * A small HTTP server on 127.0.0.1 (any free port). It keeps users, tokens, modules (with their
 * inputs, outputs and programs), pools and gardens in memory and answers every request of the
 * WebConstants table (by request number, same paths) and the requests the app builds from the
 * base URL, from that state. An API error is {"err":{"code":...}} in a 200; a wrong login or
 * password is a 500; a missing or unknown user token is a 401. Modules are matched by
 * "serialNumber". Every request is recorded, so a test reads back what the app sent.
 *
 * Use from a test:
 *   CloudStandIn cloud = new CloudStandIn().start();
 *   cloud.pointAppHere();                       // System property WebConstants.BASE_URL_PROPERTY
 *   String userId = cloud.addUser("user@example.com", "secret");
 *   ... the app signs in and calls the cloud ...
 *   JSONObject sent = cloud.lastRequest(10).body; // what addModuleToUser sent
 *   cloud.close();
 * Relayed module requests (/api/module/...) are answered from the module's "status", or passed
 * on to a controller stand-in given with relayModulesTo(url).
 * From a shell: java -cp <classes>:<android-all jar> standin.cloud.CloudStandIn EMAIL PASSWORD
 */
public class CloudStandIn implements Closeable {

    /** One request as the app sent it. */
    public static class Recorded {
        /** The WebConstants request number, 0 for a request outside the table. */
        public final int requestNo;
        public final String method;
        public final String path;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        /** JSON body, or the query of a GET/DELETE, or the text fields of a multipart body. */
        public final JSONObject body;
        public final byte[] rawBody;

        Recorded(int requestNo, String method, String path, Map<String, String> headers, JSONObject body, byte[] rawBody) {
            this.requestNo = requestNo;
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.rawBody = rawBody;
        }
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern USER_ROUTE = Pattern.compile("/api/users/([^/]+)/(module-access-requests|avatar)");
    private static final Pattern POOL_IMAGE_ROUTE = Pattern.compile("/api/pools/([^/]+)/image");
    private static final Pattern MODULE_RELAY_ROUTE = Pattern.compile("/api/module/([^/]+)/.*");

    private HttpServer server;
    private String relayTarget = null;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userTokens = new HashMap<>();
    private final List<String> appTokens = new ArrayList<>();
    private final Map<String, JSONObject> modules = new LinkedHashMap<>();
    private final Map<String, JSONArray> programs = new HashMap<>();
    private final Map<String, JSONObject> pools = new LinkedHashMap<>();
    private final Map<String, JSONObject> gardens = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** Dated values by "input:<id>" or "output:<module id>:<index>": {date millis, value}. */
    private final Map<String, List<double[]>> history = new HashMap<>();
    /** Whole answers: blacklist, dataUsageCondition, agencies, moduleAccessRequests and presets. */
    private final Map<String, JSONObject> documents = new HashMap<>();
    private final List<Recorded> requests = new ArrayList<>();
    /** Professional user id -> the customers whose pools and gardens he is also given. */
    private final Map<String, List<String>> customersOfProfessional = new HashMap<>();
    private int nextId = 1;

    public CloudStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null)
            server.stop(0);
        if (getBaseUrl().equals(System.getProperty(WebConstants.BASE_URL_PROPERTY)))
            System.clearProperty(WebConstants.BASE_URL_PROPERTY);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes WebConstants (and so the module relay) use this server. */
    public void pointAppHere() {
        System.setProperty(WebConstants.BASE_URL_PROPERTY, getBaseUrl());
    }

    /** Relayed module requests are passed on to this base URL (e.g. a controller stand-in). */
    public synchronized void relayModulesTo(String baseUrl) {
        relayTarget = baseUrl;
    }

    // ----- state a test or the start sets and reads -------------------------------------------

    public synchronized String addUser(String email, String password) {
        return addUser(email, password, new JSONObject());
    }

    /** fields: more user keys (firstName, lastName, userGroups ...). Returns the user id. */
    public synchronized String addUser(String email, String password, JSONObject fields) {
        try {
            JSONObject user = copy(fields);
            String id = newId("u");
            user.put("id", id);
            user.put("email", email.toLowerCase(Locale.ROOT));
            users.put(id, user);
            passwords.put(id, password);
            return id;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The professional's pool and garden lists also hold the customer's (as for a multi-group account). */
    public synchronized void addCustomer(String professionalId, String customerId) {
        customersOfProfessional.computeIfAbsent(professionalId, k -> new ArrayList<>()).add(customerId);
    }

    /** Adds a module owned by the user; ids are given to it and to its inputs and outputs. */
    public synchronized String addModule(String userId, JSONObject module) {
        try {
            return createModule(copy(module), userId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized String addPool(String userId, JSONObject pool) {
        try {
            return createGroup(pools, "p", copy(pool), userId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized String addGarden(String userId, JSONObject garden) {
        try {
            return createGroup(gardens, "g", copy(garden), userId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** name: blacklist, dataUsageCondition, agencies, moduleAccessRequests, temperatureSchedulesPresets, sensorsConfigurationPresets, variableSpeedPumpPresets. */
    public synchronized void setDocument(String name, JSONObject document) {
        documents.put(name, copy(document));
    }

    public synchronized void addInputMeasure(String inputId, String isoDate, double value) {
        addHistory("input:" + inputId, isoDate, value);
    }

    public synchronized void addOutputActivation(String moduleId, int outputIndex, String isoDate, double seconds) {
        addHistory("output:" + moduleId + ":" + outputIndex, isoDate, seconds);
    }

    public synchronized JSONObject user(String id) {
        return users.containsKey(id) ? copy(users.get(id)) : null;
    }

    public synchronized JSONObject module(String id) {
        return modules.containsKey(id) ? copy(modules.get(id)) : null;
    }

    public synchronized JSONObject moduleBySerial(String serialNumber) {
        JSONObject module = findModule(serialNumber);
        return module != null ? copy(module) : null;
    }

    public synchronized JSONArray programs(String moduleId) {
        try {
            return new JSONArray(programsOf(moduleId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the module's programs as the platform keeps them (pool entries carry "index"), as
     * edited and then sent to the module now.
     */
    public synchronized void setPrograms(String moduleId, JSONArray list) {
        try {
            JSONArray stored = new JSONArray(list.toString());
            for (int i = 0; i < stored.length(); i++)
                if (stored.getJSONObject(i).optString("id").isEmpty())
                    stored.getJSONObject(i).put("id", newId("pr"));
            programs.put(moduleId, stored);
            String now = now();
            modules.get(moduleId).put("programmingUpdatedAt", now).put("programmingSentAt", now);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized JSONObject pool(String id) {
        return pools.containsKey(id) ? copy(pools.get(id)) : null;
    }

    public synchronized JSONObject garden(String id) {
        return gardens.containsKey(id) ? copy(gardens.get(id)) : null;
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Recorded> requests(int requestNo) {
        List<Recorded> list = new ArrayList<>();
        for (Recorded recorded : requests)
            if (recorded.requestNo == requestNo)
                list.add(recorded);
        return list;
    }

    public synchronized Recorded lastRequest(int requestNo) {
        List<Recorded> list = requests(requestNo);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public synchronized Recorded lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).path.equals(path))
                return requests.get(i);
        return null;
    }

    // ----- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            Recorded request = record(exchange, raw);
            if (request.path.startsWith("/api/module/"))
                reply = relay(exchange, request);
            else
                synchronized (this) {
                    reply = answer(request);
                }
        } catch (JSONException e) {
            reply = Reply.json(400, new JSONObject());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private synchronized Recorded record(HttpExchange exchange, byte[] raw) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
            if (!header.getValue().isEmpty())
                headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));

        JSONObject body = new JSONObject();
        String contentType = headers.getOrDefault("content-type", "");
        String query = exchange.getRequestURI().getRawQuery();
        if (contentType.startsWith("multipart/form-data"))
            body = multipartFields(raw, contentType);
        else if (raw.length > 0 && contentType.contains("json"))
            body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        else if (query != null)
            body = queryFields(query);

        int requestNo = 0;
        for (int n : WebConstants.getRequestNumbers())
            if (WebConstants.getPath(n).equals(path))
                requestNo = n;
        Recorded recorded = new Recorded(requestNo, method, path, headers, body, raw);
        requests.add(recorded);
        return recorded;
    }

    private Reply answer(Recorded request) throws JSONException {
        JSONObject body = request.body;
        if (request.requestNo == 1)
            return token(body);
        if (request.requestNo == 44)
            return new Reply(200, "text/html; charset=utf-8", "<html><body>Privacy policy</body></html>".getBytes(StandardCharsets.UTF_8));

        String token = bearer(request);
        boolean appOrUser = token != null && (appTokens.contains(token) || userTokens.containsKey(token));
        // Requests sent with the app token before sign-in
        switch (request.requestNo) {
            case 3:
            case 23:
            case 29:
            case 32:
                if (!appOrUser)
                    return Reply.json(401, error("invalid_token"));
                return ok(anonymousAnswer(request.requestNo, body));
        }
        if (request.path.equals("/api/getLastPersonalDataUsageCondition") || request.path.equals("/api/agencies")) {
            if (!appOrUser)
                return Reply.json(401, error("invalid_token"));
            return ok(document(request.path.equals("/api/agencies") ? "agencies" : "dataUsageCondition"));
        }

        String userId = token != null ? userTokens.get(token) : null;
        if (userId == null || !users.containsKey(userId))
            return Reply.json(401, error("invalid_token"));
        // A professional acts for a customer by naming him in "user"
        String actingUserId = users.containsKey(body.optString("user")) ? body.optString("user") : userId;

        if (request.requestNo != 0)
            return ok(userAnswer(request.requestNo, body, userId, actingUserId));

        Matcher matcher = USER_ROUTE.matcher(request.path);
        if (matcher.matches()) {
            if (matcher.group(2).equals("avatar"))
                return Reply.json(404, error("not_found"));
            return ok(document("moduleAccessRequests"));
        }
        matcher = POOL_IMAGE_ROUTE.matcher(request.path);
        if (matcher.matches())
            return poolImage(request, matcher.group(1));
        if (request.path.equals("/api/removeUser")) {
            String id = body.optString("id");
            if (!users.containsKey(id))
                return ok(error("user_not_found"));
            users.remove(id);
            passwords.remove(id);
            userTokens.values().removeIf(id::equals);
            return ok(new JSONObject());
        }
        if (request.path.equals("/api/reinitChlorineRegularTreatment")) {
            JSONObject pool = pools.get(body.optString("pool"));
            if (pool == null)
                return ok(error("pool_not_found"));
            pool.put("chlorineRegularTreatmentAnswer", body.optString("answer"));
            return ok(new JSONObject());
        }
        return Reply.json(404, error("not_found"));
    }

    private Reply token(JSONObject body) throws JSONException {
        String token;
        if ("password".equals(body.optString("grant_type"))) {
            String userId = userIdByEmail(body.optString("username"));
            if (userId == null || !passwords.get(userId).equals(body.optString("password")))
                return Reply.json(500, error("invalid_grant"));
            token = "u-" + UUID.randomUUID();
            userTokens.put(token, userId);
        } else {
            token = "a-" + UUID.randomUUID();
            appTokens.add(token);
        }
        return ok(new JSONObject().put("token_type", "Bearer").put("access_token", token));
    }

    private JSONObject anonymousAnswer(int requestNo, JSONObject body) throws JSONException {
        switch (requestNo) {
            case 3: {
                JSONObject customer = body.optJSONObject("customer");
                if (customer == null || customer.optString("email").isEmpty() || customer.optString("password").isEmpty())
                    return error("model_validation_error");
                if (userIdByEmail(customer.optString("email")) != null)
                    return error("model_validation_error");
                JSONObject fields = copy(customer);
                fields.remove("password");
                return user(addUser(customer.optString("email"), customer.optString("password"), fields));
            }
            case 23:
                return userIdByEmail(body.optString("email")) != null ? new JSONObject() : error("user_not_found");
            case 29:
                return document("blacklist");
            default: // 32
                return new JSONObject().put("url", getBaseUrl() + "/documents/" + body.optString("documentType") + "/" + body.optString("product-type") + ".pdf");
        }
    }

    private JSONObject userAnswer(int requestNo, JSONObject body, String userId, String actingUserId) throws JSONException {
        switch (requestNo) {
            case 2: {
                JSONObject module = modules.get(body.optString("id"));
                return module != null ? moduleView(module) : error("module_not_found");
            }
            case 4: {
                JSONObject module = modules.get(body.optString("module"));
                if (module == null)
                    return error("module_not_found");
                module.put("sentAt", now());
                return new JSONObject().put("sentAt", module.getString("sentAt"));
            }
            case 5:
            case 22: {
                JSONObject update = body.optJSONObject("module");
                JSONObject module = update != null ? modules.get(update.optString("id")) : null;
                if (module == null)
                    return error("module_not_found");
                mergeModule(module, update);
                if (requestNo == 22)
                    module.put("realyUpdatedAt", now());
                return moduleView(module);
            }
            case 6:
                return new JSONObject().put("pools", groupsOf(pools, userId, actingUserId));
            case 7: {
                JSONObject module = modules.get(body.optString("module"));
                if (module == null)
                    return error("module_not_found");
                module.put("winteringState", body.optBoolean("winteringState"));
                module.put("winteringType", body.opt("winteringType"));
                return new JSONObject();
            }
            case 34: {
                JSONObject module = modules.get(body.optString("module"));
                if (module == null)
                    return error("module_not_found");
                module.put("automaticWaterBudget", body.optBoolean("automaticWaterBudget"));
                return moduleView(module);
            }
            case 8: {
                JSONObject module = modules.get(body.optString("module"));
                if (module == null)
                    return error("module_not_found");
                module.put("waitingForStatusUpdate", true);
                return new JSONObject();
            }
            case 9: {
                JSONObject user = copy(users.get(actingUserId));
                JSONArray list = new JSONArray();
                for (JSONObject module : modules.values())
                    if (actingUserId.equals(module.optString("owner")))
                        list.put(moduleView(module));
                return user.put("modules", list);
            }
            case 10: {
                JSONObject module = body.optJSONObject("module");
                if (module == null)
                    return error("model_validation_error");
                JSONObject known = findModule(module.optString("serialNumber"));
                if (known != null)
                    return error(actingUserId.equals(known.optString("owner")) ? "module_already_in_user_modules" : "module_already_owned");
                String id = createModule(copy(module), actingUserId);
                givePrograms(id);
                return moduleView(modules.get(id));
            }
            case 11: {
                JSONObject old = modules.get(body.optString("module"));
                JSONObject module = body.optJSONObject("newModule");
                if (old == null || module == null)
                    return error("module_not_found");
                String newId = createModule(copy(module), old.optString("owner", actingUserId));
                programs.put(newId, programsOf(old.getString("id")));
                replaceInGroups(old.getString("id"), newId);
                removeModule(old.getString("id"));
                return moduleView(modules.get(newId));
            }
            case 12: {
                if (!modules.containsKey(body.optString("module")))
                    return error("module_not_found");
                removeModule(body.optString("module"));
                return new JSONObject();
            }
            case 13: {
                JSONObject module = modules.get(body.optString("id"));
                if (module == null)
                    return error("module_not_found");
                module.put("address", body.opt("address")).put("latitude", body.opt("latitude")).put("longitude", body.opt("longitude"));
                return moduleView(module);
            }
            case 14: {
                JSONObject module = modules.get(body.optString("id"));
                if (module == null)
                    return error("module_not_found");
                return new JSONObject().put("programs", programsOf(module.getString("id")))
                        .put("programmingUpdatedAt", module.opt("programmingUpdatedAt"))
                        .put("programmingSentAt", module.opt("programmingSentAt"));
            }
            case 15:
            case 16: {
                JSONObject user = users.get(userId);
                JSONArray tokens = user.optJSONArray("pushTokens") != null ? user.getJSONArray("pushTokens") : new JSONArray();
                JSONArray kept = new JSONArray();
                for (int i = 0; i < tokens.length(); i++)
                    if (!tokens.optString(i).equals(body.optString("token")))
                        kept.put(tokens.optString(i));
                if (requestNo == 15)
                    kept.put(body.optString("token"));
                user.put("pushTokens", kept);
                return new JSONObject();
            }
            case 17:
            case 18:
            case 61:
            case 65: {
                boolean garden = requestNo == 17 || requestNo == 18;
                JSONObject group = (garden ? gardens : pools).get(body.optString(garden ? "garden" : "pool"));
                if (group == null || !modules.containsKey(body.optString("module")))
                    return error(group == null ? (garden ? "garden_not_found" : "pool_not_found") : "module_not_found");
                setMember(group, "modules", body.optString("module"), requestNo == 17 || requestNo == 61);
                return new JSONObject();
            }
            case 19: {
                JSONObject update = body.optJSONObject("input");
                JSONObject input = update != null ? findInput(update.optString("id")) : null;
                if (input == null)
                    return error("input_not_found");
                merge(input, update);
                JSONObject lastValue = update.optJSONObject("lastValue");
                if (lastValue != null && lastValue.has("value")) {
                    addHistory("input:" + input.getString("id"), lastValue.optString("date", now()), lastValue.optDouble("value"));
                    input.put("lastComputedMeasure", copy(lastValue));
                }
                return new JSONObject().put("input", input);
            }
            case 20: {
                JSONObject update = body.optJSONObject("user");
                if (update == null)
                    return error("model_validation_error");
                JSONObject user = users.get(userId);
                update = copy(update);
                if (!update.optString("password").isEmpty())
                    passwords.put(userId, update.optString("password"));
                update.remove("password");
                update.remove("id");
                if (update.has("email"))
                    update.put("email", update.optString("email").toLowerCase(Locale.ROOT));
                merge(user, update);
                return copy(user);
            }
            case 21: {
                JSONObject input = findInput(body.optString("id"));
                if (input == null)
                    return error("input_not_found");
                return input.put("lastCalibratedAt", now());
            }
            case 24: {
                JSONObject input = findInput(body.optString("id"));
                if (input == null)
                    return error("input_not_found");
                history.remove("input:" + input.getString("id"));
                input.remove("lastValue");
                input.remove("lastComputedMeasure");
                return new JSONObject();
            }
            case 25: {
                JSONObject input = findInput(body.optString("id"));
                if (input == null)
                    return error("input_not_found");
                input.put("linkedModules", body.optJSONArray("modules"));
                return new JSONObject();
            }
            case 26: {
                JSONObject output = findOutput(body.optString("id"));
                if (output == null || body.optJSONObject("pendingIpxData") == null)
                    return error("output_not_found");
                JSONObject pending = output.optJSONObject("pendingIpxData");
                if (pending == null)
                    output.put("pendingIpxData", pending = new JSONObject());
                merge(pending, body.getJSONObject("pendingIpxData"));
                return new JSONObject();
            }
            case 27:
                return updatePrograms(body);
            case 28:
                return document("sensorsConfigurationPresets");
            case 30:
                return document("variableSpeedPumpPresets");
            case 31: {
                JSONObject module = modules.get(body.optString("module"));
                if (module == null)
                    return error("module_not_found");
                module.put("programmingSentAt", now());
                return new JSONObject().put("programmingSentAt", module.getString("programmingSentAt"));
            }
            case 33: {
                JSONObject input = findInput(body.optString("inputId"));
                if (input == null)
                    return error("input_not_found");
                return copy(input).put("computedSensorData", bars("input:" + input.getString("id"), body, false));
            }
            case 50: {
                JSONObject input = findInput(body.optString("inputId"));
                if (input == null)
                    return error("input_not_found");
                StringBuilder csv = new StringBuilder();
                long start = millis(body.optString("startDate")), end = millis(body.optString("endDate"));
                for (double[] value : historyOf("input:" + input.getString("id")))
                    if (value[0] >= start && value[0] < end)
                        csv.append(iso((long) value[0])).append(';').append(value[1]).append('\n');
                return new JSONObject().put("value", csv.length() > 0 ? "date;value\n" + csv : "");
            }
            case 52:
            case 67: {
                Map<String, JSONObject> groups = requestNo == 52 ? pools : gardens;
                JSONObject group = groups.get(body.optString("id"));
                if (group == null)
                    return error(requestNo == 52 ? "pool_not_found" : "garden_not_found");
                JSONObject update = copy(body);
                update.remove("id");
                update.remove("owner");
                merge(group, update);
                // the modules come as ids and are kept as members, as the pools are answered
                for (String id : memberIds(update, "modules"))
                    setMember(group, "modules", id, true);
                return copy(group);
            }
            case 53:
            case 68: {
                JSONObject group = body.optJSONObject(requestNo == 53 ? "pool" : "garden");
                if (group == null)
                    return error("model_validation_error");
                Map<String, JSONObject> groups = requestNo == 53 ? pools : gardens;
                return copy(groups.get(createGroup(groups, requestNo == 53 ? "p" : "g", copy(group), actingUserId)));
            }
            case 54:
                return error("customer_not_found");
            case 55:
            case 71: {
                JSONObject group = (requestNo == 55 ? pools : gardens).get(body.optString("id"));
                if (group == null)
                    return error(requestNo == 55 ? "pool_not_found" : "garden_not_found");
                JSONObject status = copy(group);
                JSONArray members = new JSONArray();
                for (String id : memberIds(group, "modules"))
                    if (modules.containsKey(id))
                        members.put(moduleView(modules.get(id)));
                status.put("modules", members);
                if (requestNo == 55)
                    putMeasures(status, members);
                if (requestNo == 71) {
                    // The garden's pools come whole, as its modules do.
                    JSONArray gardenPools = new JSONArray();
                    for (String id : memberIds(group, "pools"))
                        if (pools.containsKey(id))
                            gardenPools.put(copy(pools.get(id)));
                    status.put("pools", gardenPools);
                }
                return status;
            }
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                return waterChemistry(requestNo, body);
            case 64:
                return document("temperatureSchedulesPresets");
            case 66:
                return new JSONObject().put("gardens", groupsOf(gardens, userId, actingUserId));
            case 69: {
                JSONObject garden = gardens.get(body.optString("garden"));
                if (garden == null || !pools.containsKey(body.optString("pool")))
                    return error(garden == null ? "garden_not_found" : "pool_not_found");
                setMember(garden, "pools", body.optString("pool"), true);
                return new JSONObject();
            }
            case 73:
                return new JSONObject().put("values", bars("output:" + body.optString("moduleId") + ":" + body.optInt("outputIndex"), body, true));
            default:
                return error("not_found");
        }
    }

    /**
     * The pool's measures, from the last computed measure of its modules' inputs by sensor type
     * (thermometers, pH, redox, pressure, flow switch), unless the pool itself holds one.
     */
    private static void putMeasures(JSONObject status, JSONArray modules) throws JSONException {
        for (int i = 0; i < modules.length(); i++) {
            JSONArray inputs = modules.getJSONObject(i).optJSONArray("inputs");
            for (int j = 0; inputs != null && j < inputs.length(); j++) {
                JSONObject input = inputs.optJSONObject(j);
                JSONObject measure = input != null ? input.optJSONObject("lastComputedMeasure") : null;
                if (measure == null)
                    continue;
                String key;
                switch (input.optInt("type")) {
                    case 4: case 5: case 133: key = "temperature"; break;
                    case 6: key = "ph"; break;
                    case 7: key = "redox"; break;
                    case 8: key = "pressure"; break;
                    case 18: case 19: key = "flow"; break;
                    default: key = null;
                }
                if (key != null && !status.has(key))
                    status.put(key, copy(measure));
            }
        }
    }

    /**
     * Pool programs (entries with "index") replace the stored one of the same index; other
     * programs replace the stored list by position.
     */
    private JSONObject updatePrograms(JSONObject body) throws JSONException {
        JSONObject module = modules.get(body.optString("module"));
        JSONArray sent = body.optJSONArray("programs");
        if (module == null || sent == null)
            return error(module == null ? "module_not_found" : "model_validation_error");
        JSONArray stored = programsOf(module.getString("id"));
        JSONArray updated = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject program = copy(sent.getJSONObject(i));
            int position = program.optInt("index", i);
            if (position < stored.length() && !program.has("id"))
                program.put("id", stored.getJSONObject(position).optString("id"));
            if (program.optString("id").isEmpty())
                program.put("id", newId("pr"));
            stored.put(position, program);
            updated.put(program);
        }
        for (int i = 0; i < stored.length(); i++)
            if (stored.isNull(i))
                stored.put(i, new JSONObject().put("id", newId("pr")).put("index", i));
        programs.put(module.getString("id"), stored);
        module.put("programmingUpdatedAt", now());
        module.put("programmationType", body.opt("programmationType"));
        return new JSONObject().put("updatedPrograms", updated)
                .put("programmingUpdatedAt", module.getString("programmingUpdatedAt"))
                .put("agriculturalModuleGroupMasterValveControllerFull", false);
    }

    private JSONObject waterChemistry(int requestNo, JSONObject body) throws JSONException {
        JSONObject pool = pools.get(body.optString("id"));
        if (pool == null)
            return error("pool_not_found");
        switch (requestNo) {
            case 56: {
                JSONObject protocol = pool.optJSONObject("waterChemistryCorrectionProtocol");
                JSONArray steps = protocol != null ? protocol.optJSONArray("steps") : null;
                if (steps == null)
                    return error("no_protocol");
                int current = -1;
                for (int i = 0; i < steps.length(); i++)
                    if (steps.getJSONObject(i).optBoolean("isCurrent"))
                        current = i;
                if (current + 1 >= steps.length()) {
                    pool.remove("waterChemistryCorrectionProtocol");
                } else {
                    if (current >= 0)
                        steps.getJSONObject(current).put("isCurrent", false);
                    steps.getJSONObject(current + 1).put("isCurrent", true);
                }
                break;
            }
            case 57:
                pool.put("preventWaterChemistryCorrectionProtocolTriggering", body.opt("date"));
                break;
            case 58:
                pool.remove("waterState");
                break;
            case 59:
                pool.remove("preventWaterChemistryCorrectionProtocolTriggering");
                break;
            default: // 60
                pool.remove("waterChemistryCorrectionProtocol");
        }
        return new JSONObject();
    }

    private Reply poolImage(Recorded request, String poolId) throws JSONException {
        String path = request.path;
        switch (request.method) {
            case "GET":
                return images.containsKey(path) ? new Reply(200, "image/jpeg", images.get(path)) : Reply.json(404, error("not_found"));
            case "DELETE":
                images.remove(path);
                if (pools.containsKey(poolId))
                    pools.get(poolId).remove("customPhoto");
                return ok(new JSONObject());
            default:
                if (!pools.containsKey(poolId))
                    return ok(error("pool_not_found"));
                byte[] image = multipartFile(request.rawBody, request.headers.getOrDefault("content-type", ""));
                if (image == null)
                    return ok(error("model_validation_error"));
                images.put(path, image);
                pools.get(poolId).put("customPhoto", path);
                return ok(new JSONObject().put("url", path));
        }
    }

    /**
     * A relayed module request: passed on to the relay target, or answered with the module's
     * "status".
     */
    private Reply relay(HttpExchange exchange, Recorded request) throws IOException, JSONException {
        String target;
        JSONObject module;
        synchronized (this) {
            String token = bearer(request);
            if (token == null || !userTokens.containsKey(token))
                return Reply.json(401, error("invalid_token"));
            Matcher matcher = MODULE_RELAY_ROUTE.matcher(request.path);
            module = matcher.matches() ? findModule(matcher.group(1)) : null;
            if (module == null && matcher.matches())
                module = modules.get(matcher.group(1));
            if (module == null)
                return Reply.json(404, error("module_not_found"));
            target = relayTarget;
            if (target == null)
                return ok(module.optJSONObject("status") != null ? copy(module.getJSONObject("status")) : new JSONObject());
        }
        String query = exchange.getRequestURI().getRawQuery();
        HttpURLConnection connection = (HttpURLConnection) new URL(target + request.path + (query != null ? "?" + query : "")).openConnection();
        connection.setRequestMethod(request.method);
        for (Map.Entry<String, String> header : request.headers.entrySet())
            if (!header.getKey().equals("host") && !header.getKey().equals("content-length"))
                connection.setRequestProperty(header.getKey(), header.getValue());
        if (request.rawBody.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.rawBody);
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in != null ? readAll(in) : new byte[0];
        String contentType = connection.getContentType();
        return new Reply(status, contentType != null ? contentType : "application/json; charset=utf-8", body);
    }

    // ----- state helpers -------------------------------------------------------------------------

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    private String createModule(JSONObject module, String ownerId) throws JSONException {
        String id = newId("m");
        module.put("id", id);
        module.put("owner", ownerId);
        giveIds(module.optJSONArray("inputs"), "i");
        giveIds(module.optJSONArray("outputs"), "o");
        modules.put(id, module);
        return id;
    }

    /** As the platform does for a module added to a user: one program per output, each with its id and index. */
    private void givePrograms(String moduleId) throws JSONException {
        JSONArray outputs = modules.get(moduleId).optJSONArray("outputs");
        JSONArray list = new JSONArray();
        for (int i = 0; outputs != null && i < outputs.length(); i++)
            list.put(new JSONObject().put("id", newId("pr")).put("index", i));
        programs.put(moduleId, list);
    }

    private String createGroup(Map<String, JSONObject> groups, String prefix, JSONObject group, String ownerId) throws JSONException {
        String id = newId(prefix);
        group.put("id", id);
        group.put("owner", ownerId);
        groups.put(id, group);
        return id;
    }

    private void giveIds(JSONArray items, String prefix) throws JSONException {
        if (items == null)
            return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("id").isEmpty())
                item.put("id", newId(prefix));
            if (item != null)
                giveIds(item.optJSONArray("sensors"), prefix);
        }
    }

    /** Inputs and outputs keep their ids: they are merged one by one, by id or else by position. */
    private void mergeModule(JSONObject module, JSONObject update) throws JSONException {
        JSONObject fields = copy(update);
        fields.remove("id");
        fields.remove("owner");
        for (String key : new String[]{"inputs", "outputs"}) {
            JSONArray sent = fields.optJSONArray(key);
            fields.remove(key);
            if (sent == null)
                continue;
            JSONArray stored = module.optJSONArray(key) != null ? module.getJSONArray(key) : new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject item = sent.getJSONObject(i);
                int position = i;
                for (int j = 0; j < stored.length(); j++)
                    if (!item.optString("id").isEmpty() && item.optString("id").equals(stored.getJSONObject(j).optString("id")))
                        position = j;
                if (position < stored.length())
                    merge(stored.getJSONObject(position), item);
                else
                    stored.put(copy(item));
            }
            giveIds(stored, key.equals("inputs") ? "i" : "o");
            module.put(key, stored);
        }
        merge(module, fields);
    }

    private void removeModule(String id) {
        modules.remove(id);
        programs.remove(id);
        for (Map<String, JSONObject> groups : List.of(pools, gardens))
            for (JSONObject group : groups.values())
                setMember(group, "modules", id, false);
    }

    private void replaceInGroups(String oldId, String newId) {
        for (Map<String, JSONObject> groups : List.of(pools, gardens))
            for (JSONObject group : groups.values())
                if (memberIds(group, "modules").contains(oldId))
                    setMember(group, "modules", newId, true);
    }

    private JSONObject moduleView(JSONObject module) throws JSONException {
        JSONObject view = copy(module);
        view.put("isOnline", module.optBoolean("isOnline", false));
        return view;
    }

    private JSONArray groupsOf(Map<String, JSONObject> groups, String userId, String actingUserId) {
        JSONArray list = new JSONArray();
        List<String> customers = customersOfProfessional.getOrDefault(userId, new ArrayList<>());
        for (JSONObject group : groups.values())
            if (userId.equals(group.optString("owner")) || actingUserId.equals(group.optString("owner")) || customers.contains(group.optString("owner")))
                list.put(copy(group));
        return list;
    }

    private static List<String> memberIds(JSONObject group, String key) {
        List<String> ids = new ArrayList<>();
        JSONArray members = group.optJSONArray(key);
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            ids.add(member != null ? member.optString("id") : members.optString(i));
        }
        return ids;
    }

    /** Members are kept as [{"id": ...}]. */
    private static void setMember(JSONObject group, String key, String id, boolean present) {
        try {
            List<String> ids = memberIds(group, key);
            ids.remove(id);
            if (present)
                ids.add(id);
            JSONArray members = new JSONArray();
            for (String member : ids)
                members.put(new JSONObject().put("id", member));
            group.put(key, members);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray programsOf(String moduleId) {
        return programs.containsKey(moduleId) ? programs.get(moduleId) : new JSONArray();
    }

    private JSONObject findModule(String serialNumber) {
        if (serialNumber == null || serialNumber.isEmpty())
            return null;
        for (JSONObject module : modules.values())
            if (serialNumber.equals(module.optString("serialNumber")))
                return module;
        return null;
    }

    private JSONObject findInput(String id) {
        for (JSONObject module : modules.values()) {
            JSONObject input = findById(module.optJSONArray("inputs"), id);
            if (input != null)
                return input;
        }
        return null;
    }

    private JSONObject findOutput(String id) {
        for (JSONObject module : modules.values()) {
            JSONObject output = findById(module.optJSONArray("outputs"), id);
            if (output != null)
                return output;
        }
        return null;
    }

    private static JSONObject findById(JSONArray items, String id) {
        for (int i = 0; items != null && !id.isEmpty() && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null)
                continue;
            if (id.equals(item.optString("id")))
                return item;
            JSONObject sensor = findById(item.optJSONArray("sensors"), id);
            if (sensor != null)
                return sensor;
        }
        return null;
    }

    private String userIdByEmail(String email) {
        for (JSONObject user : users.values())
            if (user.optString("email").equalsIgnoreCase(email))
                return user.optString("id");
        return null;
    }

    private JSONObject document(String name) {
        return documents.containsKey(name) ? copy(documents.get(name)) : new JSONObject();
    }

    private void addHistory(String key, String isoDate, double value) {
        history.computeIfAbsent(key, k -> new ArrayList<>()).add(new double[]{millis(isoDate), value});
    }

    private List<double[]> historyOf(String key) {
        return history.containsKey(key) ? history.get(key) : new ArrayList<>();
    }

    /**
     * numberOfBar bars from startDate to endDate: the mean of the values in each (null when there
     * is none), or their sum.
     */
    private JSONArray bars(String key, JSONObject body, boolean sum) throws JSONException {
        int count = body.optInt("numberOfBar");
        long start = millis(body.optString("startDate")), end = millis(body.optString("endDate"));
        double[] totals = new double[count];
        int[] counts = new int[count];
        for (double[] value : historyOf(key)) {
            if (value[0] < start || value[0] >= end || end <= start)
                continue;
            int bar = (int) ((value[0] - start) * count / (end - start));
            totals[bar] += value[1];
            counts[bar]++;
        }
        JSONArray bars = new JSONArray();
        for (int i = 0; i < count; i++)
            bars.put(new JSONObject().put("value", sum ? (Object) totals[i] : counts[i] > 0 ? (Object) (totals[i] / counts[i]) : JSONObject.NULL));
        return bars;
    }

    // ----- JSON and HTTP helpers -----------------------------------------------------------------

    private static Reply ok(JSONObject json) {
        return Reply.json(200, json);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("err", new JSONObject().put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void merge(JSONObject target, JSONObject fields) throws JSONException {
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, fields.get(key));
        }
    }

    private static String bearer(Recorded request) {
        String authorization = request.headers.get("authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String now() {
        return iso(System.currentTimeMillis());
    }

    private static String iso(long millis) {
        return isoFormat().format(new Date(millis));
    }

    private static long millis(String iso) {
        try {
            return isoFormat().parse(iso).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Values that are JSON arrays or objects are read as such, the others as strings. */
    private static JSONObject queryFields(String query) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
            Object parsed = value;
            if (value.startsWith("{"))
                parsed = new JSONObject(value);
            else if (value.startsWith("["))
                parsed = new JSONArray(value);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), parsed);
        }
        return fields;
    }

    private static List<byte[][]> multipartParts(byte[] raw, String contentType) {
        List<byte[][]> parts = new ArrayList<>();
        int at = contentType.indexOf("boundary=");
        if (at < 0)
            return parts;
        byte[] delimiter = ("--" + contentType.substring(at + 9)).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(raw, delimiter, headerStart);
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next)
                break;
            byte[] header = java.util.Arrays.copyOfRange(raw, headerStart, headerEnd);
            byte[] content = java.util.Arrays.copyOfRange(raw, headerEnd + 4, next - 2);
            parts.add(new byte[][]{header, content});
            start = next;
        }
        return parts;
    }

    private static JSONObject multipartFields(byte[] raw, String contentType) throws JSONException {
        JSONObject fields = new JSONObject();
        for (byte[][] part : multipartParts(raw, contentType)) {
            String header = new String(part[0], StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(header);
            if (name.find() && !header.contains("filename="))
                fields.put(name.group(1), new String(part[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] multipartFile(byte[] raw, String contentType) {
        for (byte[][] part : multipartParts(raw, contentType))
            if (new String(part[0], StandardCharsets.UTF_8).contains("filename="))
                return part[1];
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Starts the stand-in with one user (arguments: email password) and serves until stopped. */
    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn().start();
        if (args.length >= 2)
            System.out.println("user " + cloud.addUser(args[0], args[1]) + " " + args[0]);
        System.out.println("cloud stand-in on " + cloud.getBaseUrl() + " (set -D" + WebConstants.BASE_URL_PROPERTY + "=" + cloud.getBaseUrl() + ")");
    }
}
