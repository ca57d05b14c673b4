// Stand-in for the game's asset web server, which is not part of this project: it lists the files
// of one folder at /api/assets.php and serves each at /assets/<path>, as the client reads them.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

public class AssetServerStandIn {
    private final HttpServer http;

    public AssetServerStandIn(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        // A JSON object whose keys are the relative paths of the files; the values are their sizes.
        http.createContext("/api/assets.php", ex -> {
            StringBuilder json = new StringBuilder("{");
            try (Stream<Path> files = Files.walk(root)) {
                Iterator<Path> it = files.filter(Files::isRegularFile).sorted().iterator();
                while (it.hasNext()) {
                    Path f = it.next();
                    if (json.length() > 1) json.append(',');
                    json.append('"').append(root.relativize(f).toString().replace('\\', '/')).append("\":").append(Files.size(f));
                }
            }
            answer(ex, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/assets/", ex -> {
            Path f = root.resolve(ex.getRequestURI().getPath().substring("/assets/".length())).normalize();
            if (f.startsWith(root) && Files.isRegularFile(f)) answer(ex, 200, Files.readAllBytes(f));
            else answer(ex, 404, new byte[0]);
        });
        http.start();
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        http.stop(0);
    }
}
