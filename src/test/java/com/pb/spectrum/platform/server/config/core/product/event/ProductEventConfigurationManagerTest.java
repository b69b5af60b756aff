/*
 * Tests that the product event configuration manager passes events to the in-memory event runtime
 * both synchronously and asynchronously, and that a synchronous send gathers the exceptions of
 * failing subscribers. handleSynchEvent is expected to have delivered before it returns, while
 * handleEvent may deliver later, so the async check polls the runtime's recorded events.
 */
package com.pb.spectrum.platform.server.config.core.product.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.platform.server.common.api.event.ProductEvent;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryProductEventRuntime;

import org.junit.Before;
import org.junit.Test;
import org.springframework.messaging.MessageHandler;

public class ProductEventConfigurationManagerTest extends ServerTestSupport {
    private ProductEventConfigurationManager manager;
    private InMemoryProductEventRuntime runtime;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("productEventConfigurationManager", ProductEventConfigurationManager.class);
        runtime = bean("productEventRuntimePublisher", InMemoryProductEventRuntime.class);
    }

    @Test
    public void sendsEventsSyncAndAsync() throws Exception {
        ProductEvent sync = new ProductEvent();
        ProductEvent async = new ProductEvent();
        manager.handleSynchEvent(sync);
        assertTrue(runtime.getEvents().contains(sync));
        manager.handleEvent(async);
        // Polls up to 100 times at 20 ms, about two seconds in all, for the async event before
        // asserting.
        for (int i = 0; i < 100 && !runtime.getEvents().contains(async); i++) {
            Thread.sleep(20);
        }
        assertTrue(runtime.getEvents().contains(async));
    }

    @Test
    public void synchFailureHasOneCausePerFailedHandler() throws Exception {
        // Each handler throws on every message, so each subscribed one adds a failure to a
        // synchronous send.
        MessageHandler first = message -> { throw new IllegalStateException("first"); };
        MessageHandler second = message -> { throw new IllegalStateException("second"); };
        runtime.subscribe(first);
        try {
            // One failing handler gives one suppressed exception; after the second subscribes, a
            // new event gives two.
            assertEquals(1, failureOf(new ProductEvent()).getSuppressed().length);
            runtime.subscribe(second);
            assertEquals(2, failureOf(new ProductEvent()).getSuppressed().length);
        } finally {
            // Unsubscribing in finally keeps the throwing handlers off the shared runtime bean
            // even when an assertion fails.
            runtime.unsubscribe(first);
            runtime.unsubscribe(second);
        }
    }

    /**
     * Returns the exception a synchronous send throws; fail throws on its own, so the return null
     * after it is never reached.
     */
    private ProductEventException failureOf(ProductEvent event) {
        try {
            manager.handleSynchEvent(event);
        } catch (ProductEventException e) {
            return e;
        }
        fail("no ProductEventException");
        return null;
    }
}
