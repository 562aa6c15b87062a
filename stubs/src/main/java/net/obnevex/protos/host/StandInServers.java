// Stand-ins on this machine for the chat server (a language model) and the platform's broker endpoint.
package net.obnevex.protos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServers {

    private StandInServers() {
    }

    /**
     * A chat server that answers with the last message of the request: that message itself when it is a
     * JSON object, so that a user can type the model's structured answer, else a "message" answer holding its text.
     */
    public static HttpServer startChat(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            JSONObject request = new JSONObject(read(exchange));
            JSONArray messages = request.optJSONArray("messages");
            if (messages == null || messages.isEmpty()) {
                respond(exchange, 400, "{\"error\": \"no messages\"}");
                return;
            }
            String text = messages.getJSONObject(messages.length() - 1).getString("content");
            JSONObject content;
            try {
                content = new JSONObject(text);
            } catch (JSONException e) {
                content = new JSONObject().put("category", "message").put("message", text);
            }
            JSONObject answer = new JSONObject()
                    .put("model", request.optString("model"))
                    .put("message", new JSONObject().put("role", "assistant").put("content", content.toString()))
                    .put("done", true);
            respond(exchange, 200, answer.toString());
        });
        server.start();
        return server;
    }

    /** The broker: POST /broker/publish queues a message's JSON, GET /broker/peek?timeout=ms takes the oldest. */
    public static HttpServer startBroker(int port) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/broker/publish", exchange -> {
            queue.add(read(exchange));
            respond(exchange, 200, null);
        });
        server.createContext("/broker/peek", exchange -> {
            long timeout = Long.parseLong(exchange.getRequestURI().getQuery().replace("timeout=", ""));
            String message;
            try {
                message = queue.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                message = null;
            }
            respond(exchange, message == null ? 204 : 200, message);
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
