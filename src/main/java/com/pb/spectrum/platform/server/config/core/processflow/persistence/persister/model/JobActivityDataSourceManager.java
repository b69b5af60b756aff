/*
 * Keeps file-item entities in the metadata graph in step with process flow activities. Each input
 * or output location of an activity that is a stream data source gets an ActivityFileItem keyed by
 * the file's absolute path, and the stored activity definition is related to that item. persist
 * and remove walk the input locations and then the output locations, calling save or remove for
 * each. Both finish with cleanUp, which deletes items no activity relates to any more. Items are
 * shared between activities that point at one file, so removal only drops relations. start must
 * run first to register the entity type.
 */
package com.pb.spectrum.platform.server.config.core.processflow.persistence.persister.model;

import com.g1.dcg.activity.ActivityLocation;
import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.activity.ProcessFlowActivityInfo;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.core.connection.impl.PersistentResourceConnectionDefinition;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * JobActivityDataSourceManager is used to 
 * manage ActivityFileItem entity 
 * based on the input and output location of a 
 * ProcessFlowActivityInfo definition
 * 
 * </p>
 *
 */
@EntityMetadataPersister(entityClass = ProcessFlowActivityInfo.class)
public class JobActivityDataSourceManager implements MetadataPersister<ProcessFlowActivityInfo> {

	public static final String PROCESS_FLOW_ACTIVITY = "platform_ProcessFlowActivity";
	
	/**
	 * Used in cleanUp both as the node label to match and as the alias that the condition and the
	 * delete refer to.
	 */
	public static final String DATA_SOURCE_ITEM = "platform_ActivityFileItem";

	/**
	 * Relationship from an activity definition to a file item; cleanUp keeps an item only while
	 * one of these relations exists, in either direction.
	 */
	public static final String FROM_DATA_SOURCE = "fromActivityFileItem";

	/**
	 * Relationship from the file server connection to a file item; it does not count for cleanUp,
	 * so an item left with only this relation is deleted.
	 */
	public static final String DATA_SOURCE_CONNECTION = "dataSourceConnection";

	private static final Logger logger = LoggerFactory.getLogger(JobActivityDataSourceManager.class);

	private EntityManager entityManager;

	private RelationshipManager relationshipManager;

	private GraphStatementBuilder graphStatementBuilder;

	private GraphProvider graphProvider;
	
	/**
	 * Filled lazily by getConnection with the first matching connection; while no match exists it
	 * stays null and the lookup is repeated on each call.
	 */
	private PersistentResourceConnectionDefinition remoteConnection = null;
	
	
	/**
	 * set the entity manager.
	 * 
	 * @param entityManager
	 */
	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}

	/**
	 * set the relationship manager.
	 * 
	 * @param manager
	 */
	public void setRelationshipManager(RelationshipManager manager){
		this.relationshipManager = manager;
	}
	
	/**
	 * set the graph statement builder.
	 * 
	 * @param builder
	 */
	public void setGraphStatementBuilder(GraphStatementBuilder builder) {
		this.graphStatementBuilder = builder;
	}

	/**
	 * set the graph provider.
	 * 
	 * @param graphProvider
	 */
	public void setGraphProvider(GraphProvider graphProvider){
		this.graphProvider = graphProvider;
	}
	
	/**
	 * register the ActivityFileItem entity
	 */
	@Transactional
	public void start(){
		// Registers the entity class that save and remove then look up and persist by absolute
		// path.
		entityManager.registerEntity(ActivityFileItem.class);
	}

	/**
	 * persist activity
	 * @param config
	 */
	@Transactional
	public void persist(ProcessFlowActivityInfo config ){
		logger.debug("Persist :" + config.getId());
		// One try covers every location and the cleanup: the first exception ends the remaining
		// saves and skips cleanUp, and it is logged instead of rethrown, so callers see no
		// failure.
		try {
			for(ActivityLocation activityLocation: config.getInputLocations()){
				save(activityLocation , config);
			} 
			for(ActivityLocation activityLocation: config.getOutputLocations()){
				save(activityLocation, config);
			} 
			cleanUp();
		} catch (Exception e){
			logger.error("Error persist activity metadata", e);
		}
	}

	/**
	 * remove activity
	 * @param config
	 */
	@Transactional
	public void remove(ProcessFlowActivityInfo config){
		logger.debug("Remove :" + config.getId());
		// Same shape as persist: a failure stops the remaining removals and cleanUp and is only
		// logged.
		try {
			for(ActivityLocation activityLocation: config.getInputLocations()){
				remove(activityLocation , config);
			} 
			for(ActivityLocation activityLocation: config.getOutputLocations()){
				remove(activityLocation, config);
			} 
			cleanUp();
		} catch (Exception e){
			logger.error("Error persist activity metadata", e);
		}
	}
	
	private void save(ActivityLocation activityLocation, ProcessFlowActivityInfo config) throws MalformedURLException, UnsupportedEncodingException {
		// Locations of any other type, or with no location at all, are ignored, so only stream
		// data sources get file items.
		if (activityLocation.getLocation() != null && activityLocation.getLocation() instanceof StreamDataSourceLocation) {
			StreamDataSourceLocation location = (StreamDataSourceLocation) activityLocation.getLocation();
			// The URL path is percent-decoded as UTF-8 before it becomes a File; for example a
			// path /data/in%20put.csv gives the key /data/in put.csv and the file name in put.csv,
			// the same key remove computes for that URL.
			File file = new File(URLDecoder.decode(location.url().getPath(), "UTF-8"));
			String filePath = file.getAbsolutePath();
			String fileName = file.getName();
			ActivityFileItem activityFileItem = entityManager.find(ActivityFileItem.class, filePath);
			// An item already stored for this path is reused, so activities that share a file
			// share one item, and the file name and location name given when it was created are
			// kept.
			if(activityFileItem == null) {
				activityFileItem = new ActivityFileItem(filePath, fileName, activityLocation.getName());
				// The instance returned by persist, not the new object, is the one related below.
				activityFileItem = entityManager.persist(activityFileItem);
			}
			ProcessFlowActivityDefinition processFlowActivityDefinition = entityManager.find(ProcessFlowActivityDefinition.class, config.getId());
			relationshipManager.relate(processFlowActivityDefinition, FROM_DATA_SOURCE, activityFileItem);
			// The connection relation is added on every save, when the file connection exists.
			// remove leaves it in place; only cleanUp deletes the item.
			if (getConnection() != null) {
				relationshipManager.relate(getConnection(), DATA_SOURCE_CONNECTION, activityFileItem);
			}
		}
	}

	private void remove(ActivityLocation activityLocation, ProcessFlowActivityInfo config) throws MalformedURLException, UnsupportedEncodingException {
		if (activityLocation.getLocation() != null && activityLocation.getLocation() instanceof StreamDataSourceLocation) {
			StreamDataSourceLocation location = (StreamDataSourceLocation) activityLocation.getLocation();
			// The key must be derived exactly as save derives it, or the stored item is not found.
			String filePath = new File(URLDecoder.decode(location.url().getPath(), "UTF-8")).getAbsolutePath();
			ActivityFileItem activityFileItem = entityManager.find(ActivityFileItem.class, filePath);
			ProcessFlowActivityDefinition processFlowActivityDefinition = entityManager.find(ProcessFlowActivityDefinition.class, config.getId());
			// If either the item or the definition is absent there is nothing to unrelate and the
			// location is skipped.
			if(activityFileItem != null && processFlowActivityDefinition != null) {
				relationshipManager.unrelate(processFlowActivityDefinition, FROM_DATA_SOURCE, activityFileItem);
			}
		}
	}

	/**
	 * delete every ActivityFileItem no longer related to any activity
	 */
	private void cleanUp(){
		// Matches every file item with no activity relation in any direction and deletes it;
		// because it runs after each persist and remove, an item whose last activity was just
		// unrelated disappears here.
		GraphStatement delete = graphStatementBuilder
		.match(Criteria.match(DATA_SOURCE_ITEM, DATA_SOURCE_ITEM))
		.where(Operators.not(Operators.hasRelationship(Operands.alias(DATA_SOURCE_ITEM), FROM_DATA_SOURCE, Direction.BOTH)))
		.delete(true, Results.alias( DATA_SOURCE_ITEM ) );
		graphProvider.getGraph().execute(delete);
	}
	
	private PersistentResourceConnectionDefinition getConnection(){
		if (remoteConnection == null) {
	    	// Looks up the file server connection by a fixed name.
	    	Select select = entityManager.createStatementBuilder() 
	                .select(PersistentResourceConnectionDefinition.class)
	                .where(StatementBuilder.eq("name", "pb.fileservers.file.name"));
	        Query<PersistentResourceConnectionDefinition> resourceConnectionQuery = entityManager.createQuery(select);
	        
	        List<PersistentResourceConnectionDefinition> resourceConnectionDefinitions = resourceConnectionQuery.execute().asList();
	        // When several connections match, the first in the result list is cached and used from
	        // then on.
	        if (resourceConnectionDefinitions != null && resourceConnectionDefinitions.size() > 0) {
	        	remoteConnection = resourceConnectionDefinitions.get(0);
	        } 
		}
		return remoteConnection; 
	}
	
}
