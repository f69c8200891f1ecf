/*
 * Stand-in for the backgammon high-score server (the JAD property url), which can't be had.
 * A small HTTP server on loopback: a request to /score with nickName, phone and score, in the
 * query string or the body, is stored and answered "1"; a request missing any of them is
 * answered "0". Each request's fields and its answer are printed.
 *
 * Run: java stubs/servers/ScoreServer.java [port]   (default 8089, as in the JAD's
 * url: http://localhost:8089/score). Tests start it in-process with ScoreServer.start(port).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {

    /** The submissions accepted so far, as "nickName,phone,score". */
    public static final List<String> scores = new ArrayList<String>();

    private ScoreServer() {
    }

    /** Starts the server on the loopback port and gives it back; stop it with server.stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score", ScoreServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1), params);
        String nick = params.get("nickName");
        String phone = params.get("phone");
        String score = params.get("score");
        String answer;
        if (isEmpty(nick) || isEmpty(phone) || isEmpty(score)) {
            answer = "0";
        } else {
            synchronized (scores) {
                scores.add(nick + "," + phone + "," + score);
            }
            answer = "1";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + params + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parse(String query, Map<String, String> params)
            throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("ScoreServer listening on http://localhost:" + port + "/score");
    }
}
