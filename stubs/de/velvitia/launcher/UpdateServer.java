// Stand-in for the update server: a small HTTP server on 127.0.0.1 with no key of the launcher.
package de.velvitia.launcher;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

/**
 * Stand-in for the update server: a small HTTP server on 127.0.0.1. It answers the version request
 * (POST /wp-json/glx/v1/version with {"produkt": ...}) with the version info it holds for that
 * product, and GET requests with the files it holds. It has no key of the launcher.
 */
public final class UpdateServer implements AutoCloseable {
    /** Version info per product, as the server sends it. */
    public final Map<String, JSONObject> versionen = new ConcurrentHashMap<>();
    /** Files by path. */
    public final Map<String, byte[]> dateien = new ConcurrentHashMap<>();
    /** The bodies of the version requests received. */
    public final List<String> anfragen = new CopyOnWriteArrayList<>();
    /** Status of every answer while not 0, as a failing server gives it. */
    public volatile int stoerung;
    private final HttpServer server;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] antwort = "{}".getBytes("UTF-8");
            int status = 404;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                String pfad = ex.getRequestURI().getPath();
                if (stoerung != 0) {
                    status = stoerung;
                } else if ("POST".equals(ex.getRequestMethod()) && pfad.equals("/wp-json/glx/v1/version")) {
                    anfragen.add(b.toString("UTF-8"));
                    JSONObject v = versionen.get(new JSONObject(b.toString("UTF-8")).optString("produkt"));
                    if (v != null) { status = 200; antwort = v.toString().getBytes("UTF-8"); }
                } else if ("GET".equals(ex.getRequestMethod()) && dateien.containsKey(pfad)) {
                    status = 200;
                    antwort = dateien.get(pfad);
                }
            } catch (Exception e) {
                status = 400;
            }
            ex.sendResponseHeaders(status, antwort.length);
            try (OutputStream aus = ex.getResponseBody()) { aus.write(antwort); }
        });
        server.start();
    }

    /** Base address, e.g. http://127.0.0.1:40123 */
    public String adresse() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }
}
