// Stand-in for the platform's database: transactions of the in-memory store. Writes apply at
// once; a rollback undoes the transaction's writes from its undo log.
package com.pb.spectrum.platform.server.stubs.store;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Keeps one UndoLog per transaction, bound to the store as a Spring transaction resource; commit
 * empties that log, rollback passes it to the store to undo, and suspend and resume unbind and
 * rebind it, so a new inner transaction starts its own log.
 */
public class InMemoryTransactionManager extends AbstractPlatformTransactionManager {
    private static final long serialVersionUID = 1L;

    private transient InMemoryStore store;

    public void setStore(InMemoryStore store) {
        this.store = store;
    }

    @Override
    protected Object doGetTransaction() {
        return new Transaction((UndoLog) TransactionSynchronizationManager.getResource(store));
    }

    @Override
    protected boolean isExistingTransaction(Object transaction) {
        return ((Transaction) transaction).log != null;
    }

    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        UndoLog log = new UndoLog();
        ((Transaction) transaction).log = log;
        TransactionSynchronizationManager.bindResource(store, log);
    }

    @Override
    protected Object doSuspend(Object transaction) {
        ((Transaction) transaction).log = null;
        return TransactionSynchronizationManager.unbindResource(store);
    }

    @Override
    protected void doResume(Object transaction, Object suspendedResources) {
        TransactionSynchronizationManager.bindResource(store, suspendedResources);
    }

    @Override
    protected void doCommit(DefaultTransactionStatus status) {
        ((Transaction) status.getTransaction()).log.clear();
    }

    @Override
    protected void doRollback(DefaultTransactionStatus status) {
        store.undo(((Transaction) status.getTransaction()).log);
    }

    @Override
    protected void doSetRollbackOnly(DefaultTransactionStatus status) {
        ((Transaction) status.getTransaction()).log.setRollbackOnly();
    }

    @Override
    protected void doCleanupAfterCompletion(Object transaction) {
        TransactionSynchronizationManager.unbindResourceIfPossible(store);
    }

    private static final class Transaction implements SmartTransactionObject {
        private UndoLog log;

        Transaction(UndoLog log) {
            this.log = log;
        }

        @Override
        public boolean isRollbackOnly() {
            return log != null && log.isRollbackOnly();
        }

        @Override
        public void flush() {
        }
    }
}
