/*
 * Stores process flows through an EntityManager as three entity kinds registered by start: a flow
 * record keyed by name that holds the current version id, exposed version id and checkout user;
 * version records keyed by a random UUID; and one record for each activity of each version. Every
 * write of a version goes through storeVersion and every delete through removeVersion, which keep
 * the version record, its activity records and the metadata persisters in step. Lookups resolve a
 * name to its flow record and then a version id to the stored definition, returning null wherever
 * the flow or version is absent.
 */
package com.pb.spectrum.platform.server.config.core.processflow.persistence.impl;

import com.g1.dcg.activity.ActivityLocation;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.metadata.activity.ProcessFlowActivityInfo;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.core.processflow.persistence.ProcessFlowPersistenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Process flows in the entity store. Each flow (by name) has one current saved version, which
 * saves overwrite, any number of committed versions, at most one exposed version and a checkout
 * user. The activities of every stored version are kept as vertices of their own
 * (platform_ProcessFlowActivity), and the metadata persisters are told about them.
 */
public class ProcessFlowPersistenceManagerImpl implements ProcessFlowPersistenceManager {
    private EntityManager entityManager;
    private MetadataPersisterProvider metadataPersisterProvider;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
        this.metadataPersisterProvider = metadataPersisterProvider;
    }

    /**
     * Must run before any other call, so the entity manager knows the three classes it will store
     * and find.
     */
    public void start() {
        entityManager.registerEntity(PersistentProcessFlow.class);
        entityManager.registerEntity(PersistentProcessFlowVersion.class);
        entityManager.registerEntity(ProcessFlowActivityDefinition.class);
    }

    @Override
    public boolean exists(String name) {
        return flow(name) != null;
    }

    @Override
    public ProcessFlowVersionDefinition loadCurrent(String name) {
        PersistentProcessFlow flow = flow(name);
        // A flow with no current version id gets null back from loadVersion.
        return flow == null ? null : loadVersion(flow.getCurrentVersionId());
    }

    @Override
    public ProcessFlowDescriptor loadCurrentDescriptor(String name) {
        PersistentProcessFlow flow = flow(name);
        return flow == null ? null : descriptor(flow);
    }

    /**
     * The version id of the definition is kept when it is this flow's current version and that
     * version is not exposed (an update passes the current version id); otherwise the definition
     * is stored as a new version.
     */
    @Override
    public void saveCurrent(ProcessFlowVersionDefinition definition) {
        // Flows are keyed by name, so a save under a new name creates a new flow record.
        PersistentProcessFlow flow = flow(definition.getName());
        if (flow == null) {
            flow = new PersistentProcessFlow();
            flow.setName(definition.getName());
        }
        // Reuses the caller's id only when it equals the current id and is not the exposed one.
        // With current v1 and exposed v0, a save carrying v1 keeps v1, while one carrying v0, null
        // or any other id gets a fresh UUID, so an exposed version is never overwritten.
        String versionId = definition.getId() != null && definition.getId().equals(flow.getCurrentVersionId())
                && !definition.getId().equals(flow.getExposedVersionId()) ? definition.getId() : UUID.randomUUID().toString();
        // When the id changes, the old current version is dropped unless it is the exposed one,
        // which must stay loadable. With current and exposed both v1, a new save leaves v1 in
        // place and writes a fresh version beside it.
        if (flow.getCurrentVersionId() != null && !flow.getCurrentVersionId().equals(versionId)
                && !flow.getCurrentVersionId().equals(flow.getExposedVersionId())) {
            removeVersion(flow.getCurrentVersionId());
        }
        // Clears the record being reused, along with its activity records and metadata, before it
        // is written again; for a fresh UUID nothing is found and removeVersion returns at once.
        removeVersion(versionId);
        // The caller's definition gets the final id, so it carries the id that was stored.
        definition.setId(versionId);
        storeVersion(definition, versionId);
        flow.setCurrentVersionId(versionId);
        // The flow record is persisted only after the version is stored, so it points at the new
        // id once that version exists.
        entityManager.persist(flow);
    }

    @Override
    public String addVersion(ProcessFlowVersionDefinition version) {
        // Stores a committed copy under a fresh id without touching the flow record, so neither
        // the current nor the exposed version changes.
        String versionId = UUID.randomUUID().toString();
        storeVersion(version, versionId);
        return versionId;
    }

    @Override
    public ProcessFlowVersionDefinition loadVersion(String versionId) {
        // A null id short-circuits to null instead of reaching the entity manager.
        PersistentProcessFlowVersion version =
                versionId == null ? null : entityManager.find(PersistentProcessFlowVersion.class, versionId);
        return version == null ? null : version.getDefinition();
    }

    @Override
    public void remove(String name) {
        // Deletes every version stored under this name (current, exposed and committed alike),
        // each with its activities and metadata, before the flow record itself.
        for (PersistentProcessFlowVersion version : select(PersistentProcessFlowVersion.class, "name", name)) {
            removeVersion(version.getId());
        }
        entityManager.remove(PersistentProcessFlow.class, name);
    }

    @Override
    public String getCheckedOutUser(String name) {
        PersistentProcessFlow flow = flow(name);
        return flow == null ? null : flow.getCheckedOutUser();
    }

    @Override
    public void checkOut(String name, String user) {
        PersistentProcessFlow flow = flow(name);
        // Replaces any existing holder; checking who holds the flow is left to the caller.
        flow.setCheckedOutUser(user);
        entityManager.persist(flow);
    }

    @Override
    public void checkIn(String name, boolean force) {
        PersistentProcessFlow flow = flow(name);
        // Writes only when someone holds the checkout, so an absent flow or one already checked in
        // is left unchanged.
        if (flow != null && flow.getCheckedOutUser() != null) {
            flow.setCheckedOutUser(null);
            entityManager.persist(flow);
        }
    }

    @Override
    public void expose(String versionId) {
        // The flow is found through the version's name, so the version must exist; an unknown id
        // raises IllegalArgumentException.
        ProcessFlowVersionDefinition version = loadVersion(versionId);
        if (version == null) {
            throw new IllegalArgumentException("No process flow version with id " + versionId);
        }
        PersistentProcessFlow flow = flow(version.getName());
        // Replaces any earlier exposed version, so each flow has at most one exposed version at a
        // time.
        flow.setExposedVersionId(versionId);
        entityManager.persist(flow);
    }

    @Override
    public void unexpose(String name) {
        PersistentProcessFlow flow = flow(name);
        if (flow != null && flow.getExposedVersionId() != null) {
            flow.setExposedVersionId(null);
            entityManager.persist(flow);
        }
    }

    @Override
    public boolean isExposed(String name) {
        PersistentProcessFlow flow = flow(name);
        return flow != null && flow.getExposedVersionId() != null;
    }

    @Override
    public boolean isVersionExposed(String versionId) {
        ProcessFlowVersionDefinition version = loadVersion(versionId);
        PersistentProcessFlow flow = version == null ? null : flow(version.getName());
        // True only when the id is the one this flow has exposed; an unknown or null id gives
        // false.
        return flow != null && versionId.equals(flow.getExposedVersionId());
    }

    @Override
    public ProcessFlowVersionDefinition loadExposed(String name) {
        PersistentProcessFlow flow = flow(name);
        return flow == null ? null : loadVersion(flow.getExposedVersionId());
    }

    @Override
    public Collection<ProcessFlowVersionDefinition> listExposed() {
        List<ProcessFlowVersionDefinition> exposed = new ArrayList<>();
        for (PersistentProcessFlow flow : flows()) {
            if (flow.getExposedVersionId() != null) {
                // The exposed definitions come back in the order flows() returns the flow records.
                exposed.add(loadVersion(flow.getExposedVersionId()));
            }
        }
        return exposed;
    }

    @Override
    public Collection<ExposedEntityDescriptor> listExposedDescriptors() {
        List<ExposedEntityDescriptor> exposed = new ArrayList<>();
        for (PersistentProcessFlow flow : flows()) {
            if (flow.getExposedVersionId() != null) {
                // Only the name and a true flag are reported; the exposed version itself is not
                // loaded.
                exposed.add(new ExposedEntityDescriptor(flow.getName(), true));
            }
        }
        return exposed;
    }

    @Override
    public List<ProcessFlowDescriptor> listDescriptors() {
        List<ProcessFlowDescriptor> descriptors = new ArrayList<>();
        for (PersistentProcessFlow flow : flows()) {
            descriptors.add(descriptor(flow));
        }
        return descriptors;
    }

    @Override
    public List<ProcessFlowVersionDefinition> listConnected(String activityName) {
        List<ProcessFlowVersionDefinition> connected = new ArrayList<>();
        for (PersistentProcessFlow flow : flows()) {
            // Only each flow's current version is checked, not its exposed or committed ones, and
            // a flow is listed once however many of its activities match.
            ProcessFlowVersionDefinition current = loadVersion(flow.getCurrentVersionId());
            if (current.getActivities().stream().anyMatch(a -> activityName.equals(a.getActivityName()))) {
                connected.add(current);
            }
        }
        return connected;
    }

    @Override
    public List<ProcessFlowDescriptor> listConnectedDescriptors(String activityName) {
        List<ProcessFlowDescriptor> descriptors = new ArrayList<>();
        for (ProcessFlowVersionDefinition current : listConnected(activityName)) {
            // Each descriptor is loaded again by name, which costs a further flow and version
            // lookup per match.
            descriptors.add(loadCurrentDescriptor(current.getName()));
        }
        return descriptors;
    }

    /**
     * Stores a copy of the definition under the version id, and each of its activities under an
     * id of its own.
     */
    private void storeVersion(ProcessFlowVersionDefinition definition, String versionId) {
        // Works on a serialized clone, so the new activity ids set below stay out of the caller's
        // definition.
        ProcessFlowVersionDefinition stored = SerializationUtils.clone(definition);
        stored.setId(versionId);
        for (ProcessFlowActivityDefinition activity : stored.getActivities()) {
            // Fresh activity ids for each stored version keep two versions of one flow from
            // sharing activity records.
            activity.setId(UUID.randomUUID().toString());
        }
        // The version record is written first; each activity is then stored and handed to every
        // metadata persister in turn.
        entityManager.persist(new PersistentProcessFlowVersion(stored));
        for (ProcessFlowActivityDefinition activity : stored.getActivities()) {
            entityManager.persist(activity);
            for (MetadataPersister<ProcessFlowActivityInfo> persister : persisters()) {
                persister.persist(info(activity));
            }
        }
    }

    private void removeVersion(String versionId) {
        // An unknown or already removed id is a no-op, which saveCurrent relies on when it passes
        // a fresh id.
        ProcessFlowVersionDefinition version = loadVersion(versionId);
        if (version == null) {
            return;
        }
        // For each activity, metadata is removed before its record, and the version record goes
        // last, after all of its activities.
        for (ProcessFlowActivityDefinition activity : version.getActivities()) {
            for (MetadataPersister<ProcessFlowActivityInfo> persister : persisters()) {
                persister.remove(info(activity));
            }
            entityManager.remove(ProcessFlowActivityDefinition.class, activity.getId());
        }
        entityManager.remove(PersistentProcessFlowVersion.class, versionId);
    }

    private static ProcessFlowActivityInfo info(ProcessFlowActivityDefinition activity) {
        // The metadata carries the activity id together with copies of its input and output
        // locations.
        return new ProcessFlowActivityInfo(activity.getId(), locations(activity.getInputs()),
                locations(activity.getOutputs()));
    }

    private static List<ActivityLocation> locations(ActivityLocation[] locations) {
        // A null array becomes an empty list; otherwise the locations are copied into a new
        // mutable ArrayList.
        return locations == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(locations));
    }

    private List<MetadataPersister<ProcessFlowActivityInfo>> persisters() {
        // With no provider set, or a null answer from it, the list is empty and every metadata
        // step is skipped.
        List<MetadataPersister<ProcessFlowActivityInfo>> persisters = metadataPersisterProvider == null ? null
                : metadataPersisterProvider.getMetadataPersisters(ProcessFlowActivityInfo.class, "*");
        return persisters == null ? new ArrayList<>() : persisters;
    }

    private ProcessFlowDescriptor descriptor(PersistentProcessFlow flow) {
        ProcessFlowVersionDefinition current = loadVersion(flow.getCurrentVersionId());
        // The descriptor id is the current version id; the creator and creation date come from
        // that stored version.
        return new ProcessFlowDescriptor(flow.getCurrentVersionId(), flow.getName(), current.getCreatedBy(),
                current.getCreatedDate());
    }

    private PersistentProcessFlow flow(String name) {
        // A null name returns null without a lookup; otherwise the name is the flow record's key.
        return name == null ? null : entityManager.find(PersistentProcessFlow.class, name);
    }

    private List<PersistentProcessFlow> flows() {
        // Loads every flow record, and callers filter the list in memory.
        Select select = entityManager.createStatementBuilder().select(PersistentProcessFlow.class);
        return entityManager.<PersistentProcessFlow>createQuery(select).execute().asList();
    }

    private <T> List<T> select(Class<T> entityClass, String field, Object value) {
        // An equality filter on one field, used to find every version that shares a flow name.
        Select select = entityManager.createStatementBuilder().select(entityClass)
                .where(StatementBuilder.eq(field, value));
        return entityManager.<T>createQuery(select).execute().asList();
    }
}
