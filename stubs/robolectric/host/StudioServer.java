// Stands in for the studio's web server (schedule.json, price.json) and push registration server, on this machine.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudioServer {
    private static final String DATA = System.getProperty("studio.data", "stubs/robolectric/host/studio");
    private static final Pattern DAY = Pattern.compile("\"@(\\d)\"");
    private static StudioServer shared;

    /** Registration ids the push server accepted. */
    public final List<String> registered = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final String secret;

    public StudioServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload/schedule/schedule.json", e -> answer(e, schedule()));
        server.createContext("/webview/price.json", e -> answer(e, read("price.json")));
        server.createContext("/reg_app_", this::register);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Started once per JVM on a free loopback port; YogaClient's settings point at it. */
    public static synchronized StudioServer forApp() throws IOException {
        if (shared == null) {
            shared = new StudioServer(0, "YOUR_REG_SECRET");
            System.setProperty("yoga.api_url", "http://127.0.0.1:" + shared.port());
            System.setProperty("yoga.push_url", "http://127.0.0.1:" + shared.port());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StudioServer s = new StudioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                System.getProperty("studio.reg_secret", "YOUR_REG_SECRET"));
        System.out.println("Studio server on http://127.0.0.1:" + s.port());
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA, name)), StandardCharsets.UTF_8);
    }

    /** The data file's date keys "@0".."@6" become the dates of this week, Monday to Sunday. */
    private static String schedule() throws IOException {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        Matcher m = DAY.matcher(read("schedule.json"));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String date = monday.plusDays(Integer.parseInt(m.group(1))).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            m.appendReplacement(sb, "\"" + date + "\"");
        }
        return m.appendTail(sb).toString();
    }

    /** POST /reg_app_{app_id}/{reg_id} with s = hex SHA-256 of "reg_id:secret". */
    private void register(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath();
        String regId = path.substring(path.indexOf('/', 1) + 1);
        String s = "";
        for (String pair : new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("s=")) {
                s = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        boolean ok = s.equals(sha256(regId + ":" + secret));
        if (ok) {
            registered.add(regId);
        }
        answer(e, ok ? "{\"result\":\"ok\"}" : "{\"result\":\"error\"}");
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void answer(HttpExchange e, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}
