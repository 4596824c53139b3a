/*
 * Chooses the text for a conversational sign and reports why. The model response is tested in
 * order for an error, a blank line, closeness to the recent window, and genericness; the first
 * failure becomes the reason. Authored fallback lines are then tried in a rotating order.
 */
package com.example.alexhorror.sign;

import java.util.Deque;

/**
 * Settles the text of a conversational sign: the model's line when there is one that does not
 * repeat a recent sign, else an authored fallback line of the candidate, else silence.
 */
final class SignTextResolver {

    record Result(boolean accepted, String text, String status, boolean fallbackUsed, String reason) {
    }

    private SignTextResolver() {
    }

    static Result resolveConversationText(SignCandidate candidate, String response, Throwable error, Deque<String> recent) {
        String reason;
        if (error != null) {
            reason = "llm_error";
        } else if (response == null || response.isBlank()) {
            reason = "llm_no_line";
        } else if (SignTextDiversity.isTooClose(recent, response)) {
            reason = "llm_repeats_recent";
        } else if (SignTextQuality.isVeryGenericResponse(response)) {
            reason = "llm_generic";
        } else {
            return new Result(true, response.strip(), "ACCEPTED", false, "llm_accepted");
        }
        if (candidate != null) {
            int size = candidate.authoredFallbackLines().size();
            int start = Math.floorMod(candidate.trackingKey().hashCode(), Math.max(1, size));
            for (int i = 0; i < size; i++) {
                String line = candidate.authoredFallbackLines().get((start + i) % size);
                if (line != null && !line.isBlank() && !SignTextDiversity.isTooClose(recent, line)) {
                    return new Result(true, line, "AUTHORED_FALLBACK", true, reason);
                }
            }
        }
        // With no usable line the result is not accepted, the text is empty, and the reason gains
        // ",no_authored_fallback".
        return new Result(false, "", "AUTHORED_FALLBACK", true, reason + ",no_authored_fallback");
    }
}
