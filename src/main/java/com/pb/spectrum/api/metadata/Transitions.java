/*
 * Builds transition strings by chaining RelationshipTransition steps. Each call returns a new
 * object whose path is the old path plus a label or a relationship hop, so a partial chain can be
 * kept and extended twice. path() yields the finished string.
 */
package com.pb.spectrum.api.metadata;

/**
 * Builds graph transitions: Transitions.label("A").outgoing("R").label("B") is "A-[R]->B".
 */
public final class Transitions {
    private Transitions() {
    }

    public static RelationshipTransition label(String label) {
        return new RelationshipTransition(label);
    }

    /**
     * A chain of labels and relationship hops.
     */
    public static final class RelationshipTransition {
        private final String path;

        private RelationshipTransition(String path) {
            this.path = path;
        }

        public RelationshipTransition outgoing(String relationshipType) {
            // On path "A" with "R" this gives "A-[R]->", and a following label("B") completes it
            // as "A-[R]->B".
            return new RelationshipTransition(path + "-[" + relationshipType + "]->");
        }

        public RelationshipTransition incoming(String relationshipType) {
            // On path "A" this gives "A<-[R]-", so the arrow points back at A.
            return new RelationshipTransition(path + "<-[" + relationshipType + "]-");
        }

        public RelationshipTransition label(String label) {
            return new RelationshipTransition(path + label);
        }

        public String path() {
            return path;
        }
    }
}
