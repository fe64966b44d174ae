package clients.example;

import clients.ConnectService;

import java.util.Collections;

/** Logs in, calls a back-end function, uploads a file and downloads it again. Args: url user password file. */
public class Example {

    public static void main(String[] args) {
        ConnectService service = new ConnectService(args[0], null, null);
        System.out.println("login: " + service.login(args[1], args[2]));
        System.out.println("getData: " + service.getData("Example.echo", Collections.singletonMap("page", 1)));
        String attachment = service.uploadFile(args[3]);
        System.out.println("uploadFile: " + attachment);
        System.out.println("downloadFile: "
                + service.downloadFile("Files.DownloadFile", Collections.singletonMap("attachment", attachment), args[3] + ".copy"));
    }
}
