package com.example.alexhorror.sign;

/** Where a sign candidate came from, and the lane it is traced under. */
enum SignOrigin {
    CONVERSATION_OBSERVATION(Lane.CONVERSATION),
    EVENT_IMMEDIATE(Lane.EVENT),
    EVENT_DELAYED(Lane.EVENT),
    AMBIENT_CONTEXT(Lane.AMBIENT);

    enum Lane {
        CONVERSATION,
        EVENT,
        AMBIENT
    }

    private final Lane lane;

    SignOrigin(Lane lane) {
        this.lane = lane;
    }

    Lane lane() {
        return lane;
    }
}
