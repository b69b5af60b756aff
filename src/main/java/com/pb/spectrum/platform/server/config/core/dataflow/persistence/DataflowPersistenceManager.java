/*
 * Declares the storage operations for dataflows: existence checks, loading and saving definitions
 * and their current version, and exposure and checkout state. It also declares queries for
 * dataflows or stages connected to a stage, a report template or a server. It extends the version
 * and exposure persistence providers, typed on DataflowVersionDefinition, so an implementation
 * fulfils those contracts too. Most operations are keyed by dataflow name.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.persistence;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.RemoteServerStage;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowStage;
import com.pb.spectrum.platform.server.config.core.exposure.persistence.ExposurePersistenceProvider;
import com.pb.spectrum.platform.server.config.core.versioning.persistence.VersionPersistenceProvider;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface DataflowPersistenceManager extends VersionPersistenceProvider<DataflowVersionDefinition>,
													ExposurePersistenceProvider<DataflowVersionDefinition> {
	boolean exists(String name);
	DataflowDefinition load(String name);
	String save(DataflowDefinition dataflowDefinition);
	DataflowVersionDefinition loadCurrent(String name);
	/**
	 * Returns a version id as a String, unlike loadCurrent, which returns the whole version
	 * definition.
	 */
	String findCurrentSavedVersionId(String name);

	DataflowDescriptor loadCurrentDescriptor(String name);
	void saveCurrent(DataflowVersionDefinition versionDef);
	void remove(String name);
	/**
	 * Takes a version id, whereas unexpose below takes a dataflow name.
	 */
	void expose(String versionId);
	void unexpose(String name);
	Collection<DataflowDescriptor> list();

	String getCheckedOutUser(String name);
	void checkOut(String name, String user);
	/**
	 * May throw DataflowConfigurationException, unlike the other name-based operations. With force,
	 * the checkout is released whoever holds it.
	 */
	void checkIn(String name, boolean force) throws DataflowConfigurationException;

	/**
	 * The stages of the stored dataflows that run on the server.
	 */
	Collection<DataflowStage> listStages(String serverId);

	/**
	 * Returns names only, and the flag narrows the search by exposure state.
	 */
	Set<String> listConnectedDataflowNamesByStage(String name, boolean exposed);

	Collection<DataflowDescriptor> listConnectedDataflowsByStage(String name);

	Collection<DataflowDescriptor> listConnectedDataflowsByReportTemplate(String name);

	/**
	 * The result maps a String key to a collection of remote server stages for the given server
	 * id.
	 */
	Map<String, Collection<RemoteServerStage>> listRemoteServerStages(String serverId);

	/**
	 * Keyed by version id, matching expose rather than the name-based calls.
	 */
	boolean isVersionExposed(String versionId);
}
