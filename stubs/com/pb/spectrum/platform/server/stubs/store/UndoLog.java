// Stand-in for the platform's database: the writes of one transaction of the in-memory store,
// undone on rollback.
package com.pb.spectrum.platform.server.stubs.store;

import java.util.ArrayDeque;
import java.util.Deque;

final class UndoLog {
    private final Deque<Runnable> actions = new ArrayDeque<>();
    private boolean rollbackOnly;

    void add(Runnable undo) {
        actions.push(undo);
    }

    /**
     * Runs the undo actions, last write first.
     */
    void undo() {
        while (!actions.isEmpty()) {
            actions.pop().run();
        }
    }

    void clear() {
        actions.clear();
    }

    boolean isRollbackOnly() {
        return rollbackOnly;
    }

    void setRollbackOnly() {
        rollbackOnly = true;
    }
}
