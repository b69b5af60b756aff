// Stands in for the runtime's side of the logger levels (LoggingRuntimePublisher): keeps the last
// configuration published for each logger in memory; a failure can be set to be thrown once.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimePublisher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryLoggingRuntime implements LoggingRuntimePublisher {
    private final Map<String, LoggingConfiguration> published = new ConcurrentHashMap<String, LoggingConfiguration>();
    private volatile LoggingRuntimeException nextFailure;

    @Override
    public void changeLoggingConfiguration(LoggingConfiguration config) throws LoggingRuntimeException {
        LoggingRuntimeException failure = nextFailure;
        if (failure != null) {
            nextFailure = null;
            throw failure;
        }
        published.put(config.getLogName(), config);
    }

    public LoggingConfiguration getPublished(String logName) {
        return published.get(logName);
    }

    public void failNext(LoggingRuntimeException failure) {
        this.nextFailure = failure;
    }
}
