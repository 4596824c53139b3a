/*
 * Counts consecutive AssemblyAI HTTP failures in one static counter, logging each failure with a
 * reason and trimmed body, and logging once when a success follows failures. Both recording
 * methods are synchronized so concurrent calls update the counter one at a time.
 */
package com.example.alexhorror;

/** Health of the web services Alex uses: logs when one starts failing and when it recovers. */
public final class ApiServiceHealth {
    private static int assemblyAiConsecutiveFailures;

    private ApiServiceHealth() {
    }

    public static synchronized void recordAssemblyAiHttpFailure(int status, String body, String stage) {
        assemblyAiConsecutiveFailures++;
        // 401 and 403 map to a rejected key, 429 to rate limiting, any other status of 500 or more
        // to a service error, and the rest to a failed request.
        String problem = switch (status) {
            case 401, 403 -> "API key rejected";
            case 429 -> "rate limited or out of credit";
            default -> status >= 500 ? "service error" : "request failed";
        };
        AlexHorrorMod.LOGGER.warn("[ApiHealth] AssemblyAI {} at {} (HTTP {}, {} in a row): {}",
                problem, stage, status, assemblyAiConsecutiveFailures, abbreviate(body));
    }

    public static synchronized void recordAssemblyAiSuccess() {
        if (assemblyAiConsecutiveFailures > 0) {
            AlexHorrorMod.LOGGER.info("[ApiHealth] AssemblyAI answering again after {} failures", assemblyAiConsecutiveFailures);
        }
        assemblyAiConsecutiveFailures = 0;
    }

    private static String abbreviate(String body) {
        if (body == null) {
            return "";
        }
        // Whitespace runs, including newlines, collapse to single spaces so the body logs on one
        // line; over 200 characters it is cut to 200 plus "...".
        String line = body.replaceAll("\\s+", " ").trim();
        return line.length() > 200 ? line.substring(0, 200) + "..." : line;
    }
}
