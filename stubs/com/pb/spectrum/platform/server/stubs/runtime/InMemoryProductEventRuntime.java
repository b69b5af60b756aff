// Stands in for the runtime's product event channels (ProductEventRuntimePublisher): every event is
// kept in memory, then handed to the subscribed handlers through a Spring Integration DirectChannel,
// which tries the handlers in turn and fails with an AggregateMessageDeliveryException when all fail.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.pb.spectrum.platform.server.common.api.event.ProductEvent;
import com.pb.spectrum.platform.server.runtime.api.product.event.ProductEventRuntimePublisher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageHandler;

public class InMemoryProductEventRuntime implements ProductEventRuntimePublisher {
    private static final Log log = LogFactory.getLog(InMemoryProductEventRuntime.class);

    private final List<ProductEvent> events = new CopyOnWriteArrayList<ProductEvent>();
    private final DirectChannel channel = new DirectChannel();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int handlers;

    public synchronized void subscribe(MessageHandler handler) {
        if (channel.subscribe(handler)) {
            handlers++;
        }
    }

    public synchronized void unsubscribe(MessageHandler handler) {
        if (channel.unsubscribe(handler)) {
            handlers--;
        }
    }

    public List<ProductEvent> getEvents() {
        return events;
    }

    @Override
    public void handleEvent(final ProductEvent event) {
        executor.execute(() -> {
            try {
                handleSynchEvent(event);
            } catch (RuntimeException e) {
                log.warn("Product event failed", e);
            }
        });
    }

    @Override
    public void handleSynchEvent(ProductEvent event) {
        events.add(event);
        if (handlers > 0) {
            channel.send(MessageBuilder.withPayload(event).build());
        }
    }

    public void stop() {
        executor.shutdown();
    }
}
