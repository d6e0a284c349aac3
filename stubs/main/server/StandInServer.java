package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the share / key server that the app reaches at me.galvitix.Defines.SERVER_ROOT
 * ("http://api.photovault.example") and for the share-link prefix of HidelyViewImageActivity
 * ("https://api.example/sharefile/"). The real server can't be had here; this one keeps everything in
 * memory, listens on 127.0.0.1 only and does what the app's network classes expect and no more.
 * Point the app at it with -Dhidely.server.root=http://127.0.0.1:PORT and
 * -Dhidely.share.prefix=http://127.0.0.1:PORT/sharefile/ (the links it hands out use the latter
 * when set, else that same local address).
 *
 * <pre>
 * POST   /sharefile?fek=HEX      keeps the body; {"code":0,"result":{"link": prefix + base64(fek bytes)}}
 * GET    /sharefile/BASE64       the kept file, with Content-Length (404 when unknown)
 * DELETE /sharefile/BASE64       removes it; {"code":0}
 * POST   /hidely/authcode        form fields pubk, enprik; {"code":0,"result":{"ac": new auth code}}
 * GET    /hidely/authcode?ac=AC  {"code":0,"result":{"pubk":..,"enprik":..}}
 * </pre>
 * Failures answer a non-zero code: 1 = empty fek, 2 = unknown file or auth code.
 *
 * Run: java -cp CLASSES server.StandInServer [port]   (port defaults to 18080)
 */
public class StandInServer {
    private static final String SHARE_PATH = "/sharefile";

    private static HttpServer sServer;
    private static String sSharePrefix;
    private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, String[]> sKeys = new ConcurrentHashMap<String, String[]>();
    private static final SecureRandom sRandom = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stand-in server on " + sServer.getAddress() + ", share links " + sSharePrefix);
    }

    /** Starts on 127.0.0.1:port with nothing kept. */
    public static synchronized void start(int port) throws IOException {
        stop();
        sFiles.clear();
        sKeys.clear();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext(SHARE_PATH, new ShareFileHandler());
        sServer.createContext("/hidely/authcode", new AuthCodeHandler());
        sServer.start();
        sSharePrefix = System.getProperty("hidely.share.prefix", "http://127.0.0.1:" + port + SHARE_PATH + "/");
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    static class ShareFileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                byte[] fek = hex2bin(queryParams(exchange.getRequestURI().getRawQuery()).get("fek"));
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (fek.length == 0) {
                    sendCode(exchange, 1);
                    return;
                }
                String name = Base64.getEncoder().encodeToString(fek);
                sFiles.put(name, body);
                sendJson(exchange, "{\"code\":0,\"result\":{\"link\":" + jsonString(sSharePrefix + name) + "}}");
                return;
            }
            String name = exchange.getRequestURI().getPath().substring(SHARE_PATH.length() + 1);
            if ("DELETE".equals(method)) {
                sendCode(exchange, sFiles.remove(name) != null ? 0 : 2);
                return;
            }
            byte[] data = sFiles.get(name);
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            send(exchange, "application/octet-stream", data);
        }
    }

    static class AuthCodeHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = queryParams(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                String ac;
                do {
                    ac = String.valueOf(100000 + sRandom.nextInt(900000));
                } while (sKeys.containsKey(ac));
                sKeys.put(ac, new String[] {form.get("pubk"), form.get("enprik")});
                sendJson(exchange, "{\"code\":0,\"result\":{\"ac\":" + jsonString(ac) + "}}");
                return;
            }
            String[] pair = sKeys.get(queryParams(exchange.getRequestURI().getRawQuery()).get("ac"));
            if (pair == null) {
                sendCode(exchange, 2);
                return;
            }
            sendJson(exchange, "{\"code\":0,\"result\":{\"pubk\":" + jsonString(pair[0])
                    + ",\"enprik\":" + jsonString(pair[1]) + "}}");
        }
    }

    private static void sendCode(HttpExchange exchange, int code) throws IOException {
        sendJson(exchange, "{\"code\":" + code + "}");
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** name=value pairs of a query string or url-encoded form body. */
    private static Map<String, String> queryParams(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return params;
    }

    private static byte[] hex2bin(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String jsonString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
