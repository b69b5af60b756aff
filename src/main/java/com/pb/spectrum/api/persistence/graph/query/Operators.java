/*
 * Builds the condition objects that GraphStatementBuilder.where accepts: a negation wrapping
 * another condition, and a test for an edge with a given label and direction on a bound vertex.
 * Each is an immutable holder exposed through getters, with no evaluation logic of its own.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;

public final class Operators {

    private Operators() {
    }

    public static Operator not(Operator operator) {
        return new Not(operator);
    }

    /**
     * True when the vertex bound to the operand has an edge with this label in this direction.
     */
    public static Operator hasRelationship(Operand operand, String label, Direction direction) {
        return new HasRelationship(operand, label, direction);
    }

    /**
     * Conditions nest, so not(not(x)) is two Not objects wrapped around x.
     */
    public static final class Not implements Operator {
        private final Operator operator;

        Not(Operator operator) {
            this.operator = operator;
        }

        public Operator getOperator() {
            return operator;
        }
    }

    public static final class HasRelationship implements Operator {
        private final Operand operand;
        private final String label;
        private final Direction direction;

        /**
         * The label and direction are stored without checks, so a null is kept as given.
         */
        HasRelationship(Operand operand, String label, Direction direction) {
            this.operand = operand;
            this.label = label;
            this.direction = direction;
        }

        public Operand getOperand() {
            return operand;
        }

        public String getLabel() {
            return label;
        }

        public Direction getDirection() {
            return direction;
        }
    }
}
