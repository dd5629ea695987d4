/*
 * Stand-in for the app's JSON API server (AppUtils.ApiLink), which can't be had here: a small
 * working server that keeps its accounts, sessions and counters in memory. It answers
 * form-encoded POSTs to <base>/login, /check, /logout and /data with
 * {"result":"OK","data":{...}} or {"result":"ERROR","msg":"..."}.
 * Run: java stubs/ApiServer.java PORT EMAIL:PASSWORD...   (base: http://127.0.0.1:PORT/mobileapp/)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    private final Map<String, String> Passwords = new HashMap<>();
    private final Map<String, Integer> Counters = new HashMap<>();
    /* session -> email */
    private final Map<String, String> Sessions = new HashMap<>();
    public final HttpServer Server;

    public ApiServer(int iPort, String... aAccounts) throws IOException {
        for (String sAccount : aAccounts) {
            int i = sAccount.indexOf(':');
            Passwords.put(sAccount.substring(0, i), sAccount.substring(i + 1));
            Counters.put(sAccount.substring(0, i), 0);
        }
        Server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
        Server.createContext("/", this::handle);
        Server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer Api = new ApiServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("API on http://127.0.0.1:" + Api.Server.getAddress().getPort() + "/mobileapp/");
    }

    private synchronized void handle(HttpExchange Exchange) throws IOException {
        String sPath = Exchange.getRequestURI().getPath();
        String sAction = sPath.substring(sPath.lastIndexOf('/') + 1);
        Map<String, String> Params = parse(new String(Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("POST " + sAction + " " + Params);
        String sReply = answer(sAction, Params);
        int iStatus = 200;
        if (sReply == null) {
            iStatus = 404;
            sReply = "Not found: " + sPath;
        }
        byte[] aBody = sReply.getBytes(StandardCharsets.UTF_8);
        Exchange.getResponseHeaders().set("Content-Type", iStatus == 200 ? "application/json; charset=utf-8" : "text/plain");
        Exchange.sendResponseHeaders(iStatus, aBody.length);
        try (OutputStream Out = Exchange.getResponseBody()) {
            Out.write(aBody);
        }
    }

    /* The JSON reply to an action, or null for an unknown one. */
    private String answer(String sAction, Map<String, String> Params) {
        String sEmail = Sessions.get(Params.get("session"));
        switch (sAction) {
            case "login":
                String sLogin = Params.get("login");
                String sPassword = Passwords.get(sLogin);
                if (sPassword == null || !sPassword.equals(Params.get("password"))) {
                    return error("Wrong email or password");
                }
                String sSession = UUID.randomUUID().toString();
                Sessions.put(sSession, sLogin);
                return ok("\"session\":\"" + sSession + "\",\"counter\":\"" + Counters.get(sLogin) + "\"");
            case "check":
                return sEmail == null ? error("Session expired") : ok("");
            case "logout":
                if (sEmail == null) return error("Session expired");
                Sessions.remove(Params.get("session"));
                return ok("");
            case "data":
                if (sEmail == null) return error("Session expired");
                Counters.put(sEmail, Counters.get(sEmail) + 1);
                return ok("\"counter\":\"" + Counters.get(sEmail) + "\"");
            default:
                return null;
        }
    }

    private static String ok(String sData) {
        return "{\"result\":\"OK\",\"data\":{" + sData + "}}";
    }

    private static String error(String sMessage) {
        return "{\"result\":\"ERROR\",\"msg\":\"" + sMessage + "\"}";
    }

    private static Map<String, String> parse(String sBody) {
        Map<String, String> Params = new HashMap<>();
        for (String sPair : sBody.split("&")) {
            int i = sPair.indexOf('=');
            if (i > 0) Params.put(URLDecoder.decode(sPair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return Params;
    }
}
