/*
 * JSON lookups with org.json, plus a Base64 SHA-256 digest of a password; each JSON method parses
 * the text anew and throws JSONException on invalid JSON.
 */
package clients.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONObject;

public class FunctionCommon {

    public static Object getItemInJson(String key, String json) {
        return new JSONObject(json).get(key);
    }

    /** The value at a dotted path such as "result.data.strPublicKey", or null. */
    public static Object getDataByKeyJson(String json, String dottedPath) {
        // "result.mess.errorCode" becomes the JSON Pointer "/result/mess/errorCode"; a missing
        // step gives null.
        return new JSONObject(json).optQuery("/" + dottedPath.replace('.', '/'));
    }

    public static String encrypt(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }
}
