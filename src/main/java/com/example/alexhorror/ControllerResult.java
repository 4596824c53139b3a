package com.example.alexhorror;

/** Outcome of a controller's trigger: success, or failure with a short reason code for logs and commands. */
public final class ControllerResult {
    /**
     * success() always hands out this one instance, with reason "OK".
     */
    private static final ControllerResult SUCCESS = new ControllerResult(true, "OK");

    public final boolean success;
    public final String reason;

    private ControllerResult(boolean success, String reason) {
        this.success = success;
        this.reason = reason;
    }

    public static ControllerResult success() {
        return SUCCESS;
    }

    public static ControllerResult failure(String reason) {
        // A null or blank reason becomes "UNKNOWN", so reason is never null or blank.
        return new ControllerResult(false, reason == null || reason.isBlank() ? "UNKNOWN" : reason);
    }

    @Override
    public String toString() {
        return success ? "success" : "failure(" + reason + ")";
    }
}
