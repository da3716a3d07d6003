// Stand-in for the app's S3 video bucket: a temp folder with a tiny video per asana and thumbs.zip, served over HTTP on 127.0.0.1 (s3.root, s3.endpoint).
package host;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.evvavo.yogapractika.R;

public class VideoBucket {
    public static final String NAME = "example-videos-bucket";
    public static final int VIDEO_BYTES = 3000;
    private static HttpServer server;

    /**
     * Lays the bucket (per asana id <id>.mp4 and thumbs.zip of <id>.jpg plus one entry,
     * ../outside.jpg, that points outside the folder it is unpacked into) and serves it; returns the bucket folder.
     */
    public static File lay(Context context) throws Exception {
        File root = Files.createTempDirectory("s3").toFile();
        File bucket = new File(root, NAME);
        bucket.mkdirs();
        JSONArray asanas;
        try (InputStream in = context.getResources().openRawResource(R.raw.asanas)) {
            asanas = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bucket, "thumbs.zip")))) {
            for (int i = 0; i < asanas.length(); i++) {
                String id = asanas.getJSONObject(i).getString("id");
                Files.write(new File(bucket, id + ".mp4").toPath(), new byte[VIDEO_BYTES]);
                zip.putNextEntry(new ZipEntry(id + ".jpg"));
                zip.write(ExpansionFile.jpeg(new Color(200, 30 * i, 60)));
            }
            zip.putNextEntry(new ZipEntry("../outside.jpg"));
            zip.write(ExpansionFile.jpeg(Color.RED));
        }
        System.setProperty("s3.root", root.getPath());
        System.setProperty("s3.endpoint", "http://127.0.0.1:" + serve().getAddress().getPort());
        return bucket;
    }

    private static synchronized HttpServer serve() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File file = new File(System.getProperty("s3.root"), exchange.getRequestURI().getPath());
                    // Each found file goes back whole with status 200 and any Range header is
                    // ignored, unlike S3, which answers a range request with 206 and only the
                    // asked bytes; a missing file gets a bare 404 with no body, where S3 sends an
                    // XML error document.
                    if (!file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    exchange.close();
                }
            });
            server.start();
        }
        return server;
    }
}
