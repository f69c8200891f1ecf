// Stand-in for the ad/launcher kit's ad server, which can't be had: a small HTTP server on loopback.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ad/launcher kit's ad server (the real one can't be had), on loopback only.
 * GET /ads answers the kit's binary stream: the AppController.cacheHeader bytes, then a
 * menu+options part from ads/menu.txt and one ad part per ads/N.headers (body ads/N.png as
 * image/png or ads/N.xhtml as application/vnd.hovr.binary+xhtml). GET /ads/page/NAME answers
 * ads/page-NAME.xhtml. A POST to /ads/NAME is kept in posts and answered with ads/NAME-reply.xhtml,
 * where ${field} takes the posted field's value. ${base} in any file is this server's /ads URL.
 * XHTML files hold one element per line, fields split by '|'; a select's options are label=value.
 *
 * Run: java stubs/servers/AdServer.java [port] (default 8090), from the repository root.
 * From a test: AdServer server = AdServer.start(8090); ... server.stop();
 */
public final class AdServer {
    private static final byte[] HEADER = { 'A', 'D', 0, 1 };
    private static final String XHTML = "application/vnd.hovr.binary+xhtml";

    /** The bodies of the POSTs received, in order, each as path + " " + form data. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final File dir;
    private final String base;

    private AdServer(int port, File dir) throws IOException {
        this.dir = dir;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.base = "http://localhost:" + server.getAddress().getPort() + "/ads";
        server.createContext("/ads", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 picks a free one), with the data files beside this file. */
    public static AdServer start(int port) throws IOException {
        return new AdServer(port, new File(System.getProperty("adserver.dir", "stubs/servers/ads")));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("AdServer on " + s.base);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] reply;
            if ("POST".equals(ex.getRequestMethod())) {
                String data = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String name = path.substring(path.lastIndexOf('/') + 1);
                posts.add(path + " " + data);
                System.out.println("POST " + path + " " + data);
                reply = response(Collections.singletonList(xhtmlPart(new File(dir, name + "-reply.xhtml"), parseForm(data))));
            } else if (path.startsWith("/ads/page/")) {
                String name = path.substring("/ads/page/".length());
                reply = response(Collections.singletonList(xhtmlPart(new File(dir, "page-" + name + ".xhtml"), null)));
            } else if (path.equals("/ads") || path.equals("/ads/")) {
                reply = response(allParts());
            } else {
                reply = null;
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } catch (IOException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private List<byte[]> allParts() throws IOException {
        List<byte[]> parts = new ArrayList<byte[]>();
        List<String> menu = lines(new File(dir, "menu.txt"), null);
        int blank = menu.indexOf("");
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(items);
        List<String> itemLines = menu.subList(blank + 1, menu.size());
        out.writeByte(itemLines.size());
        for (String line : itemLines) {
            String[] f = line.split("\\|", -1);
            out.writeUTF(f[0]);
            out.writeUTF(f[1]);
            out.writeUTF(f[2]);
        }
        parts.add(part(headers(menu.subList(0, blank)), "application/vnd.hovr.menu+options", items.toByteArray()));
        String[] names = dir.list((d, n) -> n.endsWith(".headers"));
        Arrays.sort(names);
        for (String n : names) {
            String stem = n.substring(0, n.length() - ".headers".length());
            Map<String, String> h = headers(lines(new File(dir, n), null));
            File png = new File(dir, stem + ".png");
            if (png.exists()) {
                parts.add(part(h, "image/png", Files.readAllBytes(png.toPath())));
            } else {
                parts.add(part(h, XHTML, xhtml(new File(dir, stem + ".xhtml"), null)));
            }
        }
        return parts;
    }

    private byte[] xhtmlPart(File file, Map<String, String> fields) throws IOException {
        if (!file.exists()) {
            throw new IOException("no " + file);
        }
        return part(new LinkedHashMap<String, String>(), XHTML, xhtml(file, fields));
    }

    /** The binary XHTML body: per line a UTF tag and its UTF fields, an empty UTF tag at the end. */
    private byte[] xhtml(File file, Map<String, String> fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : lines(file, fields)) {
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            out.writeUTF(f[0]);
            if (f[0].equals("select")) {
                out.writeUTF(f[1]);
                out.writeUTF(f[2]);
                out.writeByte(f.length - 3);
                for (int i = 3; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    out.writeUTF(f[i].substring(0, eq));
                    out.writeUTF(f[i].substring(eq + 1));
                }
            } else {
                for (int i = 1; i < f.length; i++) {
                    out.writeUTF(f[i]);
                }
            }
        }
        out.writeUTF("");
        return bytes.toByteArray();
    }

    private static byte[] part(Map<String, String> headers, String type, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
        return bytes.toByteArray();
    }

    private static byte[] response(List<byte[]> parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(HEADER);
        for (byte[] p : parts) {
            bytes.write(p);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> headers(List<String> lines) {
        Map<String, String> h = new LinkedHashMap<String, String>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                h.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return h;
    }

    private List<String> lines(File file, Map<String, String> fields) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                text = text.replace("${" + e.getKey() + "}", e.getValue());
            }
        }
        List<String> out = new ArrayList<String>(Arrays.asList(text.split("\r?\n", -1)));
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    private static Map<String, String> parseForm(String data) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
