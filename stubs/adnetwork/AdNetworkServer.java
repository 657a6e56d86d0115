/*
 * Stand-in for the icon ad network's server, for trying and testing the icon-ad wall here; it
 * serves on this machine only (loopback). Every answer is computed from the request:
 *   GET /<media>/icons?count=N   N ads as JSON (key, title, image), each key new;
 *   GET /img/<key>.png           that ad's placeholder image, one solid colour taken from the key;
 *   GET /<media>/click?key=K     counts the click and answers the ad's landing URL;
 *   GET /lp/<key>                that landing page.
 * A media code has 2 to 63 letters, digits, '_', '-' or '.'. Point the loader at it with the
 * system property jp.maru.mrd.server. Start: java -cp target/classes adnetwork.AdNetworkServer [port]
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdNetworkServer {

    private static final String CODE = "[a-zA-Z0-9_\\-.]{2,63}";

    private final HttpServer server;
    private final AtomicInteger serial = new AtomicInteger();
    public final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    private AdNetworkServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on the port (0 picks a free one). */
    public static AdNetworkServer start(int port) throws IOException {
        return new AdNetworkServer(port);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String query = exchange.getRequestURI().getQuery();
        String value = query == null ? "" : query.substring(query.indexOf('=') + 1);
        if (path.length != 2) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (path[0].equals("img") && path[1].matches(CODE + "-\\d+\\.png")) {
            reply(exchange, 200, "image/png", image(path[1].substring(0, path[1].length() - 4)));
        } else if (path[0].equals("lp")) {
            reply(exchange, 200, "text/html", ("<html><body><h1>Ad " + path[1].replaceAll("[^\\w.-]", "")
                    + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (!path[0].matches(CODE)) {
            reply(exchange, 400, "text/plain", "Bad media code".getBytes(StandardCharsets.UTF_8));
        } else if (path[1].equals("icons") && value.matches("\\d{1,3}")) {
            reply(exchange, 200, "application/json", icons(path[0], Integer.parseInt(value)));
        } else if (path[1].equals("click") && value.matches(CODE + "-\\d+")) {
            clicks.merge(value, 1, Integer::sum);
            reply(exchange, 200, "text/plain", (url() + "lp/" + value).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] icons(String media, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            String key = media + "-" + serial.incrementAndGet();
            json.append(i == 0 ? "" : ",").append("{\"key\":\"").append(key).append("\",\"title\":\"Ad ")
                    .append(key).append("\",\"image\":\"").append(url()).append("img/").append(key).append(".png\"}");
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] image(String key) throws IOException {
        BufferedImage image = new BufferedImage(114, 114, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f));
        graphics.fillRect(0, 0, 114, 114);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdNetworkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Icon ad network stand-in at " + server.url());
    }
}
