/*
 * Links a dataflow report to its report template in the graph store whenever report metadata is
 * persisted. persist finds the template vertex by the entity's template name and the report vertex
 * by the entity's id. It then merges a reportType edge from the template to the report and runs
 * the statement on the graph. The graph provider must be set before persist is called, and remove
 * does nothing.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.metadata;

import static com.pb.spectrum.api.persistence.graph.query.Property.eq;
import static com.pb.spectrum.api.persistence.graph.query.Results.alias;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.report.DataflowReportInfo;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;

@EntityMetadataPersister(entityClass = DataflowReportInfo.class)
public class DataflowReportMetadataPersister implements MetadataPersister<DataflowReportInfo> {
	/**
	 * Injected through the setter; persist dereferences it with no null check.
	 */
	private GraphProvider graphProvider;
	
	public void setGraphProvider(GraphProvider graphProvider) {
		this.graphProvider = graphProvider;
	}

	@Override
	public void persist(DataflowReportInfo entity) {
		GraphStatementBuilder graphStatementBuilder = graphProvider.getGraphStatementBuilder();
		// The with step carries aliases n0 and n1 forward so that the merge can name both
		// vertices.
		GraphStatement graphStatement = graphStatementBuilder
											  .match(Criteria.match("n0", "platform_ReportTemplate").vertexProperties(eq("id", entity.getReportTemplateName())))
											  .match(Criteria.match("n1", "platform_DataflowReport").vertexProperties(eq("id", entity.getId())))
											  .with(alias("n0"), alias("n1"))
											  .merge("n0", "reportType", "n1");
		graphProvider.getGraph().execute(graphStatement);
	}

	@Override
	public void remove(DataflowReportInfo entity) {
	}
}
