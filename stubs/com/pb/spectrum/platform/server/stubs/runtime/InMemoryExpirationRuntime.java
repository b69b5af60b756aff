// Stands in for the runtime's data expiry (ExpirationRuntimeProvider): the data resources and their
// expiry dates are those added here, none at first; reported as product / module / resource trees.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.platform.server.runtime.api.expiration.ExpirationRuntimeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InMemoryExpirationRuntime implements ExpirationRuntimeProvider {
    private final Map<String, Map<String, Map<String, Date>>> resources = new TreeMap<>();

    public synchronized void addResource(String product, String module, String resource, Date expires) {
        resources.computeIfAbsent(product, p -> new TreeMap<>()).computeIfAbsent(module, m -> new TreeMap<>())
            .put(resource, expires);
    }

    @Override
    public Collection<ExpirationInfo> getRuntimeExpirationInfo(int days) {
        return getRuntimeExpirationInfo(days, false);
    }

    @Override
    public synchronized Collection<ExpirationInfo> getRuntimeExpirationInfo(int days, boolean removeOkay) {
        List<ExpirationInfo> products = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Date>>> product : resources.entrySet()) {
            ExpirationInfo productInfo = new ExpirationInfo(product.getKey(), null, days);
            for (Map.Entry<String, Map<String, Date>> module : product.getValue().entrySet()) {
                ExpirationInfo moduleInfo = new ExpirationInfo(module.getKey(), null, days);
                for (Map.Entry<String, Date> resource : module.getValue().entrySet()) {
                    moduleInfo.add(new ExpirationInfo(resource.getKey(), resource.getValue(), days));
                }
                productInfo.add(moduleInfo);
            }
            productInfo.check(days);
            productInfo = removeOkay ? productInfo.removeOkay() : productInfo;
            if (productInfo != null) {
                products.add(productInfo);
            }
        }
        return products;
    }
}
