/*
 * Stand-in for the back-end server, which can't be had here: serves on 127.0.0.1 the protocol of ConnectService.
 */
package clients.stubs;

import clients.utils.AES;
import clients.utils.FunctionCommon;

import com.sun.jersey.core.util.ReaderWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class BackendStub {

    private static final String ROOT = "/ServiceMobile_V02/resources/";
    private final Properties accounts = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final KeyPair keyPair;
    private final HttpServer server;

    public BackendStub(int port) throws IOException, GeneralSecurityException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/accounts.properties"))) {
            accounts.load(in);
        }
        keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Back-end stand-in at " + new BackendStub(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String function = exchange.getRequestURI().getPath().substring(ROOT.length());
        String user = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("session_id")));
        try {
            if (function.equals("Authenticate/getRsaKeyPublic")) {
                String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
                answer(exchange, 200, new JSONObject().put("strPublicKey", publicKey));
            } else if (user == null && function.equals("Files/DownloadFile")) {
                send(exchange, 401, new byte[0]);
            } else if (user == null && !function.startsWith("Authenticate/")) {
                answer(exchange, 401, null);
            } else if (function.equals("Files/UploadTmpFile")) {
                String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
                String id = UUID.randomUUID().toString();
                for (MIMEPart part : new MIMEMessage(exchange.getRequestBody(), boundary).getAttachments()) {
                    if (part.getHeader("Content-Disposition").get(0).contains("name=\"file\"")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        ReaderWriter.writeTo(part.readOnce(), out);
                        files.put(id, out.toByteArray());
                    }
                }
                answer(exchange, files.containsKey(id) ? 200 : 400, new JSONObject().put("attachment", id));
            } else {
                JSONObject request = new JSONObject(new JSONTokener(exchange.getRequestBody()));
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(request.getString("key")));
                String[] keyIv = new String(aesKey, StandardCharsets.UTF_8).split("VIAESKEYSPACE");
                AES aes = AES.getInstance();
                Object params = new JSONTokener(aes.decrypt(request.getString("data"), keyIv[0], keyIv[1])).nextValue();
                JSONObject data;
                if (function.startsWith("Authenticate/")) {
                    user = authenticate(function, (JSONObject) params);
                    data = new JSONObject().put("strSessionId", UUID.randomUUID().toString());
                    if (user != null) {
                        sessions.put(data.getString("strSessionId"), user);
                    }
                } else if (function.equals("Files/DownloadFile")) {
                    byte[] file = files.get(((JSONObject) params).optString("attachment"));
                    send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                    return;
                } else {
                    data = new JSONObject().put("function", function.replace('/', '.')).put("user", user).put("params", params);
                }
                answer(exchange, user == null ? 401 : 200, user == null ? null : aes.encrypt(data.toString(), keyIv[0], keyIv[1]));
            }
        } catch (GeneralSecurityException | RuntimeException ex) {
            answer(exchange, 400, null);
        }
    }

    private String authenticate(String function, JSONObject login) throws GeneralSecurityException {
        if (function.equals("Authenticate/LoginViaPassport")) {
            return accounts.getProperty("ticket." + login.optString("ticket"));
        }
        String name = login.optString("loginName");
        String password = accounts.getProperty("user." + name);
        return password != null && FunctionCommon.encrypt(password).equals(login.optString("passWord")) ? name : null;
    }

    private static void answer(HttpExchange exchange, int errorCode, Object data) throws IOException {
        JSONObject mess = new JSONObject().put("errorCode", errorCode);
        JSONObject result = new JSONObject().put("mess", mess).put("data", data == null ? JSONObject.NULL : data);
        send(exchange, 200, new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
