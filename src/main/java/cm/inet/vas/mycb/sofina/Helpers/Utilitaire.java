/*
 * Tells whether a string parses as a JSON array or as a JSON object, judged only by whether the
 * org.json constructor throws.
 */
package cm.inet.vas.mycb.sofina.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilitaire {

    public static boolean isJsonArray(String data) {
        try {
            new JSONArray(data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isJsonObject(String data) {
        try {
            new JSONObject(data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
