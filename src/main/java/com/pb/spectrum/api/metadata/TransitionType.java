package com.pb.spectrum.api.metadata;

/**
 * The walks a transition steers: impact analysis, lineage, or both (lineage the reverse way).
 */
public enum TransitionType {
    Both, ImpactAnalysis, Lineage
}
