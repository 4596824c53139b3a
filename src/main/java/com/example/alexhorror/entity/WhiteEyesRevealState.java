package com.example.alexhorror.entity;

/** An entity whose eyes can turn white for a moment. */
public interface WhiteEyesRevealState {
    /**
     * True while the eyes show white.
     */
    boolean hasWhiteEyesRevealed();
}
