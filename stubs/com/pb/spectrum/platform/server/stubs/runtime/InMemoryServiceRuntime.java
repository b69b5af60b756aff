// Stands in for the runtime's services and its request log (ServiceRuntimePublisher,
// ServiceLoggingTransactionProvider): keeps the published services and a log of request times in
// memory; clear(date) drops the requests logged before the date.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;
import com.pb.spectrum.platform.server.transaction.api.service.ServiceLoggingTransactionProvider;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryServiceRuntime implements ServiceRuntimePublisher, ServiceLoggingTransactionProvider {
    private final Map<String, ServiceConfiguration> services = new ConcurrentHashMap<>();
    private final List<Date> requests = new CopyOnWriteArrayList<>();

    @Override
    public void serviceUpdated(ServiceConfiguration service) {
        services.put(service.getName(), service);
    }

    @Override
    public void serviceRemoved(ServiceConfiguration service) {
        services.remove(service.getName());
    }

    public ServiceConfiguration getPublished(String name) {
        return services.get(name);
    }

    public void logRequest(Date date) {
        requests.add(date);
    }

    public int getLoggedRequests() {
        return requests.size();
    }

    @Override
    public void clear(Date date) {
        requests.removeIf(d -> d.before(date));
    }
}
