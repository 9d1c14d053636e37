/*
 * Stand-in for a Personal Cloud server, for runs and tests on this machine: serves one folder on
 * disk at 127.0.0.1 for one user. POST commands (a JSON body with cmd, username, password, path,
 * token): login answers a fresh token for the right SHA-512 password hash and 401 otherwise;
 * get_folder_info and list_folder_paths answer one line of JSON built from the folder on disk.
 * GET ?cmd=get_file&path=P&token=T streams the file. Any other request needs a token from login.
 *
 * Start: java -cp target/classes standin.PersonalCloudServer FOLDER PORT USER PASSWORD
 * Then sign in to http://127.0.0.1:PORT/ in the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalCloudServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(null|\"((?:[^\"\\\\]|\\\\.)*)\")");

    private final File root;
    private final String user;
    private final String passwordHash;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public PersonalCloudServer(File root, int port, String user, String password) throws IOException {
        this.root = root.getCanonicalFile();
        this.user = user;
        this.passwordHash = sha512(password);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PersonalCloudServer server = new PersonalCloudServer(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("Personal Cloud stand-in serving " + args[0] + " at http://127.0.0.1:" + server.getPort() + "/");
    }

    static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a flat JSON object of strings and nulls. */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            String value = matcher.group(3);
            if (value != null) {
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (c != '\\') {
                        out.append(c);
                        continue;
                    }
                    char next = value.charAt(++i);
                    if (next == 'u') {
                        out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next == 'r' ? '\r' : next);
                    }
                }
                value = out.toString();
            }
            fields.put(matcher.group(1), value);
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The file at an absolute path below the root folder, or null for a missing one or an escape. */
    private File fileOf(String path) throws IOException {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        File file = new File(root, path).getCanonicalFile();
        return file.toPath().startsWith(root.toPath()) && file.exists() ? file : null;
    }

    private String pathOf(File file) {
        String relative = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + relative;
    }

    private String entry(File file) {
        String path = pathOf(file);
        boolean dir = file.isDirectory();
        long length = dir ? 0 : file.length();
        return quote(path) + ":{\"ctime\":" + (file.lastModified() / 1000) + ",\"length\":" + length
                + ",\"isdir\":" + dir + ",\"etag\":" + quote(file.lastModified() + "-" + length)
                + ",\"remoteid\":" + quote((dir ? "d-" : "f-") + Integer.toHexString(path.hashCode())) + "}";
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void send(HttpExchange exchange, int status, String line) throws IOException {
        send(exchange, status, (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
                    }
                }
                File file = fileOf(query.get("path"));
                if (!"get_file".equals(query.get("cmd")) || !tokens.contains(String.valueOf(query.get("token")))) {
                    send(exchange, 401, "Unauthorized");
                } else if (file == null || file.isDirectory()) {
                    send(exchange, 404, "Not found");
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String command = String.valueOf(request.get("cmd"));
            if (command.equals("login")) {
                if (user.equals(request.get("username")) && passwordHash.equals(request.get("password"))) {
                    byte[] bytes = new byte[32];
                    new SecureRandom().nextBytes(bytes);
                    StringBuilder token = new StringBuilder();
                    for (byte b : bytes) {
                        token.append(String.format("%02x", b));
                    }
                    tokens.add(token.toString());
                    send(exchange, 200, token.toString());
                } else {
                    send(exchange, 401, "Unauthorized");
                }
                return;
            }
            if (!tokens.contains(String.valueOf(request.get("token")))) {
                send(exchange, 401, "Unauthorized");
                return;
            }
            File file = fileOf(request.get("path"));
            if (file == null) {
                send(exchange, 404, "Not found");
            } else if (command.equals("get_folder_info")) {
                send(exchange, 200, "{" + entry(file) + "}");
            } else if (command.equals("list_folder_paths") && file.isDirectory()) {
                File[] children = file.listFiles();
                Arrays.sort(children, Comparator.comparing(File::getName));
                List<String> entries = new ArrayList<>();
                for (File child : children) {
                    entries.add(entry(child));
                }
                send(exchange, 200, "{" + String.join(",", entries) + "}");
            } else {
                send(exchange, 400, "Bad request");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }
}
