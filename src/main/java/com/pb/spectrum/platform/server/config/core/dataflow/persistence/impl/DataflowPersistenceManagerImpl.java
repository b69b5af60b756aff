/*
 * Maps dataflow definitions onto four registered entity types. A per-name record holds the
 * current, exposed and checkout pointers, a version record holds each stored definition, and flat
 * stage and report rows are tagged with version id and dataflow name. saveCurrent and addVersion
 * both go through storeVersion. storeVersion clones the definition, gives fresh part ids and calls
 * storeParts, which mirrors the parts into the flat rows and the metadata persisters; removeParts
 * undoes this for one version id. Stage and report queries read those flat rows and keep only the
 * ones whose version id matches the dataflow's current pointer, or its exposed one where asked, so
 * rows of other stored versions stay stored but are skipped.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.persistence.impl;

import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;
import com.pb.spectrum.api.metadata.report.DataflowReportInfo;
import com.pb.spectrum.api.metadata.stage.DataflowStageInfo;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.RemoteServerStage;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowStage;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Dataflows in the entity store. Each dataflow (by name) has one current saved version, which
 * saves overwrite, any number of committed versions, at most one exposed version and a checkout
 * user. The stages and reports of every stored version are kept as vertices of their own
 * (platform_DataflowStage, platform_DataflowReport), and the metadata persisters are told about
 * them.
 */
public class DataflowPersistenceManagerImpl implements DataflowPersistenceManager {
    private EntityManager entityManager;
    /**
     * When unset, persisters returns an empty list, so storing and removing parts still work with
     * no metadata persisters.
     */
    private MetadataPersisterProvider metadataPersisterProvider;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
        this.metadataPersisterProvider = metadataPersisterProvider;
    }

    /**
     * Registers every entity class that the find, select, persist and remove calls below name.
     */
    public void start() {
        entityManager.registerEntity(PersistentDataflow.class);
        entityManager.registerEntity(PersistentDataflowVersion.class);
        entityManager.registerEntity(PersistentDataflowStage.class);
        entityManager.registerEntity(PersistentDataflowReport.class);
    }

    @Override
    public boolean exists(String name) {
        // A null name is answered false without a lookup.
        return name != null && entityManager.find(PersistentDataflow.class, name) != null;
    }

    @Override
    public DataflowDefinition load(String name) {
        // Same as loadCurrent: the current saved version, or null for a null or unknown name.
        return loadCurrent(name);
    }

    /**
     * Saves a dataflow version definition as the current version of its dataflow.
     */
    @Override
    public String save(DataflowDefinition dataflowDefinition) {
        // The cast means only DataflowVersionDefinition instances are accepted; any other
        // DataflowDefinition throws ClassCastException.
        DataflowVersionDefinition version = (DataflowVersionDefinition) dataflowDefinition;
        saveCurrent(version);
        // Reads back the version id that saveCurrent just stored on the dataflow record.
        return findCurrentSavedVersionId(version.getName());
    }

    @Override
    public DataflowVersionDefinition loadCurrent(String name) {
        // A null name skips the lookup and yields null.
        PersistentDataflow dataflow = name == null ? null : entityManager.find(PersistentDataflow.class, name);
        return dataflow == null ? null : loadVersion(dataflow.getCurrentVersionId());
    }

    @Override
    public String findCurrentSavedVersionId(String name) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        return dataflow == null ? null : dataflow.getCurrentVersionId();
    }

    @Override
    public DataflowDescriptor loadCurrentDescriptor(String name) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        return dataflow == null ? null : descriptor(dataflow);
    }

    /**
     * The version id of the definition is kept when it has one (an update passes the current
     * version id); a new dataflow without one gets a new id.
     */
    @Override
    public void saveCurrent(DataflowVersionDefinition versionDef) {
        // Looks up the dataflow record by name and creates one on the first save.
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, versionDef.getName());
        if (dataflow == null) {
            dataflow = new PersistentDataflow();
            dataflow.setName(versionDef.getName());
        }
        String versionId = versionDef.getId() != null ? versionDef.getId() : UUID.randomUUID().toString();
        // Drops the stage and report rows of the version being overwritten, and their metadata,
        // before the new parts are stored. Without this, a re-save would leave rows of the old
        // parts behind. For a freshly generated id there is nothing to remove.
        removeParts(versionId);
        // Writes the id back onto the caller's definition, so a new dataflow's caller sees the id
        // it was given.
        versionDef.setId(versionId);
        storeVersion(versionDef, versionId);
        // The pointer moves only after the version and its parts are stored.
        dataflow.setCurrentVersionId(versionId);
        entityManager.persist(dataflow);
    }

    @Override
    public String addVersion(DataflowVersionDefinition version) {
        // Always a fresh id, so a committed version never overwrites another. The dataflow's
        // pointers are left alone: the new version is neither current nor exposed until expose
        // names it.
        String versionId = UUID.randomUUID().toString();
        storeVersion(version, versionId);
        return versionId;
    }

    @Override
    public DataflowVersionDefinition loadVersion(String versionId) {
        // A null id and an unknown id both give null; otherwise the stored copy's definition is
        // returned.
        PersistentDataflowVersion version =
                versionId == null ? null : entityManager.find(PersistentDataflowVersion.class, versionId);
        return version == null ? null : version.getDefinition();
    }

    @Override
    public void remove(String name) {
        // Removes every version stored under the name, committed ones included, each with its
        // parts. The dataflow record goes last.
        for (PersistentDataflowVersion version : select(PersistentDataflowVersion.class, "name", name)) {
            removeVersion(version.getId());
        }
        entityManager.remove(PersistentDataflow.class, name);
    }

    @Override
    public void expose(String versionId) {
        // The dataflow is found through the version's own name, so the id alone is enough. An
        // unknown id throws before anything is changed.
        DataflowVersionDefinition version = loadVersion(versionId);
        if (version == null) {
            throw new IllegalArgumentException("No dataflow version with id " + versionId);
        }
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, version.getName());
        // Overwrites any earlier exposed pointer, so exposing one version unexposes the previous
        // one.
        dataflow.setExposedVersionId(versionId);
        entityManager.persist(dataflow);
    }

    @Override
    public void unexpose(String name) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        // Persists only when something changes; an unknown name or nothing exposed is a no-op.
        if (dataflow != null && dataflow.getExposedVersionId() != null) {
            dataflow.setExposedVersionId(null);
            entityManager.persist(dataflow);
        }
    }

    @Override
    public boolean isExposed(String name) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        return dataflow != null && dataflow.getExposedVersionId() != null;
    }

    @Override
    public DataflowVersionDefinition loadExposed(String name) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        return dataflow == null ? null : loadVersion(dataflow.getExposedVersionId());
    }

    @Override
    public Collection<DataflowVersionDefinition> listExposed() {
        List<DataflowVersionDefinition> exposed = new ArrayList<>();
        for (PersistentDataflow dataflow : dataflows()) {
            if (dataflow.getExposedVersionId() != null) {
                // One stored definition is loaded for each dataflow that has an exposed pointer.
                exposed.add(loadVersion(dataflow.getExposedVersionId()));
            }
        }
        return exposed;
    }

    @Override
    public Collection<ExposedEntityDescriptor> listExposedDescriptors() {
        List<ExposedEntityDescriptor> exposed = new ArrayList<>();
        for (PersistentDataflow dataflow : dataflows()) {
            if (dataflow.getExposedVersionId() != null) {
                // The flag is true for each entry because only dataflows with an exposed pointer
                // reach this line.
                exposed.add(new ExposedEntityDescriptor(dataflow.getName(), true));
            }
        }
        return exposed;
    }

    @Override
    public boolean isVersionExposed(String versionId) {
        DataflowVersionDefinition version = loadVersion(versionId);
        if (version == null) {
            return false;
        }
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, version.getName());
        // versionId is non-null here because loadVersion found it. The result is true only when
        // this exact version is the exposed one; another exposed version of the same dataflow
        // gives false.
        return dataflow != null && versionId.equals(dataflow.getExposedVersionId());
    }

    @Override
    public Collection<DataflowDescriptor> list() {
        List<DataflowDescriptor> descriptors = new ArrayList<>();
        for (PersistentDataflow dataflow : dataflows()) {
            // descriptor loads the current definition, so listing costs one version load per
            // dataflow.
            descriptors.add(descriptor(dataflow));
        }
        return descriptors;
    }

    @Override
    public String getCheckedOutUser(String name) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        return dataflow == null ? null : dataflow.getCheckedOutUser();
    }

    @Override
    public void checkOut(String name, String user) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        // Overwrites any existing holder; deciding whether the checkout may be taken is left to
        // the caller.
        dataflow.setCheckedOutUser(user);
        entityManager.persist(dataflow);
    }

    /**
     * Releases the checkout. The caller checks who holds it; with force it releases any holder.
     */
    @Override
    public void checkIn(String name, boolean force) {
        PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, name);
        // Persists only when a holder is set; an unknown name or an already free dataflow changes
        // nothing.
        if (dataflow != null && dataflow.getCheckedOutUser() != null) {
            dataflow.setCheckedOutUser(null);
            entityManager.persist(dataflow);
        }
    }

    /**
     * @return the stages of the current dataflow versions that run on the server
     */
    @Override
    public Collection<DataflowStage> listStages(String serverId) {
        List<DataflowStage> stages = new ArrayList<>();
        // Only rows of the current saved version survive currentStages, so stages present only in
        // committed or exposed versions are not listed.
        for (PersistentDataflowStage stage : currentStages("serverId", serverId)) {
            stages.add(new DataflowStage(stage.getDataflowName(), stage.getStageName(), stage.getLabel(),
                    stage.getServerId()));
        }
        return stages;
    }

    /**
     * @param exposed true for the exposed versions, false for the current saved ones
     */
    @Override
    public Set<String> listConnectedDataflowNamesByStage(String name, boolean exposed) {
        Set<String> names = new LinkedHashSet<>();
        // Rows of every stored version match the stage name. The check below keeps those of the
        // chosen version, and the set drops repeats when one dataflow uses the stage more than
        // once, keeping first-found order.
        for (PersistentDataflowStage stage : select(PersistentDataflowStage.class, "stageName", name)) {
            PersistentDataflow dataflow = entityManager.find(PersistentDataflow.class, stage.getDataflowName());
            // With exposed true and no exposed version, versionId is null, so the equals below is
            // false and the dataflow is skipped.
            String versionId = exposed ? dataflow.getExposedVersionId() : dataflow.getCurrentVersionId();
            if (stage.getVersionId().equals(versionId)) {
                names.add(stage.getDataflowName());
            }
        }
        return names;
    }

    @Override
    public Collection<DataflowDescriptor> listConnectedDataflowsByStage(String name) {
        return descriptors(listConnectedDataflowNamesByStage(name, false));
    }

    @Override
    public Collection<DataflowDescriptor> listConnectedDataflowsByReportTemplate(String name) {
        Set<String> names = new LinkedHashSet<>();
        for (PersistentDataflowReport report : select(PersistentDataflowReport.class, "reportTemplateName", name)) {
            // Same current-version filter as currentStages, applied to report rows.
            if (report.getVersionId().equals(findCurrentSavedVersionId(report.getDataflowName()))) {
                names.add(report.getDataflowName());
            }
        }
        return descriptors(names);
    }

    /**
     * @return the stages of the current dataflow versions that run on the server, by dataflow name
     */
    @Override
    public Map<String, Collection<RemoteServerStage>> listRemoteServerStages(String serverId) {
        Map<String, Collection<RemoteServerStage>> stages = new HashMap<>();
        for (PersistentDataflowStage stage : currentStages("serverId", serverId)) {
            RemoteServerStage remoteStage = new RemoteServerStage();
            remoteStage.setStageName(stage.getStageName());
            remoteStage.setStageLabel(stage.getLabel());
            // Groups by dataflow name, making each list on first use. Two matching stages in flow
            // A and one in flow B give A with two entries and B with one.
            stages.computeIfAbsent(stage.getDataflowName(), n -> new ArrayList<>()).add(remoteStage);
        }
        return stages;
    }

    /**
     * Stores a copy of the definition under the version id, with its stages and reports. Stages and
     * reports get ids of their own in every stored version.
     */
    private void storeVersion(DataflowVersionDefinition definition, String versionId) {
        // Cloned through Java serialization, so the id changes below leave the caller's definition
        // and stage objects untouched.
        DataflowVersionDefinition stored = SerializationUtils.clone(definition);
        stored.setId(versionId);
        // Only the stored version's own stages and reports get new ids here, so two stored
        // versions never share those row ids. Removing one version's rows by id then leaves
        // another's alone.
        for (DataflowStageDefinition stage : stored.getStages()) {
            stage.setId(UUID.randomUUID().toString());
        }
        for (DataflowReportDefinition report : stored.getReports()) {
            report.setId(UUID.randomUUID().toString());
        }
        // The version record is persisted before its parts.
        entityManager.persist(new PersistentDataflowVersion(stored));
        storeParts(stored);
    }

    private void storeParts(DataflowVersionDefinition version) {
        for (DataflowStageDefinition stage : version.getStages()) {
            // Each row carries version id and dataflow name, so the queries above can filter by
            // version and group by dataflow without loading definitions.
            entityManager.persist(new PersistentDataflowStage(stage.getId(), version.getId(), version.getName(),
                    stage.getStageName(), stage.getLabel(), stage.getServerId()));
            DataflowStageInfo info = new DataflowStageInfo(stage.getId(), stage.getStageName(), stage.getOptions(),
                    stage.getServerId());
            // Every persister registered for stage info is told about every stage.
            for (MetadataPersister<DataflowStageInfo> persister : persisters(DataflowStageInfo.class)) {
                persister.persist(info);
            }
        }
        for (DataflowReportDefinition report : version.getReports()) {
            entityManager.persist(new PersistentDataflowReport(report.getId(), version.getId(), version.getName(),
                    report.getReportTemplateName()));
            // A report without a template name still gets a row but triggers no persist call;
            // removeParts later passes it to every persister's remove all the same.
            if (report.getReportTemplateName() != null) {
                DataflowReportInfo info = new DataflowReportInfo(report.getId(), report.getReportTemplateName());
                for (MetadataPersister<DataflowReportInfo> persister : persisters(DataflowReportInfo.class)) {
                    persister.persist(info);
                }
            }
        }
    }

    private void removeVersion(String versionId) {
        // Parts go first while their version id still identifies them, then the version record.
        removeParts(versionId);
        entityManager.remove(PersistentDataflowVersion.class, versionId);
    }

    private void removeParts(String versionId) {
        for (PersistentDataflowStage stage : select(PersistentDataflowStage.class, "versionId", versionId)) {
            // Built from the stored row alone, without loading the definition, so no options are
            // passed.
            DataflowStageInfo info = new DataflowStageInfo(stage.getId(), stage.getStageName(), null);
            for (MetadataPersister<DataflowStageInfo> persister : persisters(DataflowStageInfo.class)) {
                persister.remove(info);
            }
            entityManager.remove(PersistentDataflowStage.class, stage.getId());
        }
        for (PersistentDataflowReport report : select(PersistentDataflowReport.class, "versionId", versionId)) {
            DataflowReportInfo info = new DataflowReportInfo(report.getId(), report.getReportTemplateName());
            for (MetadataPersister<DataflowReportInfo> persister : persisters(DataflowReportInfo.class)) {
                persister.remove(info);
            }
            entityManager.remove(PersistentDataflowReport.class, report.getId());
        }
    }

    private <T> List<MetadataPersister<T>> persisters(Class<T> entityClass) {
        List<MetadataPersister<T>> persisters =
                metadataPersisterProvider == null ? null : metadataPersisterProvider.getMetadataPersisters(entityClass, "*");
        return persisters == null ? new ArrayList<>() : persisters;
    }

    private List<PersistentDataflowStage> currentStages(String field, Object value) {
        List<PersistentDataflowStage> current = new ArrayList<>();
        for (PersistentDataflowStage stage : select(PersistentDataflowStage.class, field, value)) {
            // One dataflow lookup per matching row. A row whose dataflow record is gone gets null
            // here and is dropped.
            if (stage.getVersionId().equals(findCurrentSavedVersionId(stage.getDataflowName()))) {
                current.add(stage);
            }
        }
        return current;
    }

    private Collection<DataflowDescriptor> descriptors(Collection<String> names) {
        List<DataflowDescriptor> descriptors = new ArrayList<>();
        for (String name : names) {
            // Names come from rows already matched to a current version, so each lookup finds its
            // dataflow record.
            descriptors.add(loadCurrentDescriptor(name));
        }
        return descriptors;
    }

    private DataflowDescriptor descriptor(PersistentDataflow dataflow) {
        // The exposed flag is derived from whether an exposed pointer is set, not from which
        // version it names.
        return new DataflowDescriptor(dataflow.getName(), loadVersion(dataflow.getCurrentVersionId()),
                dataflow.getExposedVersionId() != null);
    }

    private List<PersistentDataflow> dataflows() {
        Select select = entityManager.createStatementBuilder().select(PersistentDataflow.class);
        return entityManager.<PersistentDataflow>createQuery(select).execute().asList();
    }

    private <T> List<T> select(Class<T> entityClass, String field, Object value) {
        // An equality query on one field of the given entity class; all matches are returned as a
        // list.
        Select select = entityManager.createStatementBuilder().select(entityClass)
                .where(StatementBuilder.eq(field, value));
        return entityManager.<T>createQuery(select).execute().asList();
    }
}
