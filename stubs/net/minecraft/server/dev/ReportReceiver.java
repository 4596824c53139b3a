// Stand-in for the mod's report receiver: an HTTP server on 127.0.0.1 that keeps each report it is sent, in memory.
package net.minecraft.server.dev;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportReceiver {
    private final HttpServer server;
    private final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    private ReportReceiver(HttpServer server) {
        this.server = server;
    }

    /** Starts a receiver on a free port of 127.0.0.1. */
    public static ReportReceiver start() throws IOException {
        ReportReceiver receiver = new ReportReceiver(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        receiver.server.createContext("/", receiver::handle);
        receiver.server.start();
        return receiver;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address the mod posts reports to (its alexhorror.reportUrl setting). */
    public String url() {
        return base() + "/report";
    }

    /** The reports received so far: each with its mod, description and report text. */
    public List<JsonObject> reports() {
        return List.copyOf(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/report")) {
            JsonObject report;
            try {
                report = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                report = null;
            }
            if (report == null || !report.has("report") || !report.has("description")) {
                answer(exchange, 400, "{\"error\":\"a report needs a description and a report\"}");
                return;
            }
            reports.add(report);
            int id = reports.size();
            String text = report.get("report").getAsString();
            Console.print("report", "received #" + id + " \"" + report.get("description").getAsString() + "\" (" + text.length() + " chars)");
            JsonObject reply = new JsonObject();
            reply.addProperty("sentToDeveloper", true);
            reply.addProperty("url", base() + "/reports/" + id);
            reply.addProperty("chars", text.length());
            answer(exchange, 200, reply.toString());
        } else if (exchange.getRequestMethod().equals("GET") && path.matches("/reports/\\d+")) {
            int id = Integer.parseInt(path.substring("/reports/".length()));
            if (id >= 1 && id <= reports.size()) answer(exchange, 200, reports.get(id - 1).get("report").getAsString());
            else answer(exchange, 404, "{\"error\":\"no report " + id + "\"}");
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
