// Stand-in for Groq's chat-completions web service (POST /openai/v1/chat/completions, Bearer key): answers on 127.0.0.1 in Groq's format, composing each reply from the request's messages.
package net.minecraft.server.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GroqStandIn implements AutoCloseable {
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern NEVER_NAME = Pattern.compile("never write the name (\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WORD = Pattern.compile("[a-z0-9']+");
    private final HttpServer server;
    private final String apiKey;

    private GroqStandIn(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    /** Starts on 127.0.0.1 at a free port, accepting only this API key. */
    public static GroqStandIn start(String apiKey) throws IOException { return start(apiKey, 0); }

    public static GroqStandIn start(String apiKey, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GroqStandIn standIn = new GroqStandIn(server, apiKey);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "groq-stand-in"); t.setDaemon(true); return t; }));
        Thread starter = new Thread(server::start); // its dispatcher thread takes the daemon flag of the thread that starts it
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return standIn;
    }

    /** The base address to give the mod's Groq setting. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals("/openai/v1/chat/completions")) {
                send(exchange, 404, error("Unknown request URL: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ". Please check the URL for typos, or see the docs at https://console.groq.com/docs/", "unknown_url"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + apiKey) || apiKey == null || apiKey.isBlank()) {
                send(exchange, 401, error("Invalid API Key", "invalid_api_key"));
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, error("Method Not Allowed", "method_not_allowed"));
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, error("We could not parse the JSON body of your request.", "invalid_json"));
                return;
            }
            // Any model name is taken and echoed back, unlike Groq, which refuses models it does
            // not serve; fields other than model and messages, such as stream or max_tokens, are
            // ignored though Groq honours them.
            if (!request.has("model")) {
                send(exchange, 400, error("'model' : property 'model' is missing", null));
                return;
            }
            JsonArray messages = request.has("messages") && request.get("messages").isJsonArray() ? request.getAsJsonArray("messages") : new JsonArray();
            if (messages.isEmpty()) {
                send(exchange, 400, error("'messages' : minimum number of items is 1", null));
                return;
            }
            String reply = compose(messages);
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", reply);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.add("logprobs", null);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            int promptTokens = 0;
            // Usage counts are word counts from the WORD pattern, not the tokenizer counts Groq
            // reports; "Hi there" counts 2.
            for (JsonElement m : messages) promptTokens += words(text(m)).size();
            JsonObject usage = new JsonObject();
            usage.addProperty("prompt_tokens", promptTokens);
            usage.addProperty("completion_tokens", words(reply).size());
            usage.addProperty("total_tokens", promptTokens + words(reply).size());
            JsonObject response = new JsonObject();
            response.addProperty("id", "chatcmpl-" + UUID.randomUUID());
            response.addProperty("object", "chat.completion");
            response.addProperty("created", System.currentTimeMillis() / 1000L);
            response.add("model", request.get("model"));
            response.add("choices", choices);
            response.add("usage", usage);
            JsonObject xGroq = new JsonObject();
            xGroq.addProperty("id", "req_" + UUID.randomUUID().toString().replace("-", ""));
            response.add("x_groq", xGroq);
            send(exchange, 200, response);
        }
    }

    /**
     * A short line made of the last user message: the words it quotes (what the player said) or else
     * its first listed fact, without names the system message forbids; a quoted question stays one.
     */
    static String compose(JsonArray messages) {
        // Composes the reply by fixed rules where Groq runs a language model: with no quotes in
        // the last user message, its first line starting "- ", say "- the player is alone",
        // becomes "you are alone"; a system line "never write the name X" removes every word x.
        Set<String> forbidden = new HashSet<>();
        String lastUser = "";
        for (JsonElement m : messages) {
            String role = m.isJsonObject() && m.getAsJsonObject().has("role") ? m.getAsJsonObject().get("role").getAsString() : "";
            if (role.equals("system")) {
                Matcher never = NEVER_NAME.matcher(text(m));
                while (never.find()) forbidden.add(never.group(1).toLowerCase(Locale.ROOT));
            } else if (role.equals("user")) {
                lastUser = text(m);
            }
        }
        String source = null;
        boolean question = false;
        Matcher quoted = QUOTED.matcher(lastUser);
        while (quoted.find()) source = quoted.group(1);
        if (source != null) {
            question = source.trim().endsWith("?");
        } else {
            for (String line : lastUser.split("\n")) {
                if (line.startsWith("- ")) { source = line.substring(2); break; }
            }
            if (source == null) source = lastUser;
            source = source.toLowerCase(Locale.ROOT).replace("the player's", "your").replace("the player is", "you are")
                    .replace("the player has", "you have").replace("the player", "you");
        }
        List<String> words = new ArrayList<>(words(source));
        words.removeIf(w -> forbidden.contains(w.replaceAll("'.*", "")));
        // Only the last six words are kept: a quoted "where did you go last night friend?" gives
        // "did you go last night friend?".
        if (words.size() > 6) words = words.subList(words.size() - 6, words.size());
        return (String.join(" ", words) + (question ? "?" : "")).trim();
    }

    private static String text(JsonElement message) {
        JsonElement content = message.isJsonObject() ? message.getAsJsonObject().get("content") : null;
        return content != null && content.isJsonPrimitive() ? content.getAsString() : "";
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) out.add(m.group());
        return out;
    }

    private static JsonObject error(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "invalid_request_error");
        if (code != null) error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
