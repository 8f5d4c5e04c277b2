/*
 * STAND-IN, not part of the gateway: a small replacement for the two outside servers the gateway
 * talks to, a Web Security Service (WSS, at /wss) and a Web Authentication Service (WAS, at /was).
 * It checks the user:password pairs given on the command line, issues random tickets and session
 * ids that it keeps in memory only (a restart forgets them), and forwards DoService requests to the
 * one secured service URL it is given.
 *
 * Start: java stubs/WssStub.java <port> <secured service URL> <user:password>...
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class WssStub {
    static final String PASSWORD_URN = "urn:opengeospatial:authNMethod:OWS:1.0:password";
    static final String WAS_URN = "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

    static final Set<String> users = ConcurrentHashMap.newKeySet();
    static final Set<String> tickets = ConcurrentHashMap.newKeySet();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static String serviceURL;

    public static void main(String[] args) throws IOException {
        serviceURL = args[1];
        for (int i = 2; i < args.length; i++) {
            users.add(args[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/was", exchange -> handle(exchange, true));
        server.createContext("/wss", exchange -> handle(exchange, false));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("WSS stand-in at http://localhost:" + args[0] + "/wss, WAS stand-in at /was, secured service "
                + serviceURL);
    }

    static void handle(HttpExchange exchange, boolean was) throws IOException {
        try {
            Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String request = params.getOrDefault("REQUEST", "");
            if (was && request.equals("GetTicket")) {
                if (!passwordAccepted(params)) {
                    report(exchange, "AuthenticationFailed", "Wrong user name or password.");
                    return;
                }
                String ticket = UUID.randomUUID().toString();
                tickets.add(ticket);
                answer(exchange, 200, "text/plain", ticket.getBytes(StandardCharsets.UTF_8));
            } else if (!was && request.equals("GetSession")) {
                boolean withTicket = WAS_URN.equals(params.get("AUTHMETHOD")) && tickets.contains(params.get("CREDENTIALS"));
                if (!withTicket && !passwordAccepted(params)) {
                    report(exchange, "AuthenticationFailed", "The credentials were not accepted.");
                    return;
                }
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                answer(exchange, 200, "text/xml", ("<SessionInfo><SessionID>" + session + "</SessionID></SessionInfo>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (!was && request.equals("DoService")) {
                if (!sessions.contains(params.get("SESSIONID"))) {
                    report(exchange, "AuthenticationFailed", "Unknown session.");
                    return;
                }
                forward(exchange, params);
            } else {
                report(exchange, "OperationNotSupported", "Unknown request.");
            }
        } catch (IOException e) {
            report(exchange, "NoApplicableCode", "The secured service could not be reached.");
        }
    }

    static boolean passwordAccepted(Map<String, String> params) {
        String credentials = params.getOrDefault("CREDENTIALS", "");
        return PASSWORD_URN.equals(params.get("AUTHMETHOD")) && users.contains(credentials.replaceFirst(",", ":"));
    }

    /** Calls the secured service and answers with its status, content type and body. */
    static void forward(HttpExchange exchange, Map<String, String> params) throws IOException {
        String pathInfo = params.getOrDefault("PATHINFO", "");
        String url = pathInfo.isEmpty() ? serviceURL : serviceURL.replaceAll("/+$", "") + pathInfo;
        boolean post = "HTTP_POST".equals(params.get("DCP"));
        String query = post ? params.get("QUERYSTRING") : params.get("SERVICEREQUEST");
        if (query != null && !query.isEmpty()) {
            url += "?" + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", params.get("CONTENTTYPE"));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getOrDefault("SERVICEREQUEST", "").getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        answer(exchange, status, connection.getContentType(), in == null ? new byte[0] : in.readAllBytes());
    }

    static void report(HttpExchange exchange, String code, String text) throws IOException {
        answer(exchange, 200, "application/vnd.ogc.se_xml", ("<ExceptionReport version=\"1.0.0\"><Exception exceptionCode=\""
                + code + "\"><ExceptionText>" + text + "</ExceptionText></Exception></ExceptionReport>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
