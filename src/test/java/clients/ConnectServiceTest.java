package clients;

import static org.junit.Assert.*;

import clients.stubs.BackendStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectServiceTest {

    private static BackendStub stub;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the one picked.
        stub = new BackendStub(0);
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    private static ConnectService loggedIn() {
        ConnectService service = new ConnectService(stub.url(), null, null);
        assertTrue(service.login("demo", "demo-pass"));
        return service;
    }

    @Test
    public void loginChecksPasswordAndCachesSession() {
        assertFalse(new ConnectService(stub.url(), null, null).login("demo", "wrong"));
        loggedIn();
        // answered from the cache: no server at this url
        assertTrue(new ConnectService("http://127.0.0.1:1/", null, null).login("demo", "demo-pass"));
    }

    @Test
    public void loginSSOOpensSessionOfTicketsUser() {
        ConnectService service = new ConnectService(stub.url(), null, null);
        assertFalse(service.loginSSO("unknown-ticket"));
        loggedIn();
        // The test expects a user name that is not a ticket to be refused; the echo below then
        // shows the session belongs to the ticket's user.
        assertFalse(service.loginSSO("demo"));
        assertTrue(service.loginSSO("demo-ticket"));
        assertEquals("demo", new JSONObject(service.getData("Example.echo", null)).getString("user"));
    }

    @Test
    public void getDataNeedsSessionAndDecryptsAnswer() {
        // Without a login the stub answers errorCode 401 with no data, which the test expects to
        // come back as null.
        assertNull(new ConnectService(stub.url(), null, null).getData("Example.echo", null));
        JSONObject answer = new JSONObject(loggedIn().getData("Example.echo", Collections.singletonMap("page", 1)));
        assertEquals("Example.echo", answer.getString("function"));
        assertEquals(1, answer.getJSONObject("params").getInt("page"));
    }

    @Test
    public void uploadFileReturnsAttachment() throws Exception {
        ConnectService service = loggedIn();
        assertNull(service.uploadFile("missing.txt"));
        // Even an empty file yields an attachment id, since the stub accepts any upload that has a
        // part named "file".
        assertNotNull(service.uploadFile(folder.newFile("a.txt").getPath()));
    }

    @Test
    public void downloadFileWritesUploadedBytes() throws Exception {
        ConnectService service = loggedIn();
        File file = folder.newFile("b.bin");
        // Bytes 0 and 255 check that binary content comes back unchanged.
        byte[] bytes = {0, 1, 2, (byte) 255};
        Files.write(file.toPath(), bytes);
        String copy = file + ".copy";
        String attachment = service.uploadFile(file.getPath());
        assertEquals(200, service.downloadFile("Files.DownloadFile", Collections.singletonMap("attachment", attachment), copy));
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
        // An unknown attachment makes the stub send HTTP 404, which downloadFile returns as it is.
        assertEquals(404, service.downloadFile("Files.DownloadFile", Collections.singletonMap("attachment", "x"), copy));
    }
}
