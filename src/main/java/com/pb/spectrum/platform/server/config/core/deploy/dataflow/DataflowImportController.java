/*
 * Installs imported dataflows once every stage they use has been registered. Non-exposed dataflows
 * are installed as soon as they are imported. Exposed dataflows get a named StageNode in a
 * dependency graph, with one edge for each stage name they use. Stage registration and
 * unregistration events mark nodes as satisfied or detach them, and each event retries the
 * dataflows that depend on the node. Imports that arrive before start() are only queued; start()
 * then tries all of them. Each install attempt, successful or not, removes the dataflow from the
 * pending collections and moves its file to the archive or error directory.
 */
package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventDispatcher;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;
import com.pb.spectrum.platform.server.config.core.deploy.ImportSupport;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorRegisteredEvent;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(
    objectName = "com.pb.spectrum.platform.config:manager=DataflowImportController",
    description = "Controls dataflow imports."
)
public class DataflowImportController implements EventListener {

    private static final Log log = LogFactory.getLog(DataflowImportController.class);

    private DataflowConfigurationManager dataflowConfigManager;
    private ImportSupport importSupport;
    /**
     * Holds a StageNode per dataflow or stage name. Edges run from the using dataflow to the node
     * of each stage it needs.
     */
    private DataflowImportDependencyGraph graph = new DataflowImportDependencyGraph();
    /**
     * Pending dataflows mapped to their source URLs. An entry stays here until archiveDataflow
     * removes it after an install attempt.
     */
    private Map<ImportedDataflow, URL> dataflowsToInstall;
    /**
     * Mirrors the URLs in dataflowsToInstall, so the same URL cannot be queued twice while it is
     * still pending.
     */
    private Set<URL> dataflowURLsToInstall;
    /**
     * While false, importDataflow(URL, ...) only queues the dataflow.
     */
    private boolean started;
    /**
     * Matches edges whose target is null or is a node not yet satisfied, which is how missing
     * dependencies are found.
     */
    private static final UndeployedNodeMatchingStrategy UNDEPLOYED_STRATEGY = new UndeployedNodeMatchingStrategy();

    public DataflowImportController() {
        importSupport = new ImportSupport("dataflow");
        dataflowsToInstall = new HashMap<ImportedDataflow, URL>();
        dataflowURLsToInstall = new HashSet<URL>();
    }

    public void setDataflowConfigurationManager(DataflowConfigurationManager configManager) {
        this.dataflowConfigManager = configManager;
    }

    public void setEventDispatcher(EventDispatcher dispatcher) {
        // Registration and unregistration events are the only events this controller acts on in
        // handleEvent.
        dispatcher.registerListener(this, StageDescriptorRegisteredEvent.class);
        dispatcher.registerListener(this, StageDescriptorUnregisteredEvent.class);
    }

    public void setArchiveDir(File dir) {
        importSupport.setArchiveDir(dir);
    }

    public void setErrorDir(File dir) {
        importSupport.setErrorDir(dir);
    }

    @SystemMethod
    public synchronized void start() {
        // try and install all pending dataflows; exposed ones
        // are matched with dependencies already in the graph
        Set<ImportedDataflow> dataflows = new HashSet<ImportedDataflow>(dataflowsToInstall.keySet());
        for (ImportedDataflow df: dataflows) {
            try {
                importDataflow(df);
            } catch (DeploymentException e) {
                log.error("Unable to import dataflow: " + df.getName(), e);
            }
        }
        // Set only after the queued imports are attempted, so imports arriving later are attempted
        // right away.
        started = true;
        log.info("Started");
    }

    public void stop() {
        started = false;
    }

    /**
     * Lists each edge that points at a missing or unsatisfied node as "source->stage". For
     * example, dataflow A waiting on stage Y gives "A->Y".
     */
    @ManagedAttribute(
        description = "Unsatisfied Dependencies"
    )
    public synchronized List<String> getUnsatisfiedDependencies() {
        List<String> deps = new ArrayList<String>();

        for (Dependency dependency : graph.incomingMatchedEdges(UNDEPLOYED_STRATEGY)) {
            String sourceName = graph.getVertexName(dependency.getSource());
            deps.add(sourceName + "->" + dependency.getName());
        }

        return deps;
    }

    // -- internal methods
    //

    synchronized void importDataflow(URL url, ImportedDataflow importedDataflow) throws DeploymentException {
        // Pending dataflows are keyed by the object and deduplicated by URL, so a second import
        // from the same URL is dropped even if the dataflow differs.
        if (importedDataflow == null) {
            throw new DeploymentException("Must provide non-null dataflow");
        }
        if (dataflowURLsToInstall.contains(url)) {
            log.debug("Attempt to install same dataflow twice at URL=" + url);
            return;
        }
        log.debug("Importing dataflow " + importedDataflow.getName() + " from url " + url);
        dataflowsToInstall.put(importedDataflow, url);
        dataflowURLsToInstall.add(url);

        // if started, try and import now
        if (started) {
            // When not started, the dataflow waits in dataflowsToInstall until start() picks it
            // up.
            importDataflow(importedDataflow);
        }
    }

    /**
     * Gives an exposed dataflow a graph node, rebuilds its outgoing edges, and installs it if all
     * of them are satisfied.
     */
    private void importDataflow(ImportedDataflow importedDataflow) throws DeploymentException {
        // Non-exposed dataflows bypass the graph entirely and are installed, or failed, at once.
        if (importedDataflow.isExposed() == false) {
            performInstall(importedDataflow);
            return;
        }
        // A node may already exist as a placeholder created when another dataflow named this one
        // as a dependency.
        StageNode node = (StageNode)graph.getVertex(importedDataflow.getName());
        log.info("start importing dataflow " + importedDataflow.getName());
        // has it been registered before?
        if (node == null) {
            // create a node for this to register with graph
            node = new StageNode();
            this.graph.addVertex(importedDataflow.getName(), node);
        }
        // complete the node with this new dataflow object
        node.setTarget(importedDataflow);
        // find the dependencies and add them to the graph
        addVertexDependencies(node, getDependencies(importedDataflow.getDataflow()));
        // Re-points edges left with a null target by an earlier unregistration to this node.
        resolveUnsatisfiedDependencies(importedDataflow.getName(), node);
        attemptInstall(node);
    }

    /**
     * Stage registrations mark their node satisfied and then retry every dataflow waiting on that
     * stage. Runs as the system identity, as the imports from start() and the deployer do: the
     * registering thread may have none.
     */
    @SystemMethod
    public synchronized void handleEvent(Event event) {
        // A failed install here becomes a RuntimeException, so the events processed by this call
        // stop at the first failure.
        try {
            if (event instanceof StageDescriptorRegisteredEvent) {
                StageMetadata metadata = ((StageDescriptorRegisteredEvent)event).getStageRegistration().getMetadata();
                log.debug("Processing StageDescriptorRegisteredEvent for stage " + metadata.getName());
                // A placeholder node may already exist because a dataflow listed this stage before
                // it was registered.
                StageNode node = (StageNode)this.graph.getVertex(metadata.getName());
                if (node == null) {
                    // create a node for this to register with graph
                    node = new StageNode();
                    this.graph.addVertex(metadata.getName(), node);
                }
                node.setTarget(metadata);
                // Within this class, only a registration event marks a node satisfied. An imported
                // dataflow's node is not marked here.
                node.setDependencySatisfied(true);
                // Must run before attemptInstall so that edges detached by an earlier
                // unregistration point at this node again.
                resolveUnsatisfiedDependencies(metadata.getName(), node);
                attemptInstall(node);

                if (log.isDebugEnabled()) {
                    log.debug("Registered Stage: " + metadata.getName());
                }
                
            } else if (event instanceof StageDescriptorUnregisteredEvent) {
                StageDescriptorUnregisteredEvent unregisterEvent = (StageDescriptorUnregisteredEvent)event;
                handleUnregister(unregisterEvent.getName());

                if (log.isDebugEnabled()) {
                    log.debug("Unregistered Stage: " + unregisterEvent.getName());
                }
            }

        } catch (DeploymentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Incoming edges are cut loose before the vertex is removed. removeVertex deletes edges by
     * target identity, so nulling the target first keeps those edges in the graph as unmatched
     * dependencies. A later registration of the same name can then reattach them.
     */
    private void handleUnregister(String name) {
        // find the node
        StageNode vertex = (StageNode)graph.getVertex(name);
        // point all incoming dependencies back to strategy of not matched
        for (Dependency dependency: graph.incomingEdgesOf(vertex)) {
            dependency.setTarget(null);
        }
        // remove the vertex
        graph.removeVertex(name);
    }

    /**
     * Installs the node's dataflow if it is ready, then retries every dataflow that depends on the
     * node.
     */
    private void attemptInstall(StageNode node) throws DeploymentException {

        attemptInstall(node.getTarget(), node);
    }

    /**
     * Example: dataflow A needs stages X and Y. When X registers, the StageMetadata branch retries
     * A, which fails because Y is still unsatisfied. When Y registers, A installs, and any
     * dataflow with an edge to A is retried next.
     */
    private void attemptInstall(Object target, StageNode node) throws DeploymentException {
        if (log.isDebugEnabled()) {
            log.debug("Attempting install of " + getName(node));
        }
        // isInstallable also requires the dataflow to be pending, which stops an already installed
        // dataflow from being installed again.
        if (target instanceof ImportedDataflow && isInstallable(node)) {
            // install the dataflow
            performInstall( (ImportedDataflow)target);
            // install any incoming, installable vertices
            for (Dependency incoming: graph.incomingEdgesOf(node)) {
                // Each dataflow that depends on this one is retried recursively through its own
                // node.
                attemptInstall((StageNode)incoming.getSource());
            }
        } else if (target instanceof ImportedDataflow) {
            log.debug("Unable to install dataflow " + ((ImportedDataflow)target).getName());
        } else if (target instanceof StageMetadata) {
            // check to see if there is anything that needs it installed
            log.debug("Attempting installation of all references (if any) to stage "
                    + ((StageMetadata)target).getName());
            // A stage node has no install of its own, so only its dependents are retried.
            for (Dependency incoming: graph.incomingEdgesOf(node)) {
                attemptInstall((StageNode)incoming.getSource());
            }
        }
    }

    /**
     * Whether the install succeeds or fails, the dataflow leaves the pending collections and its
     * file is moved.
     */
    private void performInstall(ImportedDataflow dataflow) throws DeploymentException {
        // process install
        try {
            // The true flag is passed to every import made by this controller.
            dataflowConfigManager.importDataflow(dataflow, true);
            // archive it and remove from the list if it worked
            archiveDataflow(dataflow, true, null);
        } catch (Exception e) {
            // something went wrong on the install, move to error dir
            archiveDataflow(dataflow, false, e);
            // The file is archived as a failure before the exception is rethrown, so a retry has
            // no pending entry to work with.
            throw new DeploymentException(e);
        }
    }

    /**
     * Outgoing edges are rebuilt from scratch, so reimporting a dataflow drops the stage
     * dependencies it no longer uses.
     */
    private void addVertexDependencies(StageNode source, Set<String> dependencies) {
        // remove all current dependencies
        graph.clearOutgoingEdges(source);

        for (String dependency : dependencies) {
            // lookup the dependency in the graph
            StageNode target = (StageNode)graph.getVertex(dependency);
            // Unknown stage names get a target-less, unsatisfied placeholder node, which keeps the
            // edge counted as unsatisfied until that stage registers.
            if (target == null) {
                // create an unmatched dependency
                target = new StageNode();
                graph.addVertex(dependency, target);
            }
            // add to the graph
            graph.addDependency(dependency, source, target);
        }
    }

    /**
     * Scans all edges with a missing or unsatisfied target and attaches those whose dependency
     * name equals the given name.
     */
    private void resolveUnsatisfiedDependencies(String name, StageNode target) {
        // find all unmatched edges and match to new addition
        for (Dependency dependency: graph.incomingMatchedEdges(UNDEPLOYED_STRATEGY)) {
            // Edges match by the dependency name stored on the edge, not by the vertex name.
            if (dependency.getName().equals(name)) {
                dependency.setTarget(target);
            }
        }
    }

    /**
     * Installable means the dataflow is still pending and every direct dependency points at a
     * satisfied node.
     */
    private boolean isInstallable(StageNode node) {
        // make sure it is marked as installable
        Set<StageNode> traversedNodes = new HashSet<StageNode>();
        // A dataflow that was already installed or failed has been removed from the map, so it
        // yields false here.
        if (dataflowsToInstall.get(node.getTarget()) == null) {
            if (log.isDebugEnabled()) {
                log.debug(getName(node) + " not marked for installation.");
            }
            return false;
        }
        // traversedNodes is fresh for each call, so only the node itself is guarded against being
        // visited twice.
        if (allDependenciesInstalled(traversedNodes, node) == false) {
            if (log.isDebugEnabled()) {
                log.debug("All dependencies not satisfied for " + getName(node));
            }
            return false;
        }
        return true;
    }

    /**
     * Checks only the direct outgoing edges of node. The check stops at the first edge whose
     * target is null or unsatisfied.
     */
    private boolean allDependenciesInstalled(Set<StageNode> traversedNodes, StageNode node) {
        boolean allInstalled = true;

        // A node already in traversedNodes counts as installed without any edges being checked.
        if (traversedNodes.contains(node) == false) {
            traversedNodes.add(node);
            List<Dependency> edges = graph.outgoingEdgesOf(node);
            // A dataflow with no stage dependencies is installable at once.
            if (edges.size() == 0) {
                return allInstalled;
            }
            // check all outgoing edges, and make sure their targets are satisfied
            for (Dependency dependency: edges) {
                // A null target is an edge detached by handleUnregister and not yet reattached.
                StageNode targetNode = (StageNode)dependency.getTarget();
                // null target means we have a missing dependency
                if (targetNode == null || targetNode.isDependencySatisfied() == false) {
                    if (log.isDebugEnabled()) {
                        log.debug("Dependency [" + dependency.getName() + "] not satisfied for node "
                                + getName(node));
                    }
                    allInstalled = false;
                }
                if (allInstalled == false) {
                    break;
                }
            }
        }
        return allInstalled;
    }

    /**
     * Produces a readable name for logging: the dataflow or stage name when known, otherwise the
     * target's toString.
     */
    private String getName(StageNode node) {
        if (node == null) {
            return null;
        }
        Object target = node.getTarget();
        // The fallback needs a non-null target, so this is only used for nodes that already have
        // one.
        String name = target.toString();
        if (target instanceof ImportedDataflow) {
            name = ((ImportedDataflow)target).getName();
        } else if (target instanceof StageMetadata) {
            name = ((StageMetadata)target).getName();
        }
        return name;
    }

    /**
     * Collects the stage names used by the dataflow, including those of nested child dataflows,
     * with duplicates merged. For example, stages X and Z, where Z has a child using X and Y, give
     * {X, Y, Z}.
     */
    private Set<String> getDependencies(DataflowVersionDefinition dataflow) {
        Set<String> dependencies = new HashSet<String>();
        for (DataflowStageDefinition stage : dataflow.getStages()) {
            dependencies.add(stage.getStageName());
            // Recurses into child definitions so that stages used only inside a nested dataflow
            // still block the install.
            if (stage.getChildDataflowVersionDefinition() != null) {
                dependencies.addAll(getDependencies(stage.getChildDataflowVersionDefinition()));
            }
        }
        return dependencies;
    }

    // -- Archive operations
    //

    private void archiveDataflow(
        ImportedDataflow dataflow, boolean success, Exception e) throws DeploymentException {
        // Both pending collections are cleared before the null check, so the URL set stays in step
        // with the map.
        URL url = dataflowsToInstall.remove(dataflow);
        dataflowURLsToInstall.remove(url);
        // A dataflow that is not pending, for example one archived already, is only logged and its
        // file is left alone.
        if (url == null) {
            log.error("Attempt to archive dataflow that is not marked for install");
            return;
        }
        // Only the URL's path part is used, so the URL is taken to refer to a local file.
        File dataflowFile = new File(url.getFile());
        if (success) {
            log.info("Imported dataflow: " + dataflowFile.getName());
            importSupport.archiveSuccess(dataflowFile);
        } else {
            if (e != null) {
                log.error("Import dataflow failed: " + dataflowFile.getName(), e);
            } else {
                log.error("Import dataflow failed: " + dataflowFile.getName());
            }
            importSupport.archiveFailure(dataflowFile);
        }
    }

    /**
     * A node counts as undeployed when it is missing (null) or not yet satisfied.
     */
    private static class UndeployedNodeMatchingStrategy implements NodeMatchingStrategy {
        @Override
        public boolean matches(Object obj) {
            StageNode node = (StageNode)obj;
            // A null node returns true, so edges whose target was cleared appear among the
            // unsatisfied dependencies.
            return node != null ? !node.isDependencySatisfied() : true;
        }
    }
}
