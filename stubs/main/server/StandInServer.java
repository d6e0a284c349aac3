package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the share / key server that the app reaches at me.galvitix.Defines.SERVER_ROOT
 * ("http://api.photovault.example") and for the share-link prefix of HidelyViewImageActivity
 * ("http://api.example/sharefile/"). The real server can't be had here; this one keeps everything in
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
 * Failures answer a non-zero code: 1 = bad request, 2 = unknown file or auth code.
 *
 * Run: java -cp CLASSES server.StandInServer [port]   (port defaults to 18080)
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 18080;

    private static final int CODE_OK = 0;
    private static final int CODE_BAD_REQUEST = 1;
    private static final int CODE_NOT_FOUND = 2;

    private static final String SHARE_PATH = "/sharefile";
    private static final String AUTH_CODE_PATH = "/hidely/authcode";

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static String sSharePrefix;
    private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, String[]> sKeys = new ConcurrentHashMap<String, String[]>();
    private static final SecureRandom sRandom = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + getPort()
                + ", share links " + sSharePrefix);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with nothing kept. */
    public static synchronized void start(int port) throws IOException {
        stop();
        sFiles.clear();
        sKeys.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SHARE_PATH, new ShareFileHandler());
        server.createContext(AUTH_CODE_PATH, new AuthCodeHandler());
        sExecutor = Executors.newCachedThreadPool();
        server.setExecutor(sExecutor);
        server.start();
        sServer = server;
        String prefix = System.getProperty("hidely.share.prefix");
        if (prefix == null || prefix.length() == 0) {
            prefix = "http://127.0.0.1:" + server.getAddress().getPort() + SHARE_PATH + "/";
        }
        sSharePrefix = prefix;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        if (sExecutor != null) {
            sExecutor.shutdownNow();
            sExecutor = null;
        }
    }

    public static synchronized int getPort() {
        return sServer == null ? -1 : sServer.getAddress().getPort();
    }

    static class ShareFileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(method) && path.equals(SHARE_PATH)) {
                    byte[] fek = hex2bin(queryParams(exchange.getRequestURI().getRawQuery()).get("fek"));
                    byte[] body = readBody(exchange);
                    if (fek == null || fek.length == 0) {
                        sendCode(exchange, CODE_BAD_REQUEST);
                        return;
                    }
                    String name = Base64.getEncoder().encodeToString(fek);
                    sFiles.put(name, body);
                    sendJson(exchange, 200, "{\"code\":" + CODE_OK + ",\"result\":{\"link\":"
                            + jsonString(sSharePrefix + name) + "}}");
                    return;
                }
                String name = path.startsWith(SHARE_PATH + "/") ? path.substring(SHARE_PATH.length() + 1) : "";
                if ("GET".equals(method)) {
                    byte[] data = sFiles.get(name);
                    if (data == null) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, data.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(data);
                    out.close();
                } else if ("DELETE".equals(method)) {
                    if (sFiles.remove(name) != null) {
                        sendCode(exchange, CODE_OK);
                    } else {
                        sendCode(exchange, CODE_NOT_FOUND);
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            } finally {
                exchange.close();
            }
        }
    }

    static class AuthCodeHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                if ("POST".equals(method)) {
                    Map<String, String> form = queryParams(new String(readBody(exchange), "UTF-8"));
                    String pubk = form.get("pubk");
                    String enprik = form.get("enprik");
                    if (pubk == null || enprik == null) {
                        sendCode(exchange, CODE_BAD_REQUEST);
                        return;
                    }
                    String ac = newAuthCode();
                    sKeys.put(ac, new String[] {pubk, enprik});
                    sendJson(exchange, 200, "{\"code\":" + CODE_OK + ",\"result\":{\"ac\":" + jsonString(ac) + "}}");
                } else if ("GET".equals(method)) {
                    String ac = queryParams(exchange.getRequestURI().getRawQuery()).get("ac");
                    String[] pair = ac == null ? null : sKeys.get(ac);
                    if (pair == null) {
                        sendCode(exchange, CODE_NOT_FOUND);
                        return;
                    }
                    sendJson(exchange, 200, "{\"code\":" + CODE_OK + ",\"result\":{\"pubk\":" + jsonString(pair[0])
                            + ",\"enprik\":" + jsonString(pair[1]) + "}}");
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            } finally {
                exchange.close();
            }
        }
    }

    private static String newAuthCode() {
        String ac;
        do {
            ac = String.valueOf(100000 + sRandom.nextInt(900000));
        } while (sKeys.containsKey(ac));
        return ac;
    }

    private static void sendCode(HttpExchange exchange, int code) throws IOException {
        sendJson(exchange, 200, "{\"code\":" + code + "}");
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** name=value pairs of a query string or url-encoded form body. */
    private static Map<String, String> queryParams(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw == null || raw.length() == 0) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] hex2bin(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    private static String jsonString(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }
}
