package com.pb.spectrum.api.metadata;

/**
 * The end of a walk a transition applies to.
 */
public enum TransitionPosition {
    Tail, Head
}
