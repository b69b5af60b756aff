/*
 * Lists the three directions in which an edge can be matched.
 */
package com.pb.spectrum.api.persistence.graph;

public enum Direction {
    OUTGOING, INCOMING, BOTH
}
