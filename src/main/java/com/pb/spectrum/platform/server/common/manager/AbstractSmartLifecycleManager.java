package com.pb.spectrum.platform.server.common.manager;

import org.springframework.context.SmartLifecycle;

/**
 * A manager that the context starts once all its beans are made, and stops when it closes.
 * Subclasses extend start() and stop() and call the super methods.
 */
public abstract class AbstractSmartLifecycleManager implements SmartLifecycle {

    private volatile boolean running;

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        callback.run();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
