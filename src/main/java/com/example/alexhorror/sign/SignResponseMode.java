package com.example.alexhorror.sign;

/** How Alex answers a finalized turn: not at all, because her name was called, about an event, or by echoing a scene. */
enum SignResponseMode {
    NONE,
    DIRECT_INVOCATION,
    DIRECT_REPLY,
    CONVERSATION_ECHO
}
