/*
 * Maps each request number to an HTTP method and a path, and builds Volley WebRequests for them.
 * The base URL is resolved on every call, from a system property or else a string resource, and is
 * joined with the path from the table. A number missing from the table throws
 * IllegalArgumentException. Every create method ends in the four-argument createWebRequest, which
 * sets a 30-second timeout with no retries. The module variant first rewrites relay addresses, and
 * the multipart variant switches the request's body format.
 */
package fr.welmevio.connectedpool.com.web;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Addresses of the cloud web API and the requests the app sends to it, by request number.
 */
public final class WebConstants {

    /**
     * System property that points the app at another cloud, e.g. "http://127.0.0.1:8080". Without
     * it the address is the string resource web_base_url.
     */
    public static final String BASE_URL_PROPERTY = "connectedpool.cloud.url";

    // Request number -> "METHOD path"; the path follows the base URL
    private static final Map<Integer, String> REQUESTS = new HashMap<>();

    static {
        // Numbers with no entry here (35 to 43, 45 to 49, 51, 62, 63, 70, 72) are unknown and make
        // getRequest throw. Each value holds the method and the path, split at the first space.
        REQUESTS.put(1, "POST /oauth/token");
        REQUESTS.put(2, "POST /api/getModule");
        REQUESTS.put(3, "POST /api/createCustomer");
        REQUESTS.put(4, "POST /api/reportModuleSent");
        REQUESTS.put(5, "POST /api/updateModuleStatus");
        REQUESTS.put(6, "POST /api/getPools");
        REQUESTS.put(7, "POST /api/setModuleWinteringState");
        REQUESTS.put(8, "POST /api/reportManualCommand");
        REQUESTS.put(9, "POST /api/getUser");
        REQUESTS.put(10, "POST /api/addModuleToUser");
        REQUESTS.put(11, "POST /api/replaceModule");
        REQUESTS.put(12, "POST /api/removeModuleFromUser");
        REQUESTS.put(13, "POST /api/updateModuleLocation");
        REQUESTS.put(14, "POST /api/getModulePrograms");
        REQUESTS.put(15, "POST /api/registerPushToken");
        REQUESTS.put(16, "POST /api/unregisterPushToken");
        REQUESTS.put(17, "POST /api/addModuleToGarden");
        REQUESTS.put(18, "POST /api/removeModuleFromGarden");
        REQUESTS.put(19, "POST /api/updateInput");
        REQUESTS.put(20, "POST /api/updateUser");
        REQUESTS.put(21, "POST /api/reportInputCalibration");
        REQUESTS.put(22, "POST /api/updateModule");
        REQUESTS.put(23, "POST /api/requestNewPassword");
        REQUESTS.put(24, "POST /api/resetInputData");
        REQUESTS.put(25, "POST /api/addLinkedModules");
        REQUESTS.put(26, "POST /api/sendIpxData");
        REQUESTS.put(27, "POST /api/updatePrograms");
        REQUESTS.put(28, "GET /api/getSensorsConfigurationPresets");
        REQUESTS.put(29, "GET /api/getBlacklist");
        REQUESTS.put(30, "GET /api/getVariableSpeedPumpPresets");
        REQUESTS.put(31, "POST /api/reportProgramsSent");
        REQUESTS.put(32, "POST /api/getDocumentUrl");
        REQUESTS.put(33, "POST /api/getInputComputedData");
        REQUESTS.put(34, "POST /api/updateModuleAutomaticWaterBudget");
        REQUESTS.put(44, "GET /privacy-policy");
        REQUESTS.put(50, "POST /api/exportInputData");
        REQUESTS.put(52, "POST /api/updatePool");
        REQUESTS.put(53, "POST /api/addPoolToUser");
        REQUESTS.put(54, "POST /api/getCustomer");
        REQUESTS.put(55, "POST /api/getPoolStatus");
        REQUESTS.put(56, "POST /api/executeNextWaterChemistryCorrectionProtocolStep");
        REQUESTS.put(57, "POST /api/preventWaterChemistryCorrectionProtocolTriggering");
        REQUESTS.put(58, "POST /api/resetWaterState");
        REQUESTS.put(59, "POST /api/restartWaterChemistryCorrectionProtocolTriggering");
        REQUESTS.put(60, "POST /api/cancelCurrentWaterChemistryCorrectionProtocol");
        REQUESTS.put(61, "POST /api/addModuleToPool");
        REQUESTS.put(64, "GET /api/getTemperatureSchedulesPresets");
        REQUESTS.put(65, "POST /api/removeModuleFromPool");
        REQUESTS.put(66, "POST /api/getGardens");
        REQUESTS.put(67, "POST /api/updateGarden");
        REQUESTS.put(68, "POST /api/addGardenToUser");
        REQUESTS.put(69, "POST /api/addPoolToGarden");
        REQUESTS.put(71, "POST /api/getGardenStatus");
        REQUESTS.put(73, "POST /api/getOutputActivationHistory");
    }

    /**
     * Only static members; no instance is ever made.
     */
    private WebConstants() {
    }

    /**
     * Scheme, host and port of the cloud, without a trailing slash.
     */
    public static String getBaseUrl(Context context) {
        // The property is read on every call, so setting it at runtime changes every later URL; an
        // empty value counts as unset.
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (url == null || url.isEmpty())
            url = context.getString(R.string.web_base_url);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Host and port of the cloud, as written into the controllers and used by the module relay.
     */
    public static String getDomain(Context context) {
        return URI.create(getBaseUrl(context)).getRawAuthority();
    }

    public static String getUrl(int requestNo) {
        return getBaseUrl(App.getInstance()) + getPath(requestNo);
    }

    public static String getAvatarUrl(Context context, String userId) {
        // userId is placed into the path as given, without URL encoding.
        return getBaseUrl(context) + "/api/users/" + userId + "/avatar";
    }

    public static Set<Integer> getRequestNumbers() {
        // Callers get a read-only view of the table's keys.
        return Collections.unmodifiableSet(REQUESTS.keySet());
    }

    public static String getPath(int requestNo) {
        return getRequest(requestNo)[1];
    }

    /**
     * The Volley method (Request.Method) of a numbered request.
     */
    public static int getMethod(int requestNo) {
        // Any method word other than "GET" maps to POST. So request 44 is a GET, and every other
        // entry with "POST" is a POST.
        return "GET".equals(getRequest(requestNo)[0]) ? Request.Method.GET : Request.Method.POST;
    }

    private static String[] getRequest(int requestNo) {
        String request = REQUESTS.get(requestNo);
        if (request == null)
            throw new IllegalArgumentException("Unknown web request " + requestNo);
        // The limit of 2 keeps everything after the first space as the path.
        return request.split(" ", 2);
    }

    public static WebRequest createWebRequest(int requestNo, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Method and URL both come from the table entry of requestNo.
        return createWebRequest(getMethod(requestNo), getUrl(requestNo), listener, errorListener);
    }

    public static WebRequest createWebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        WebRequest request = new WebRequest(method, url, listener, errorListener);
        // One attempt: a POST sent twice would be applied twice
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    /**
     * Requests to a controller, straight or relayed by the cloud. The relay address is written
     * with https; it follows the scheme of the configured base URL instead.
     */
    public static WebRequest createModuleWebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String relay = "https://" + getDomain(App.getInstance());
        if (url.startsWith(relay + "/"))
            url = getBaseUrl(App.getInstance()) + url.substring(relay.length());
        return createWebRequest(method, url, listener, errorListener);
    }

    /**
     * A request whose params and file (WebRequest.setFile) are sent as multipart/form-data.
     */
    public static WebRequest createMultiPartRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        WebRequest request = createWebRequest(method, url, listener, errorListener);
        // WebRequest reads this flag for its content type and body. It has an effect only for
        // methods that send a body.
        request.setMultiPart(true);
        return request;
    }
}
