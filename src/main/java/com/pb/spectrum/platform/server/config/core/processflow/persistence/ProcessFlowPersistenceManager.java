package com.pb.spectrum.platform.server.config.core.processflow.persistence;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.exposure.persistence.ExposurePersistenceProvider;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.core.versioning.persistence.VersionPersistenceProvider;

import java.util.List;

/**
 * Process flow storage keyed by flow name, on top of the version and exposure persistence of its
 * versions.
 */
public interface ProcessFlowPersistenceManager extends VersionPersistenceProvider<ProcessFlowVersionDefinition>,
        ExposurePersistenceProvider<ProcessFlowVersionDefinition> {
    boolean exists(String name);

    ProcessFlowVersionDefinition loadCurrent(String name);

    ProcessFlowDescriptor loadCurrentDescriptor(String name);

    void saveCurrent(ProcessFlowVersionDefinition definition);

    void remove(String name);

    String getCheckedOutUser(String name);

    void checkOut(String name, String user);

    /**
     * Releases the checkout; the caller checks who holds it.
     */
    void checkIn(String name, boolean force);

    boolean isVersionExposed(String versionId);

    List<ProcessFlowDescriptor> listDescriptors();

    /**
     * @return the current versions of the flows that use the activity
     */
    List<ProcessFlowVersionDefinition> listConnected(String activityName);

    List<ProcessFlowDescriptor> listConnectedDescriptors(String activityName);
}
