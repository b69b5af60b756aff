package com.pb.spectrum.api.metadata;

/**
 * Whether a walk follows a transition or stops at it.
 */
public enum Inclusion {
    Include, Exclude
}
