/*
 * Routes exposure queries and changes for dataflows and process flows to one of two exposure
 * persistence providers, chosen by EntityType in getPersistenceManager. Each public method checks
 * some of its arguments for null, then delegates to the provider. Unexposing also tells the
 * monitor configuration manager that the flow was unexposed. All four collaborators are supplied
 * through setters and must be set before any public method runs, or the first dereference throws
 * NullPointerException.
 */
package com.pb.spectrum.platform.server.config.core.exposure.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.core.exposure.persistence.ExposurePersistenceProvider;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.persistence.ProcessFlowPersistenceManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

public class ExposureConfigurationManagerImpl implements ExposureConfigurationManager {
	private static final Log log = LogFactory.getLog( ExposureConfigurationManagerImpl.class );
	
    private VersionConfigurationManager versionConfigurationManager;
	/**
	 * Set from a DataflowPersistenceManager, so that type must be assignable to
	 * ExposurePersistenceProvider<DataflowVersionDefinition> for the setter to compile.
	 */
	private ExposurePersistenceProvider<DataflowVersionDefinition> dataflowPersistenceManager;
    private ExposurePersistenceProvider<ProcessFlowVersionDefinition> processFlowPersistenceManager;
    private MonitorConfigurationManager monitorConfigurationManager;
    
    public void setVersionConfigurationManager( VersionConfigurationManager versionConfigurationManager ) {
        this.versionConfigurationManager = versionConfigurationManager;
    }
    
	public void setDataflowPersistenceManager( DataflowPersistenceManager dataflowPersistenceManager ) {
		this.dataflowPersistenceManager = dataflowPersistenceManager;
	}

	public void setMonitorConfigurationManager( MonitorConfigurationManager monitorConfigurationManager ) {
		this.monitorConfigurationManager = monitorConfigurationManager;
	}

	public void setProcessFlowPersistenceManager( ProcessFlowPersistenceManager processFlowPersistenceManager ) {
		this.processFlowPersistenceManager = processFlowPersistenceManager;
	}

	@Override
	@Transactional
	public boolean isEntityExposed( String entityId, EntityType entityType ) throws ExposureConfigurationException {
		if ( entityId == null ) {
			throw new IllegalArgumentException( "entityId cannot be null" );
		}
		if ( entityType == null ) {
			throw new IllegalArgumentException( "entityType cannot be null" );
		}
		// Both arguments are checked first, so the provider always receives a non-null id.
		return getPersistenceManager( entityType ).isExposed( entityId );
	}

	@Override
	public Collection<Version> listExposedEntities( EntityType entityType ) throws ExposureConfigurationException {
		if ( entityType == null ) {
			throw new IllegalArgumentException( "entityType cannot be null" );
		}
		if( log.isDebugEnabled() )
			log.debug( "List exposed entities" );
		
		// Returns whatever collection the selected provider lists; this method neither copies nor
		// filters it.
		return getPersistenceManager( entityType ).listExposed();
	}

	@Override
	public Collection<ExposedEntityDescriptor> listExposedEntityDescriptors( EntityType entityType ) throws ExposureConfigurationException {
		if ( entityType == null ) {
			throw new IllegalArgumentException( "entityType cannot be null" );
		}
		if( log.isDebugEnabled() )
			log.debug( "List exposed entity descriptors" );
		
		return getPersistenceManager( entityType ).listExposedDescriptors();
	}

	@Override
	public Version getExposedEntity( String entityId, EntityType entityType ) throws ExposureConfigurationException {
		if ( entityId == null ) {
			throw new IllegalArgumentException( "entityId cannot be null" );
		}
		if ( entityType == null ) {
			throw new IllegalArgumentException( "entityType cannot be null" );
		}
		return getPersistenceManager( entityType ).loadExposed( entityId );
	}

	@Override
	@Transactional
	public void expose( String entityId, EntityType entityType, String versionId ) throws ExposureConfigurationException {
		if ( versionId == null ) {
			throw new IllegalArgumentException( "versionId cannot be null" );
		}
		// Only versionId is checked and only it is passed on, so the provider finds the entity
		// from the version alone. A null entityType fails in the switch with NullPointerException
		// rather than IllegalArgumentException.
		getPersistenceManager( entityType ).expose( versionId );
	}

	@Override
	@Transactional
	public void unexpose( String entityId, EntityType entityType ) throws ExposureConfigurationException {
		if ( entityId == null ) {
			throw new IllegalArgumentException( "entityId cannot be null" );
		}
		// Persistence is updated before the monitor is notified. If unexpose throws, flowUnexposed
		// is never called and monitoring state stays unchanged.
		getPersistenceManager( entityType ).unexpose( entityId );
		// An unexposed flow is no longer monitored.
		monitorConfigurationManager.flowUnexposed( entityId );
	}

	/**
	 * Uses the raw type so one method can return either typed provider. Dataflow maps to the
	 * dataflow provider and ProcessFlow to the process-flow provider. Any other constant throws
	 * IllegalArgumentException, and a null argument throws NullPointerException from the enum
	 * switch.
	 */
	@SuppressWarnings( "unchecked" )
	private ExposurePersistenceProvider getPersistenceManager( EntityType entityType ) {
		switch( entityType ) {
		case Dataflow:
			return dataflowPersistenceManager;
		case ProcessFlow:
			return processFlowPersistenceManager;
		default:
			throw new IllegalArgumentException( "Invalid entityType: " + entityType );
		}
	}

}
