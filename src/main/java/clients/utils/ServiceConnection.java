/*
 * Sends POST requests to the base url plus the function name with dots turned into slashes. When
 * both an AES key and an RSA public key are given, the JSON body holds the RSA-encrypted AES key
 * under "key" and the Gson JSON of the params, AES-encrypted, under "data"; otherwise the body is
 * an empty object. sendPostRequest returns the response text, getCodeRequest reads its error code,
 * and sendDownloadRequest saves a body to a file; send failures are logged and give null or -1.
 */
package clients.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;

public class ServiceConnection {

    /**
     * One Jersey client, shared by every request this instance sends.
     */
    private final Client client = Client.create(new DefaultClientConfig());

    public String sendPostRequest(String url, String function, Object params, String aesKey, String rsaPublicKey, String sessionId) {
        try {
            return post(url, function, params, aesKey, rsaPublicKey, sessionId).getEntity(String.class);
        } catch (ClientHandlerException | GeneralSecurityException ex) {
            Logger.getLogger(ServiceConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public String getCodeRequest(String response) {
        try {
            // For {"result":{"mess":{"errorCode":200}}} this gives "200"; a missing path, invalid
            // JSON or a null response gives null.
            return Objects.toString(FunctionCommon.getDataByKeyJson(response, "result.mess.errorCode"), null);
        } catch (JSONException | NullPointerException ex) {
            return null;
        }
    }

    public int sendDownloadRequest(String url, String api, Map<String, Object> params, String aesKey, String rsaPublicKey, String sessionId, String path) {
        try {
            ClientResponse response = post(url, api, params, aesKey, rsaPublicKey, sessionId);
            // Only a 200 body is written, replacing any file at path; on other statuses the file
            // is left as it was and just the status is returned.
            if (response.getStatus() == 200) {
                Files.copy(response.getEntityInputStream(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            }
            response.close();
            return response.getStatus();
        } catch (ClientHandlerException | GeneralSecurityException | IOException ex) {
            Logger.getLogger(ServiceConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;
    }

    private ClientResponse post(String url, String function, Object params, String aesKey, String rsaPublicKey, String sessionId)
            throws GeneralSecurityException {
        JsonObject body = new JsonObject();
        if (aesKey != null && !aesKey.isEmpty() && rsaPublicKey != null && !rsaPublicKey.isEmpty()) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(rsaPublicKey))));
            body.addProperty("key", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey.getBytes(StandardCharsets.UTF_8))));
            // The key must hold the separator as createAesKey's keys do: the part before it is the
            // AES key, the part after it the IV.
            String[] keyIv = aesKey.split("VIAESKEYSPACE");
            body.addProperty("data", AES.getInstance().encrypt(new Gson().toJson(params), keyIv[0], keyIv[1]));
        }
        String strCookie = sessionId != null ? sessionId : "";
        // The base url must end with "/": function "Example.echo" appends "Example/echo". Without
        // a session, session_id and JSESSIONID are sent empty.
        return client.resource(url + function.replace('.', '/')).header("session_id", strCookie)
                .header("Cookie", "JSESSIONID=" + strCookie).type(MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class, body.toString());
    }
}
