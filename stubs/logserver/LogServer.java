/*
 * Stand-in for the log ingestion server that SmartGrowLogs sends to, which can't be had here.
 * POST /api/logs checks the X-API-Key header and the body, keeps each log with a new id and prints it.
 */
package logserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LogServer {
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String apiKey;

    public LogServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/logs", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            answer(exchange, 401, "Invalid API key");
        } else {
            JsonObject log;
            try {
                log = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                answer(exchange, 400, "Body must be a JSON object");
                return;
            }
            if (!log.has("level") || log.get("level").isJsonNull() || !log.has("message") || log.get("message").isJsonNull()) {
                answer(exchange, 400, "level and message are required");
                return;
            }
            String id = UUID.randomUUID().toString();
            log.addProperty("log_id", id);
            logs.add(log);
            System.out.println("log " + log);
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("log_id", id);
            send(exchange, 200, response);
        }
    }

    private static void answer(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", error);
        send(exchange, status, response);
    }

    private static void send(HttpExchange exchange, int status, JsonObject response) throws IOException {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LogServer server = new LogServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Log server listening on http://127.0.0.1:" + server.getPort() + "/");
    }
}
