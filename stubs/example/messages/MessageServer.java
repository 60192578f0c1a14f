// Small working replacement for the message server (messages.example), which can't be had here.
// It keeps its messages in memory, loaded from a JSON array file (messages.json beside it is an
// example); the app reaches it through the JVM's proxy settings http.proxyHost/http.proxyPort.
// Run on its own: MessageServer PORT DATA_FILE (see the README).
package example.messages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageServer {
    private static final int PAGE_SIZE = 6;
    private static final Pattern LIST = Pattern.compile("/userId/([^/]*)/typeId/([^/]*)/page/(\\d+)");

    private final JSONArray messages;
    private final HttpServer server;

    public MessageServer(int port, JSONArray messages) throws IOException {
        this.messages = messages;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Home/Message/getMessageList/", this::getMessageList);
        server.createContext("/Home/Message/setMessageStatus/", this::setMessageStatus);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        new MessageServer(Integer.parseInt(args[0]), new JSONArray(data));
        System.out.println("message server on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    /** GET .../getMessageList//userId/U/typeId/T/page/P: page P of that user's messages of type T. */
    private void getMessageList(HttpExchange exchange) throws IOException {
        Matcher m = LIST.matcher(exchange.getRequestURI().getPath());
        try {
            if (!m.find()) {
                reply(exchange, 404, new JSONObject().put("errno", 1));
                return;
            }
            JSONArray found = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getString("user_id").equals(m.group(1)) && message.getString("type_id").equals(m.group(2))) {
                    found.put(message);
                }
            }
            int from = (Integer.parseInt(m.group(3)) - 1) * PAGE_SIZE;
            JSONArray page = new JSONArray();
            for (int i = Math.max(0, from); i < Math.min(found.length(), from + PAGE_SIZE); i++) {
                page.put(found.get(i));
            }
            reply(exchange, 200, new JSONObject().put("errno", page.length() == 0 ? -1 : 0)
                    .put("nums", found.length()).put("data", page));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** POST .../setMessageStatus/ with messageId, userId, type=delete: removes that message. */
    private void setMessageStatus(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        try {
            for (int i = 0; "delete".equals(form.get("type")) && i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getString("id").equals(form.get("messageId"))
                        && message.getString("user_id").equals(form.get("userId"))) {
                    messages.remove(i);
                    reply(exchange, 200, new JSONObject().put("errno", 0));
                    return;
                }
            }
            reply(exchange, 200, new JSONObject().put("errno", 1).put("errmsg", "no such message"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
