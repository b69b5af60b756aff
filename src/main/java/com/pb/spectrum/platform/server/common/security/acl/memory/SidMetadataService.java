package com.pb.spectrum.platform.server.common.security.acl.memory;

import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.common.security.acl.model.SidIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.acls.model.Permission;

/**
 * Keeps the security identities (users and roles) and their default permissions per type, in
 * memory.
 */
public class SidMetadataService {

    private final Map<SidIdentity, SidMetadata> sids = new LinkedHashMap<>();

    /**
     * Creates the sid, or replaces it with the given flag and defaults when it exists.
     */
    public synchronized void createSid(String name, boolean principal, boolean readOnly, Map<String, Integer> defaults) {
        SidIdentity id = new SidIdentity(name, principal);
        SidMetadata metadata = new SidMetadata(id, readOnly);
        putDefaults(metadata, defaults);
        sids.put(id, metadata);
    }

    /**
     * @return the sid, or null when it does not exist and createIfMissing is false
     */
    public synchronized SidMetadata getSidMetadata(SidIdentity id, boolean createIfMissing) {
        SidMetadata metadata = sids.get(id);
        if (metadata == null && createIfMissing) {
            metadata = new SidMetadata(id, false);
            sids.put(id, metadata);
        }
        return metadata;
    }

    /**
     * @return a new, mutable list of the users (principal true) or the roles
     */
    public synchronized Collection<SidDescriptor> listAllSids(boolean principal) {
        Collection<SidDescriptor> descriptors = new ArrayList<>();
        for (SidMetadata metadata : sids.values()) {
            if (metadata.getId().isPrincipal() == principal) {
                descriptors.add(new SidDescriptor(metadata.getId(), metadata.isReadOnly()));
            }
        }
        return descriptors;
    }

    public synchronized void deleteSid(SidIdentity id) {
        sids.remove(id);
    }

    /**
     * @return the defaults of the sid, one permission per bit; empty for an unknown sid
     */
    public synchronized Map<String, Collection<Permission>> getSidDefaults(SidIdentity id) {
        Map<String, Collection<Permission>> defaults = new HashMap<>();
        SidMetadata metadata = sids.get(id);
        if (metadata != null) {
            for (Map.Entry<String, Integer> entry : metadata.getDefaults().entrySet()) {
                defaults.put(entry.getKey(), new ArrayList<>(Arrays.asList(SpectrumPermission.parseMask(entry.getValue()))));
            }
        }
        return defaults;
    }

    /**
     * Replaces all defaults of the sid.
     */
    public synchronized void setSidDefaults(SidIdentity id, Map<String, Integer> defaults) {
        SidMetadata metadata = getSidMetadata(id, true);
        metadata.getDefaults().clear();
        putDefaults(metadata, defaults);
    }

    /**
     * Sets the default of the sid for one type; a zero mask removes it.
     */
    public synchronized void setSidDefaults(SidIdentity id, String type, int mask) {
        SidMetadata metadata = getSidMetadata(id, true);
        if (mask == 0) {
            metadata.getDefaults().remove(type);
        } else {
            metadata.getDefaults().put(type, mask);
        }
    }

    /**
     * Removes the type from the defaults of every sid.
     */
    public synchronized void removeType(String type) {
        for (SidMetadata metadata : sids.values()) {
            metadata.getDefaults().remove(type);
        }
    }

    private void putDefaults(SidMetadata metadata, Map<String, Integer> defaults) {
        if (defaults != null) {
            for (Map.Entry<String, Integer> entry : defaults.entrySet()) {
                if (entry.getValue() != null && entry.getValue() != 0) {
                    metadata.getDefaults().put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
