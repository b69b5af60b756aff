/*
 * Holds the report settings and the report template catalogue, exposed as a Spring JMX managed
 * resource. Six scalar settings (snapshot, archiving, overwrite, output format, filename bitmask,
 * archive path) are read and written one at a time through annotated accessors, or together as a
 * ReportConfiguration. Templates are stored as ReportTemplateDefinition entities through the
 * entity manager, and those added or removed via the add and remove methods are also passed to the
 * report runtime publisher. register and unregister keep a separate in-memory map of template
 * configurations, which getReportTemplate and getReportTemplates read. start registers the entity
 * class and the ACL type named by every PreAuthorize check, so it needs both managers injected
 * first.
 */
package com.pb.spectrum.platform.server.config.core.report.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.config.api.report.ReportType;
import com.pb.spectrum.platform.server.config.api.stage.DataSchema;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimePublisher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * default implementation for report configuration
 * 
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=ReportConfigurationManager", description = "Report Configuration Manager")
@PersistentManager(persistName = "reportManager")
public class ReportConfigurationManagerImpl implements ReportConfigurationManager {
    /**
     * Object type recorded by the Audit annotation on setSystemReportConfiguration.
     */
    private static final String OBJECT_TYPE = "Report";
    /**
     * Used only by getDataSchema to reach the report database.
     */
    private ReportRuntimeProvider reportRuntimeProvider;
    /**
     * Told of each template added or removed through addReportTemplate and removeReportTemplate.
     */
    private ReportRuntimePublisher reportRuntimePublisher;
    private EntityManager entityManager;
    private AclConfigurationManager aclConfigurationManager;
    /**
     * These defaults hold until a setter or setSystemReportConfiguration changes them: snapshot
     * stored, no archiving, no overwrite, pdf output, bitmask 0 and no archive path.
     */
    private boolean storeSnapshot = true;
    private boolean archiveReport = false;
    private boolean archiveOverwriteExisting = false;
    private String defaultOutputFormat = "pdf";
    /**
     * Keyed by template name. It is filled only by register and emptied only by unregister, and it
     * is never loaded from the persisted definitions. The synchronizedMap wrapper serializes
     * individual get, put and remove calls.
     */
    private Map<String,ReportTemplateConfiguration> registeredReports = Collections.synchronizedMap(new HashMap<String, ReportTemplateConfiguration>());
	/**
	 * Parses template definitions from streams in deployReportTemplate.
	 */
	private ReportTemplateDefinitionFactory reportTemplateDefinitionFactory = new ReportTemplateDefinitionFactory();
    /**
     * Combines the flags listed in the accessor descriptions; for example 1 | 4 = 5 selects Date
     * and Stage, and 0 selects none.
     */
    private int archiveOutputFilenameTemplateBitmask = 0;
    private String archivePath = null;

    /**
     * Set the report runtime provider.
     *
     * @param runtimeProvider
     *            report runtime provider
     */
    public void setReportRuntimeProvider(ReportRuntimeProvider runtimeProvider) {
        this.reportRuntimeProvider = runtimeProvider;
    }

    /**
     * Sets the report runtime publisher.
     * 
     * @param reportRuntimePublisher
     *            runtime publisher for report templates
     */
    public void setReportRuntimePublisher(ReportRuntimePublisher reportRuntimePublisher) {
        this.reportRuntimePublisher = reportRuntimePublisher;
    }

    /**
     * Set the entity manager.
     *
     * @param entityManager
     *            entity manager
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Set the ACL configuration manager.
     *
     * @param configMgr
     *            ACL configuration manager
     */
    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    /**
     * system method to initialize required properties
     *
     */
    @SystemMethod
    public void start() {
		// Registers the template entity class that the persist, find, remove and query calls below
		// operate on.
		entityManager.registerEntity(ReportTemplateDefinition.class);
        // Registers the ACL type that every PreAuthorize check in this class refers to.
        aclConfigurationManager.registerType(REPORT_CONFIG_ACL_TYPE, 2, true);
    }

    /**
     * Get the store snapshot indicator
     *
     * @return store snapshot indicator
     */
    @ManagedAttribute(description = "True if storing snapshot")
    @PersistentAttribute
    public boolean getStoreSnapshot() {
        return storeSnapshot;
    }

    /**
     * Set the store snapshot indicator
     *
     * @param storeSnapshot
     *            store snapshot indicator
     */
    @ManagedAttribute(description = "True if storing snapshot")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setStoreSnapshot(boolean storeSnapshot) {
        // Like the other five setters, this one is guarded by WRITE permission on
        // REPORT_CONFIG_ACL_TYPE and marked DistributedMethod.
        this.storeSnapshot = storeSnapshot;
    }
    
    /**
     * Get the archive report indicator
     *
     * @return archive report indicator
     */
    @ManagedAttribute(description = "True if archiving reports")
    @PersistentAttribute
    public boolean getArchiveReport() {
        return archiveReport;
    }

    /**
     * Set the archive report indicator
     *
     * @param archiveReport
     *            archive report indicator
     */
    @ManagedAttribute(description = "True if archiving reports")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchiveReport(boolean archiveReport) {
        this.archiveReport = archiveReport;
    }

    /**
     * Get the archive overwrite existing indicator
     *
     * @return archive overwrite existing indicator
     */
    @ManagedAttribute(description = "True if overwriting existing archived reports")
    @PersistentAttribute
    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    /**
     * Set the archive overwrite existing indicator
     *
     * @param archiveOverwriteExisting
     *            archive overwrite existing indicator
     */
    @ManagedAttribute(description = "True if overwriting existing archived reports")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchiveOverwriteExisting(boolean archiveOverwriteExisting) {
        this.archiveOverwriteExisting = archiveOverwriteExisting;
    }

    /**
     * Get the default output format
     *
     * @return default output format
     */
    @ManagedAttribute(description = "Default report format")
    @PersistentAttribute
    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    /**
     * Set the default output format
     *
     * @param defaultOutputFormat
     *            default output format
     */
    @ManagedAttribute(description = "Default report format")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setDefaultOutputFormat(String defaultOutputFormat) {
        this.defaultOutputFormat = defaultOutputFormat;
    }
    
    /**
     * Get the archive output filename template bitmask
     *
     * @return archive output filename template
     */
    @ManagedAttribute(description = "Bitmask for archive filename template 0 None, 1 Date, 2 Source (JobID, Tool, etc.), 4 Stage")
    @PersistentAttribute
    public int getArchiveOutputFilenameTemplateBitmask() {
        return archiveOutputFilenameTemplateBitmask;
    }

    /**
     * Set the archive output filename template bitmask
     *
     * @param archiveOutputFilenameTemplateBitmask
     *            archive output filename template bitmask
     */
    @ManagedAttribute(description = "Bitmask for archive filename template 0 None, 1 Date, 2 Source (JobID, Tool, etc.), 4 Stage")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchiveOutputFilenameTemplateBitmask(int archiveOutputFilenameTemplateBitmask) {
        // There is no range check; any int is stored as given.
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
    }
    
    /**
     * Get the archive path for saving archived reports
     *
     * @return archive path
     */
    @ManagedAttribute(description = "Archive path")
    @PersistentAttribute
    public String getArchivePath() {
        return archivePath;
    }

    /**
     * Set the archive path for saving archived reports
     *
     * @param archivePath
     *            archive path
     */
    @ManagedAttribute(description = "Archive path")
    @PersistentAttribute
    @DistributedMethod
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void setArchivePath(String archivePath) {
        // A null path is accepted and is also the default.
        this.archivePath = archivePath;
    }


    /**
     * Get the system report configuration
     *
     * @return system report configuration
     */
    public synchronized ReportConfiguration getSystemReportConfiguration() {
        // Builds a fresh snapshot through the getters. Because this method is synchronized, it
        // cannot interleave with setSystemReportConfiguration and never sees half of an update
        // made by that method.
        return new ReportConfiguration(getStoreSnapshot(), getArchiveReport(), getArchiveOverwriteExisting(), getDefaultOutputFormat(), getArchiveOutputFilenameTemplateBitmask(), getArchivePath());
    }

    /**
     * Set the system report configuration
     *
     * @param configuration
     *            system report configuration
     */
    @Override
    @PreAuthorize("hasDefaultPermission('" + REPORT_CONFIG_ACL_TYPE + "', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "Report Options", objectType = OBJECT_TYPE, tags = {"Configuration"})
    public synchronized void setSystemReportConfiguration(ReportConfiguration configuration) {
        // A null configuration is a no-op that leaves the current settings unchanged.
        if (configuration != null) {
            this.setStoreSnapshot(configuration.getStoreSnapshot());
            this.setArchiveReport(configuration.getArchiveReport());
            this.setArchiveOverwriteExisting(configuration.getArchiveOverwriteExisting());
            this.setDefaultOutputFormat(configuration.getDefaultOutputFormat());
            this.setArchiveOutputFilenameTemplateBitmask(configuration.getArchiveOutputFilenameTemplateBitmask());
            this.setArchivePath(configuration.getArchivePath());
        }
    }

	@Override
	@Transactional(rollbackFor = ReportConfigurationException.class)
	public void deployReportTemplate(URL url) throws ReportConfigurationException {
		InputStream inputStream = null;
		try{
			inputStream = url.openStream();
			ReportTemplateDefinition reportTemplateDefinition=reportTemplateDefinitionFactory.create(inputStream);
			// A duplicate id or a publisher failure surfaces here from addReportTemplate as
			// ReportConfigurationException.
			addReportTemplate(reportTemplateDefinition);
		}catch(IOException e){
			// An IOException from opening or reading the stream is wrapped in
			// ReportConfigurationException, the type named in rollbackFor.
			throw new ReportConfigurationException(e);
		}finally{
			// Runs even when openStream failed and inputStream is still null; closeQuietly ignores
			// null and suppresses close errors.
			IOUtils.closeQuietly(inputStream);
		}
	}

	@Override
	@Transactional(rollbackFor = ReportConfigurationException.class)
	public void addReportTemplate(ReportTemplateDefinition reportTemplateDefinition)
			throws ReportConfigurationException {
		// A null definition, or a null or empty id, is rejected with IllegalArgumentException
		// before any lookup.
		if (reportTemplateDefinition == null) {
			throw new IllegalArgumentException("reportTemplateDefinition cannot be null");
		}else if(reportTemplateDefinition.getId() == null || reportTemplateDefinition.getId().isEmpty()){
            throw new IllegalArgumentException("reportTemplateDefinition.name cannot be null");
        }
		// An existing definition with the same id blocks the add, so this method does not
		// overwrite a stored template.
		ReportTemplateDefinition existingReportTemplateDefinition = loadReportTemplate(reportTemplateDefinition.getId());
		if(existingReportTemplateDefinition != null){
			throw new ReportConfigurationException("Report template definition already exists: " + reportTemplateDefinition.getId());
		}
		// persist the report template definition to the database
		this.entityManager.persist(reportTemplateDefinition);
		// Runs only after the definition has been handed to the entity manager. A publisher
		// failure is rethrown as ReportConfigurationException, which rolls the persist back.
		try{
			this.reportRuntimePublisher.registerTemplate(reportTemplateDefinition);
		}catch(ReportRuntimeException e){
			throw new ReportConfigurationException(e);
		}
	}

    @Override
	@ManagedOperation(description = "Remove ReportTemplateDefinition")
    @Transactional
	public void removeReportTemplate(String id) throws ReportConfigurationException{
        // loadReportTemplate throws IllegalArgumentException for a null or empty id.
        ReportTemplateDefinition reportTemplateDefinition = loadReportTemplate(id);
        // An unknown id is a silent no-op: nothing is removed and the publisher is not called.
        if(reportTemplateDefinition != null){
            // The entity is removed before the publisher is told, and a publisher failure is
            // rethrown as ReportConfigurationException after this call.
            this.entityManager.remove(ReportTemplateDefinition.class,reportTemplateDefinition.getId());
			try{
				this.reportRuntimePublisher.unregisterTemplate(reportTemplateDefinition);
			}catch(ReportRuntimeException e){
				throw new ReportConfigurationException(e);
			}

        }
    }

	@Override
	public ReportTemplateConfiguration getReportTemplate(String name){
		// Reads only the in-memory map filled by register, not the persisted definitions, and
		// returns null for unknown names.
		return registeredReports.get(name);
	}

	/**
	 * Retrieve ReportTemplateDefinition by id
	 * @param id
	 * @return
	 * 			existing ReportTemplateDefinition with the id, or null
	 * @throws ReportConfigurationException
	 */
	private ReportTemplateDefinition loadReportTemplate(String id) throws ReportConfigurationException {
		// Shared guard for addReportTemplate and removeReportTemplate.
		if(id == null || id.isEmpty()){
			throw new IllegalArgumentException("id cannot be null");
		}
		// Returns null when no definition has this id, which both callers treat as absent.
		return this.entityManager.find(ReportTemplateDefinition.class, id);
	}

    /**
     * Retrieve all Imported type reportTemplates
     * @return
     * 		collection of imported ReportTemplateDefinitions
     * @throws ReportConfigurationException
     */
    @ManagedOperation(description = "List ReportTemplateDefinitions")
    public Collection<ReportTemplateDefinition> listReportTemplates() throws ReportConfigurationException {
        // Only Imported templates are listed; definitions stored by register with another type are
        // filtered out.
        Select select = this.entityManager.createStatementBuilder().select(ReportTemplateDefinition.class)
                .where(StatementBuilder.eq("type", ReportType.Imported));
        Query<ReportTemplateDefinition> query = this.entityManager.createQuery(select);
        return query.execute().asList();
    }


	public Collection<ReportTemplateConfiguration> getReportTemplates(){
		// Returns the map's live values view, so later register and unregister calls show through
		// it.
		return registeredReports.values();
	}

	@Transactional
	public void register(ReportTemplateConfiguration reportTemplateConfiguration){
		if(reportTemplateConfiguration == null){
			throw new IllegalArgumentException("reportTemplateRegistration cannot be null");
		}
		String reportTemplateName = reportTemplateConfiguration.getName();
		byte[] template = null;
		// For any type other than Imported, the template bytes are not stored and the persisted
		// definition carries null.
		if(reportTemplateConfiguration.getType() == ReportType.Imported){
			// we only store the template if its Imported Type
			template = reportTemplateConfiguration.getTemplate();
		}
		// The entity is persisted before the map is updated, so if persist throws, the map is
		// unchanged.
		entityManager.persist(new ReportTemplateDefinition(reportTemplateName, template, reportTemplateConfiguration.getType()));
		// A second registration under the same name replaces the earlier map entry.
		registeredReports.put(reportTemplateName, reportTemplateConfiguration);
	}

	public void unregister(String templateName, AgentRuntimeIdentifier agentRuntimeIdentifier){
		// Only a null name is rejected. Unknown names are ignored, and the persisted definition is
		// not removed here.
		if(templateName == null){
			throw new IllegalArgumentException("templateName cannot be null");
		}
		registeredReports.remove(templateName);
	}

	public DataSchema getDataSchema(){
		// Builds a new DataSchema on each call from the runtime provider's database.
		return new DataSchema(this.reportRuntimeProvider.getDatabase());
	}

}
