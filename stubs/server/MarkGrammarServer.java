// Stand-in for the app's server (api_markGrammar.php, which can't be had here), on the JDK's HTTP server: a POST
// with myID 0 registers a new user under the next free id; a POST with another id stores its mark. Both answer
// {"myID": id}. Run: java -cp target/classes server.MarkGrammarServer PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MarkGrammarServer {
    public static final String PATH = "/api_markGrammar.php";

    private final TreeMap<Integer, String> marks = new TreeMap<>();
    private final HttpServer server;

    private MarkGrammarServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one). */
    public static MarkGrammarServer start(int port) throws IOException {
        return new MarkGrammarServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("listening at " + start(Integer.parseInt(args[0])).address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public synchronized boolean holds(int id) {
        return marks.containsKey(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int id = Integer.parseInt(form.getOrDefault("myID", "0"));
        synchronized (this) {
            if (id == 0) {
                id = marks.isEmpty() ? 1 : marks.lastKey() + 1;
            }
            marks.put(id, form.getOrDefault("mark", ""));
        }
        byte[] body = ("{\"myID\": " + id + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
