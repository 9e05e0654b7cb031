// Stand-in for the ad server the SDK talks to: not the real server; a small local HTTP server
// that answers the ad list, serves files (with Range support) and records every request.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdServer {
    public static final String LIST_PATH = "/ads";
    public static final String KEY = "KEYK0123456789ABCDEF";

    /** adsEnabled|clickInApp|refreshEnabled|sortMode|logEnabled */
    public volatile String flags = "1|1|1|1|1";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> ads = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();

    public AdServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void addAd(String entry) {
        ads.add(entry);
    }

    public void serve(String path, byte[] body) {
        served.put(path, body);
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public List<String> requests(String pathPrefix) {
        List<String> result = new ArrayList<String>();
        for (String r : requests()) {
            if (r.startsWith(pathPrefix)) {
                result.add(r);
            }
        }
        return result;
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        byte[] file = served.get(path);
        if (file != null) {
            answerFile(exchange, file);
        } else if (LIST_PATH.equals(path)) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            send(exchange, 200, listBody().getBytes(StandardCharsets.UTF_8));
        } else if (path.substring(path.lastIndexOf('/') + 1).contains(".")) {
            // a file that was never served
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String listBody() {
        List<String> copy;
        synchronized (ads) {
            copy = new ArrayList<String>(ads);
        }
        if (copy.isEmpty()) {
            return "{ADMAKER0}";
        }
        StringBuilder sb = new StringBuilder("{ADMAKER");
        sb.append(url("/count")).append('|').append(url("/stat")).append('|').append(url("/tc"))
                .append("|320_50|").append(flags).append('|')
                .append(url("/request")).append('|').append(url("/wall")).append('|')
                .append(KEY).append('|').append(System.currentTimeMillis() / 1000);
        for (String ad : copy) {
            sb.append(',').append(ad);
        }
        return sb.append('}').toString();
    }

    private void answerFile(HttpExchange exchange, byte[] file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range"); // Headers ignore case
        if (range == null || !range.trim().startsWith("bytes=")) {
            send(exchange, 200, file);
            return;
        }
        String spec = range.trim().substring("bytes=".length());
        int start;
        try {
            start = Integer.parseInt(spec.substring(0, spec.indexOf('-')).trim());
        } catch (RuntimeException e) {
            send(exchange, 200, file); // unreadable range: whole file
            return;
        }
        if (start > file.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        byte[] rest = new byte[file.length - start];
        System.arraycopy(file, start, rest, 0, rest.length);
        if (rest.length > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
        }
        send(exchange, 206, rest);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 means "no body"; 0 would mean chunked
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
