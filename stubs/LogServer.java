// Stand-in for the log and data server that the app calls at Constant's address (the
// wisports.server setting), which can't be had here. Written from the app's calls only:
//   POST /Url/Do/WriteCounter/{AppKey}/{signature}          usage log
//   POST /Url/Do/WriteErrorLog/{AppKey}/{signature}/Android  one crash-folder file
//   POST /Json/DataSrv.Web?...                               data service, body {"Params":[...],"Name":"..."}
// A log body whose signature checks is kept as a file in FOLDER and answered with Code 0.
// Start: java stubs/LogServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LogServer {
    // the sign secret placeholder the client holds
    static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    public static void main(String[] args) throws IOException {
        Path folder = Files.createDirectories(Paths.get(args[1]));
        AtomicInteger kept = new AtomicInteger();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/Url/Do/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // "", Url, Do, kind, AppKey, signature[, Android]
            String[] parts = exchange.getRequestURI().getPath().split("/");
            boolean counter = parts.length == 6 && parts[3].equals("WriteCounter");
            boolean error = parts.length == 7 && parts[3].equals("WriteErrorLog") && parts[6].equals("Android");
            if (!counter && !error) {
                answer(exchange, 404, "{\"Code\":404,\"Msg\":\"no such log: " + parts[parts.length - 1] + "\"}");
            } else if (!parts[5].equals(sign(body.length))) {
                answer(exchange, 200, "{\"Code\":1,\"Msg\":\"wrong signature for " + body.length + " bytes\"}");
            } else {
                String name = parts[3] + "-" + parts[4] + "-" + kept.incrementAndGet();
                Files.write(folder.resolve(name), body);
                answer(exchange, 200, "{\"Code\":0,\"Kept\":\"" + name + "\"}");
            }
        });
        server.createContext("/Json/DataSrv.Web", exchange -> {
            Map<String, String> call = members(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = call.get("Name");
            String params = call.get("Params");
            if (name == null || !name.startsWith("\"") || name.length() < 3) {
                answer(exchange, 200, "{\"Code\":2,\"Msg\":\"no function named\",\"Params\":" + params + "}");
            } else if (params == null || !params.startsWith("[") || params.substring(1).trim().equals("]")) {
                answer(exchange, 200, "{\"Code\":3,\"Msg\":\"no parameters\",\"Name\":" + name + "}");
            } else {
                answer(exchange, 200, "{\"Code\":0,\"Name\":" + name + ",\"Params\":" + params + "}");
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress());
    }

    // md5 of the byte count in decimal, then md5 of that hex followed by the secret
    static String sign(int length) {
        return md5(md5(Integer.toString(length)) + SIGN_SECRET);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // The raw JSON text of each member of a top-level object; empty when the text is no object.
    static Map<String, String> members(String json) {
        Map<String, String> members = new LinkedHashMap<>();
        String text = json.trim();
        if (!text.startsWith("{")) {
            return members;
        }
        int i = 1;
        while (i < text.length()) {
            int keyStart = text.indexOf('"', i);
            if (keyStart < 0) {
                break;
            }
            int keyEnd = end(text, keyStart);
            int valueStart = text.indexOf(':', keyEnd) + 1;
            int valueEnd = end(text, valueStart);
            members.put(text.substring(keyStart + 1, keyEnd - 1), text.substring(valueStart, valueEnd).trim());
            i = valueEnd + 1;
        }
        return members;
    }

    // The index just past the JSON value that starts at from: a string, or anything up to the
    // comma or closing bracket of its own level.
    static int end(String text, int from) {
        int depth = 0;
        boolean inString = false;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0 && text.charAt(from) == '"') {
                        return i + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return text.length();
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
