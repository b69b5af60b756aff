/*
 * Creates Operand values for conditions, because Operand's constructor is package-private.
 */
package com.pb.spectrum.api.persistence.graph.query;

public final class Operands {

    private Operands() {
    }

    public static Operand alias(String alias) {
        return new Operand(alias);
    }
}
