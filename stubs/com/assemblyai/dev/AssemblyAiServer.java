// Stand-in for AssemblyAI's web API on 127.0.0.1: upload (/v2/upload), transcripts (/v2/transcript, GET /v2/transcript/{id}) and the sync call (/v1/transcribe), in AssemblyAI's JSON format. The words are read back from the stand-in voice chat's audio: each non-zero 16-bit sample of the WAV's PCM data is one byte of the spoken UTF-8 text.
package com.assemblyai.dev;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import net.minecraft.server.dev.Console;

public final class AssemblyAiServer {
    /** The setting the mod reads for AssemblyAI's address. */
    public static final String PROPERTY = "alexhorror.assemblyai.url";
    private static final String NOT_AUDIO = "Transcoding failed. File does not appear to contain audio. File type is application/octet-stream (data).";
    private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> TRANSCRIPTS = new ConcurrentHashMap<>();
    private static String base;

    private AssemblyAiServer() {
    }

    /** Starts the server and points the mod at it, unless the setting already names an address; returns the address in use. */
    public static synchronized String startIfUnset() {
        if (System.getProperty(PROPERTY) == null) System.setProperty(PROPERTY, start());
        return System.getProperty(PROPERTY);
    }

    /** Starts the server (once) on a free port of 127.0.0.1 and returns its address. */
    public static synchronized String start() {
        if (base != null) return base;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/v2/upload", ex -> handle(ex, AssemblyAiServer::upload));
            server.createContext("/v2/transcript", ex -> handle(ex, AssemblyAiServer::transcript));
            server.createContext("/v1/transcribe", ex -> handle(ex, AssemblyAiServer::sync));
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "assemblyai-stand-in"); t.setDaemon(true); return t; }));
            Thread starter = new Thread(server::start); // the server's dispatcher thread takes the daemon flag of the thread that starts it
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            return base;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Handler {
        void handle(HttpExchange ex, byte[] body) throws IOException;
    }

    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            Console.print("assemblyai", ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " (" + body.length + " bytes)");
            String key = ex.getRequestHeaders().getFirst("authorization");
            // Any non-blank authorization header passes, so every key works here, whereas the real
            // AssemblyAI API answers 401 to keys it does not know.
            if (key == null || key.isBlank()) {
                reply(ex, 401, error("Authentication error, API token missing/invalid"));
                return;
            }
            handler.handle(ex, body);
        }
    }

    private static void upload(HttpExchange ex, byte[] body) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) { reply(ex, 405, error("Method not allowed")); return; }
        String id = UUID.randomUUID().toString();
        UPLOADS.put(id, body);
        JsonObject out = new JsonObject();
        out.addProperty("upload_url", base + "/v2/upload/" + id);
        reply(ex, 200, out);
    }

    private static void transcript(HttpExchange ex, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && path.startsWith("/v2/transcript/")) {
            JsonObject found = TRANSCRIPTS.get(path.substring("/v2/transcript/".length()));
            reply(ex, found == null ? 404 : 200, found == null ? error("Transcript lookup error, transcript id not found") : found);
            return;
        }
        if (!ex.getRequestMethod().equals("POST") || !path.equals("/v2/transcript")) { reply(ex, 404, error("Not found")); return; }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(ex, 400, error("Invalid JSON body"));
            return;
        }
        if (!request.has("audio_url")) { reply(ex, 400, error("audio_url is required")); return; }
        String audioUrl = request.get("audio_url").getAsString();
        // Only audio uploaded to this server can be read, so an outside audio_url always yields an
        // error transcript; AssemblyAI instead downloads from the given URL.
        byte[] audio = audioUrl.startsWith(base + "/v2/upload/") ? UPLOADS.get(audioUrl.substring(audioUrl.lastIndexOf('/') + 1)) : null;
        JsonObject done = audio == null ? failed("Download error, unable to download " + audioUrl) : transcribe(audio);
        String id = UUID.randomUUID().toString();
        done.addProperty("id", id);
        done.addProperty("audio_url", audioUrl);
        TRANSCRIPTS.put(id, done);
        // The transcript is finished before it is stored, so the first GET already returns
        // completed, whereas AssemblyAI moves a new transcript through queued and processing over
        // time.
        JsonObject queued = done.deepCopy();
        queued.addProperty("status", "queued");
        queued.add("text", null);
        queued.add("confidence", null);
        reply(ex, 200, queued);
    }

    private static void sync(HttpExchange ex, byte[] body) throws IOException {
        long started = System.currentTimeMillis();
        String type = ex.getRequestHeaders().getFirst("content-type");
        byte[] audio = type != null && type.contains("boundary=") ? part(body, type.substring(type.indexOf("boundary=") + 9), "audio") : null;
        if (audio == null) { reply(ex, 400, error("An audio file is required")); return; }
        JsonObject result = transcribe(audio);
        if (result.get("status").getAsString().equals("error")) { reply(ex, 400, error(result.get("error").getAsString())); return; }
        JsonObject out = new JsonObject();
        out.add("text", result.get("text"));
        out.add("confidence", result.get("confidence"));
        out.addProperty("request_time_ms", System.currentTimeMillis() - started);
        reply(ex, 200, out);
    }

    /** A completed transcript of a 16-bit PCM WAV file, or an error one for anything else. */
    static JsonObject transcribe(byte[] wav) {
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return failed(NOT_AUDIO);
        int sampleRate = 0, bits = 0;
        for (int at = 12; at + 8 <= wav.length; ) {
            String chunk = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = buf.getInt(at + 4);
            if (size < 0 || at + 8 + size > wav.length) break;
            if (chunk.equals("fmt ") && size >= 16) {
                sampleRate = buf.getInt(at + 12);
                bits = buf.getShort(at + 22);
            } else if (chunk.equals("data") && sampleRate > 0 && bits == 16) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                for (int i = at + 8; i + 1 < at + 8 + size; i += 2) {
                    short sample = buf.getShort(i);
                    if (sample > 0 && sample < 256) text.write(sample);
                }
                return completed(text.toString(StandardCharsets.UTF_8), (size / 2) / (double) sampleRate);
            }
            at += 8 + size + (size & 1);
        }
        return failed(NOT_AUDIO);
    }

    private static JsonObject completed(String spoken, double seconds) {
        String text = spoken.trim().replaceAll("\\s+", " ");
        String[] words = text.isEmpty() ? new String[0] : text.split(" ");
        int clear = 0;
        for (String word : words) {
            if (word.matches("[\\p{L}']+[.,!?]*") && word.toLowerCase(Locale.ROOT).matches(".*[aeiouy].*")) clear++;
        }
        if (!text.isEmpty()) {
            // Punctuation is only simulated: 'alex where are you hiding' comes back as 'Alex where
            // are you hiding.', capitalised, with a period added because it ends in a letter.
            text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
            if (Character.isLetterOrDigit(text.charAt(text.length() - 1))) text += ".";
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", "completed");
        out.addProperty("text", text);
        // Confidence is scored from word shape, not by a model: 0.3 plus 0.65 times the share of
        // letter-only words containing a vowel, so 4 clear words out of 5 give 0.82, and an empty
        // text gives 0.0.
        out.addProperty("confidence", words.length == 0 ? 0.0 : Math.round((0.3 + 0.65 * clear / words.length) * 100) / 100.0);
        out.addProperty("audio_duration", Math.round(seconds * 100) / 100.0);
        return out;
    }

    private static JsonObject failed(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "error");
        out.addProperty("error", message);
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out;
    }

    /** The content of the multipart form part with this name, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0) return null;
            String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                int from = start + headersEnd + 4;
                int to = next - 2; // the CRLF before the next delimiter
                byte[] out = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, out, 0, out.length);
                return out;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
