package com.pb.spectrum.platform.server.common.security.acl.memory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps the secured entity types and the permissions available on each, in memory.
 */
public class TypeMetadataService {

    private final Map<String, Integer> types = new LinkedHashMap<>();

    /**
     * Registers the type, or updates its available permissions when it is known.
     */
    public synchronized void registerType(String type, int availableMask, boolean readOnly) {
        types.put(type, availableMask);
    }

    public synchronized void unregisterType(String type) {
        types.remove(type);
    }

    /**
     * @return a copy of the types and their available permission masks
     */
    public synchronized Map<String, Integer> getTypePermissions() {
        return new LinkedHashMap<>(types);
    }

    /**
     * @param likePattern
     *            a type name in which '%' stands for any run of characters
     * @return the matching types and their available permission masks
     */
    public synchronized Map<String, Integer> getTypePermissions(String likePattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : likePattern.split("%", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
        Map<String, Integer> matches = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : types.entrySet()) {
            if (pattern.matcher(entry.getKey()).matches()) {
                matches.put(entry.getKey(), entry.getValue());
            }
        }
        return matches;
    }
}
