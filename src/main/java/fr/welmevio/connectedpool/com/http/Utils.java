package fr.welmevio.connectedpool.com.http;

import org.json.JSONObject;

public class Utils {

    /**
     * Tells whether the key holds a value (a JSON null counts as absent) and, when it does, puts
     * its string form in retour[0]. Objects and arrays are reported too, as their JSON text.
     */
    public static boolean getJSONValue(JSONObject json, String key, String[] retour) {
        if (json == null || key == null || json.isNull(key))
            return false;
        Object value = json.opt(key);
        if (retour != null && retour.length > 0)
            retour[0] = value.toString();
        return true;
    }
}
