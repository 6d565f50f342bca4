package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app server that serves the web apps and their cache-buster manifests, which
 * cannot be had here: HTTP on loopback, each GET answered with the file at the request's path
 * under a folder, and the cache manager's batch POST answered from the manifests in that folder.
 * Start: java -cp target/classes appserver.AppServer PORT FOLDER
 */
public class AppServer implements HttpHandler {

    private static final String MANIFEST = "sap-ui-cachebuster-info.json";

    private final File folder;

    public AppServer(File folder) {
        this.folder = folder;
    }

    /**
     * Port 0 takes any free port; the returned server tells which.
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new AppServer(folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/" + MANIFEST)) {
            body = batch(new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            File file = new File(folder, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", (type != null) ? type : "text/plain");
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The body names one app URL a line; each app whose manifest is in the folder answers under
     * its URL as posted.
     */
    private String batch(String postBody) throws IOException {
        StringBuilder json = new StringBuilder("{\"batch\":\"true\"");
        for (String appUrl : postBody.split("\n")) {
            if (appUrl.isEmpty()) {
                continue;
            }
            File manifest = new File(folder, URI.create(appUrl).getPath() + MANIFEST);
            if (manifest.isFile()) {
                json.append(",\"").append(appUrl.replace("\\", "\\\\").replace("\"", "\\\"")).append("\":")
                    .append(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"));
            }
        }
        return json.append("}").toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
