/*
 * Wraps a remote service API behind a stateful client. login or loginSSO runs a two-step
 * handshake: it fetches an RSA public key, then sends credentials together with a freshly made AES
 * key, and keeps the RSA key, AES key and session id in instance fields. getData, downloadFile and
 * uploadFile reuse those three fields, so a login must succeed first. Successful logins are cached
 * in static maps shared by every instance and reused for timeOut milliseconds without any network
 * call. Failures come back as false or null, with exceptions logged rather than thrown.
 */
package clients;

import clients.utils.AES;
import clients.utils.FunctionCommon;
import clients.utils.ServiceConnection;
import clients.utils.User;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.MultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectService {

    /**
     * Separator inside aesKey. Each decrypt call splits the key on it and uses pieces 0 and 1, so
     * an aesKey that lacks it makes index 1 throw, which the surrounding catch logs.
     */
    private static final String KEY = "VIAESKEYSPACE";
    /**
     * Cache lifetime in milliseconds: 30 * 60 * 1000 = 1,800,000, which is 30 minutes, unless the
     * constructor receives a non-null value.
     */
    private long timeOut = 30 * 60 * 1000;
    /**
     * Static, so every instance shares one connection helper and one Jersey client.
     */
    private static ServiceConnection connect = new ServiceConnection();
    private static Client client = Client.create(new DefaultClientConfig());
    private String url = "http://10.60.108.86:8591/ServiceMobile_V02/resources/";
    private String appUrl = "http://10.60.108.86:8888/app-view/";
    private String rsaPublicKey = "";
    private String aesKey = "";
    /**
     * Empty until a login succeeds. The public-key request is sent with whatever value it holds at
     * that moment.
     */
    private String sessionId = "";
    /**
     * Static caches keyed by username (user, and password below) and by SSO ticket, visible to all
     * instances.
     */
    private static final Map<String, User> MAP_LOGIN = new HashMap<>();
    private static final Map<String, String> MAP_LOGIN_PASS = new HashMap<>();
    private static final Map<String, User> MAP_LOGIN_SSO = new HashMap<>();

    /**
     * A null timeOut keeps the 30-minute default.
     */
    public ConnectService(String url, String appUrl, Long timeOut) {
        this.url = url;
        this.appUrl = appUrl;
        if (timeOut != null) {
            this.timeOut = timeOut;
        }
    }

    public boolean login(String username, String pass) {
        long currentTime = new Date().getTime();
        User user = MAP_LOGIN.get(username);
        // A cache hit needs an entry younger than timeOut and an identical password. Age counts
        // from the original login, because a hit never refreshes loginTime: logged in at minute 0,
        // a call at minute 20 reuses the session, while a call at minute 31 redoes the handshake.
        if (user != null && currentTime - user.getLoginTime() <= timeOut
                && samePassword(MAP_LOGIN_PASS.get(username), pass)) {
            sessionId = user.getSessionId();
            rsaPublicKey = user.getRsaPublicKey();
            aesKey = user.getAesKey();
            return true;
        }
        // BUOC 1: Lay public key
        String dataRequest = connect.sendPostRequest(url, "Authenticate.getRsaKeyPublic", null, null, null, sessionId);
        String codeError = connect.getCodeRequest(dataRequest);
        if (!"200".equals(codeError)) {
            return false;
        }
        try {
            rsaPublicKey = FunctionCommon.getDataByKeyJson(dataRequest, "result.data.strPublicKey").toString();

            // A new AES key is made for every handshake. It goes with the RSA key into
            // sendPostRequest and is later needed to decrypt the reply.
            aesKey = AES.createAesKey();
            //Create params
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("loginName", username);
            params.put("passWord", FunctionCommon.encrypt(pass));
            params.put("vof2Key", pass);
            //STEP 2: Login
            String strFunction = "Authenticate.login";
            dataRequest = connect.sendPostRequest(url, strFunction, params, aesKey, rsaPublicKey, sessionId);
            String codeErrLogin = connect.getCodeRequest(dataRequest);
            if (!"200".equals(codeErrLogin)) {
                return false;
            }
            // The reply's result.data is ciphertext. It is decrypted with the two pieces of
            // aesKey, and the session id is read from the decrypted JSON.
            String item = FunctionCommon.getItemInJson("result", dataRequest).toString();
            String dataEncrypt = FunctionCommon.getItemInJson("data", item).toString();
            AES aes = AES.getInstance();
            String dataDecrypt = aes.decrypt(dataEncrypt, aesKey.split(KEY)[0], aesKey.split(KEY)[1]);
            if (dataDecrypt == null) {
                return false;
            }
            sessionId = FunctionCommon.getDataByKeyJson(dataDecrypt, "strSessionId").toString();
            System.out.println("------- Login success ! -------");
            // Caching happens only after full success, so a failed attempt leaves the old entries.
            // A successful login with a new password overwrites both the user and the password
            // maps.
            user = new User(username, pass, rsaPublicKey, aesKey, sessionId, currentTime);
            MAP_LOGIN.put(username, user);
            MAP_LOGIN_PASS.put(username, pass);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ConnectService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Compares UTF-8 bytes with MessageDigest.isEqual. Null on either side counts as no match, so
     * a user with no stored password always takes the full handshake.
     */
    private static boolean samePassword(String stored, String supplied) {
        if (stored == null || supplied == null) {
            return false;
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                supplied.getBytes(StandardCharsets.UTF_8));
    }

    public boolean loginSSO(String ticket) {
        long currentTime = new Date().getTime();
        User user = MAP_LOGIN_SSO.get(ticket);
        // Unlike login, there is no password check here; the ticket itself is the cache key.
        if (user != null && currentTime - user.getLoginTime() <= timeOut) {
            sessionId = user.getSessionId();
            rsaPublicKey = user.getRsaPublicKey();
            aesKey = user.getAesKey();
            return true;
        }
        // BUOC 1: Lay public key
        String dataRequest = connect.sendPostRequest(url, "Authenticate.getRsaKeyPublic", null, null, null, sessionId);
        String codeError = connect.getCodeRequest(dataRequest);
        if (!"200".equals(codeError)) {
            return false;
        }
        try {
            rsaPublicKey = FunctionCommon.getDataByKeyJson(dataRequest, "result.data.strPublicKey").toString();

            aesKey = AES.createAesKey();
            //Create params
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("ticket", ticket);
            // Sends appUrl with the ticket in place of credentials; the rest of the flow mirrors
            // login.
            params.put("webUrl", appUrl);
            //STEP 2: Login
            String strFunction = "Authenticate.LoginViaPassport";
            dataRequest = connect.sendPostRequest(url, strFunction, params, aesKey, rsaPublicKey, sessionId);
            String codeErrLogin = connect.getCodeRequest(dataRequest);
            if (!"200".equals(codeErrLogin)) {
                return false;
            }
            String item = FunctionCommon.getItemInJson("result", dataRequest).toString();
            String dataEncrypt = FunctionCommon.getItemInJson("data", item).toString();
            AES aes = AES.getInstance();
            String dataDecrypt = aes.decrypt(dataEncrypt, aesKey.split(KEY)[0], aesKey.split(KEY)[1]);
            if (dataDecrypt == null) {
                return false;
            }
            sessionId = FunctionCommon.getDataByKeyJson(dataDecrypt, "strSessionId").toString();
            System.out.println("------- Login success ! -------");
            // Stored with a null password because this path has none.
            user = new User(ticket, null, rsaPublicKey, aesKey, sessionId, currentTime);
            MAP_LOGIN_SSO.put(ticket, user);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(ConnectService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Sends functionName and params with the current session state and returns the decrypted
     * result.data text. It returns null for any non-200 code or failure.
     */
    public String getData(String functionName, Object params) {
        String result = null;
        try {
            String dataRequest = connect.sendPostRequest(url, functionName, params, aesKey, rsaPublicKey, sessionId);
            String error = connect.getCodeRequest(dataRequest);
            // A null or non-numeric code makes parseInt throw NumberFormatException, which is
            // logged, and the method returns null.
            int errorCode = Integer.parseInt(error);
            if (errorCode == 200) {
                AES aes = AES.getInstance();
                String response = FunctionCommon.getItemInJson("result", dataRequest).toString();
                String dataEncrypt = FunctionCommon.getItemInJson("data", response).toString();
                result = aes.decrypt(dataEncrypt, aesKey.split(KEY)[0], aesKey.split(KEY)[1]);
            }
        } catch (NumberFormatException ex) {
            Logger.getLogger(ConnectService.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(ConnectService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    public int downloadFile(String api, Map<String, Object> params, String path) {
        // Passes the stored session state through and returns the helper's int unchanged.
        return connect.sendDownloadRequest(url, api, params, aesKey, rsaPublicKey, sessionId, path);
    }

    public String uploadFile(String pathFile) {
        try {
            // Returns null for an empty path or a missing file before any request is made.
            if (pathFile == null || pathFile.isEmpty()) {
                return null;
            }
            File file = new File(pathFile);
            if (!file.exists()) {
                return null;
            }
            String API_URL = this.url + "Files/UploadTmpFile";
            WebResource resource = client.resource(API_URL);
            WebResource.Builder builder = resource.getRequestBuilder();
            builder.header("content-type", "multipart/form-data");
            //Set cookie
            String strCookie = sessionId != null ? sessionId : "";
            builder.header("session_id", strCookie);
            builder.header("Cookie", "JSESSIONID=" + strCookie);
            FileDataBodyPart fileDataBodyPart = new FileDataBodyPart("file", file, MediaType.APPLICATION_OCTET_STREAM_TYPE);
            fileDataBodyPart.setContentDisposition(FormDataContentDisposition.name("file").fileName(file.getName()).build());
            JSONObject jsonObj = new JSONObject();
            // The multipart body has a "data" field holding {"type":"5"} and the file part named
            // "file" with its original file name.
            jsonObj.put("type", "5");
            MultiPart multiPart = new FormDataMultiPart().field("data", jsonObj.toString()).bodyPart(fileDataBodyPart);
            multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
            String result = builder.post(String.class, multiPart);
            if (result == null) {
                return null;
            }
            // Parsed with Gson rather than org.json. The reply is expected to hold
            // result.mess.errorCode and result.data.attachment.
            JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject().getAsJsonObject("result");
            // JsonElement.toString yields JSON text, so a numeric 200 gives "200" and matches,
            // while a JSON string value would keep its quotes and not match.
            String error = resultJson.getAsJsonObject("mess").get("errorCode").toString();
            if (!"200".equals(error)) {
                Logger.getLogger(ConnectService.class.getName()).log(Level.WARNING, "uploadFile: {0}", result);
                return null;
            }
            // On success, returns the attachment value from result.data as a plain string.
            return resultJson.getAsJsonObject("data").get("attachment").getAsString();
        } catch (JSONException | JsonSyntaxException | ClientHandlerException | UniformInterfaceException | IllegalArgumentException ex) {
            Logger.getLogger(ConnectService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
