/*
 * Listens for stage descriptor events and keeps the web view provider's services in step with the
 * stages. start subscribes this listener to the registered and unregistered event types on the
 * dispatcher, and stop removes both subscriptions, so both setters must run before start. A
 * registered stage is added under its product group only when it is a service; an unregistered
 * stage is removed by name.
 */
package com.pb.spectrum.platform.server.config.core.webview.impl;

import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.api.webview.WebViewConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorRegisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebViewEventListener is responsible for listening to Stage Descriptor events and in response,
 * updating GUI-related information maintained by the configuration service
 */
public class WebViewEventListener implements EventListener {
    private static final Logger logger = LoggerFactory.getLogger(WebViewEventListener.class);

    private EventDispatcher eventDispatcher;
    private WebViewConfigurationProvider webViewConfigurationProvider;

    /**
     * Set the event dispatcher
     *
     * @param eventDispatcher the EventDispatcher
     */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Set the web view configuration provider
     *
     * @param webViewConfigurationProvider the WebViewConfigurationProvider
     */
    public void setWebViewConfigurationProvider(WebViewConfigurationProvider webViewConfigurationProvider) {
        this.webViewConfigurationProvider = webViewConfigurationProvider;
    }

    /**
     * Start the listener
     */
    public void start() {
        // Both subscriptions go to the same handleEvent, which tells the event types apart itself.
        eventDispatcher.registerListener(this, StageDescriptorRegisteredEvent.class);
        eventDispatcher.registerListener(this, StageDescriptorUnregisteredEvent.class);
    }

    /**
     * Stop the listener
     */
    public void stop() {
        eventDispatcher.unregisterListener(this, StageDescriptorRegisteredEvent.class);
        eventDispatcher.unregisterListener(this, StageDescriptorUnregisteredEvent.class);
    }

    /**
     * The dispatcher calls this for each event of the two subscribed types; an event of any other
     * type matches neither branch and is ignored.
     */
    public void handleEvent(Event event) {
        if (event instanceof StageDescriptorRegisteredEvent) {
            logger.debug("Registering stage web view: {}", event);

            StageRegistration stageRegistration = ((StageDescriptorRegisteredEvent)event).getStageRegistration();
            StageMetadata stageMetadata = stageRegistration.getMetadata();
            // A stage that is not a service gets no service view, and its product group is not
            // created here.
            if (stageMetadata.isService()) {
                webViewConfigurationProvider.registerService(stageMetadata.getProductGroup(), stageMetadata.getName());
            }
        } else if (event instanceof StageDescriptorUnregisteredEvent) {
            logger.debug("Unregistering stage web view: {}", event);
            // The unregistered event carries only the name, so every unregistered stage is passed
            // on, whether it was a service or not.
            String serviceName = ((StageDescriptorUnregisteredEvent)event).getName();
            webViewConfigurationProvider.unregisterService(serviceName);
        }
    }
}
