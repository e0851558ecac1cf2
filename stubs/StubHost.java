/*
 * Stand-in for the web host and the radio station that the app's tracks point at, which can't be
 * had here. It serves the files under stubs/www on this machine (tracks, M3U and PLS playlists, the
 * station's 7.html status page) and a live stream at /live, an endless audio/mpeg body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class StubHost implements HttpHandler {
    public static final int PORT = Integer.getInteger("stubhost.port", 8089);

    private static HttpServer server;

    /**
     * Starts the host once; later calls do nothing. Each Robolectric sandbox loads this class
     * anew, so a port already taken means a host is serving.
     */
    public static synchronized void start(File root) throws IOException {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                return;
            }
            server.createContext("/", new StubHost(root));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/www"));
    }

    private final File root;

    private StubHost(File root) {
        this.root = root;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        try {
            if (path.equals("/live")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 0);
                // Unlike a station's live stream, which keeps sending real MPEG audio, this body
                // carries 4096-byte blocks of blank bytes and ends after 256 of them, about 1 MB
                // over at least 12.8 seconds, given the 50 ms pauses.
                byte[] frame = new byte[4096];
                for (int i = 0; i < 256; i++) {
                    out.write(frame);
                    out.flush();
                    Thread.sleep(50);
                }
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (InterruptedException | IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static String type(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }
}
