// Stand-in for the update server, which can't be had here: serves the files of a folder on 127.0.0.1.
// GET /update-tv answers the folder's bundle (update-tv.json), any other path the file of that name (the APK),
// 404 where there is none. Each request's path and its ai, channel and ver headers are logged.
// Run: java updateserver.UpdateServer FOLDER PORT (the README's start command runs it in-process).
package updateserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Path folder;
    private final HttpServer server;

    public UpdateServer(Path folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        String line = exchange.getRequestMethod() + " " + path + " ai=" + headers.getFirst("ai")
            + " channel=" + headers.getFirst("channel") + " ver=" + headers.getFirst("ver");
        log.add(line);
        System.out.println("update-server: " + line);
        Path file = folder.resolve(path.equals("/update-tv") ? "update-tv.json" : path.substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(Paths.get(args[0]), Integer.parseInt(args[1]));
    }
}
