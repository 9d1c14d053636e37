package testsupport;

import java.io.File;
import java.net.ServerSocket;

/** Starts and stops the repo's apache2 WebDAV server (dav/dav-server.sh) serving one folder. */
public class DavServer {
    public static final String USER = "tester";
    public static final String PASSWORD = "app-password";

    private final File run;
    public final int port;

    public DavServer(File run, String urlPath, File folder) throws Exception {
        this.run = run;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // apache2 reads the folder as www-data
        for (File dir = folder; dir != null && !dir.getPath().equals("/tmp"); dir = dir.getParentFile()) {
            dir.setReadable(true, false);
            dir.setExecutable(true, false);
        }
        exec("start", run.getPath(), String.valueOf(port), USER, PASSWORD, urlPath, folder.getPath());
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() throws Exception {
        exec("stop", run.getPath());
    }

    private static void exec(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "dav/dav-server.sh";
        System.arraycopy(args, 0, command, 2, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("dav-server.sh " + args[0] + " failed");
        }
    }
}
