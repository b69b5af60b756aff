// Stands in for the runtime's stages and its running of exposed dataflows (StageRuntimeProvider,
// DataflowRuntimePublisher): a small built-in stage catalogue registered with the stage manager at
// start, and the exposed dataflows in memory. As the callers expect, an exposed service or subflow
// is registered back as a stage (and a service with the service manager); unexposing or deleting
// it unregisters it. The built-in stages are registered once the context is up.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationException;
import com.pb.spectrum.platform.server.config.api.service.ServiceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.core.stage.impl.DataflowStageInterfaceFactory;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimeProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class InMemoryStageRuntime
        implements StageRuntimeProvider, DataflowRuntimePublisher, ApplicationListener<ContextRefreshedEvent> {
    public static final String READER = "Read from File";
    public static final String WRITER = "Write to File";
    public static final String TRANSFORMER = "Transformer";
    public static final String REPORTER = "Report Writer";

    private final Map<String, StageMetadata> stages = new ConcurrentHashMap<>();
    private final Map<String, DataflowVersionDefinition> published = new ConcurrentHashMap<>();
    private StageConfigurationProvider stageConfigurationProvider;
    private ServiceConfigurationProvider serviceConfigurationProvider;

    public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider) {
        this.stageConfigurationProvider = stageConfigurationProvider;
    }

    public void setServiceConfigurationProvider(ServiceConfigurationProvider serviceConfigurationProvider) {
        this.serviceConfigurationProvider = serviceConfigurationProvider;
    }

    /**
     * Registers the built-in stages: a file reader (source), a file writer (sink), a transformer
     * with an optional error port, a reportable stage, and the embedded flow and nested iterator.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!stages.isEmpty()) {
            return;
        }
        register(stage(READER, ports(), ports("port"), false));
        register(stage(WRITER, ports("port"), ports(), false));
        StageMetadata transformer = stage(TRANSFORMER, ports("port"), ports("port", "error"), false);
        transformer.getStageInterface().getOutputPorts().get(1).setOptional(true);
        register(transformer);
        register(stage(REPORTER, ports("port"), ports("port"), true));
        register(stage("embeddedflow", ports(), ports(), false));
        register(stage("nesteddataflowiterator", ports(), ports(), false));
    }

    public DataflowVersionDefinition getPublished(String name) {
        return published.get(name);
    }

    @Override
    public Collection<StageMetadata> getStages() {
        return new ArrayList<>(stages.values());
    }

    @Override
    public StageMetadata getStage(String name) {
        return name == null ? null : stages.get(name);
    }

    @Override
    public Set<ServerDefinition> getServersForStage(String name) {
        return Collections.emptySet();
    }

    @Override
    public boolean isStageNameAvailable(String name) {
        return !stages.containsKey(name);
    }

    @Override
    public boolean isSubflowStage(String name) {
        StageMetadata stage = getStage(name);
        return stage != null && stage.getDataflow() != null && !stage.isService();
    }

    @Override
    public boolean isOverwritableStage(DataflowStageDefinition stage) {
        return READER.equals(stage.getStageName()) || WRITER.equals(stage.getStageName());
    }

    @Override
    public void dataflowPublished(DataflowVersionDefinition dataflow, boolean wasExposed) {
        published.put(dataflow.getName(), dataflow);
        if (dataflow.getType() == DataflowType.Job) {
            return;
        }
        StageMetadata stage = new StageMetadata();
        stage.setName(dataflow.getName());
        stage.setDataflow(dataflow.getName());
        stage.setDataflowId(dataflow.getId());
        stage.setService(dataflow.getType() == DataflowType.Service);
        stage.setPaletteItem(true);
        stage.setStageInterface(DataflowStageInterfaceFactory.make(dataflow));
        register(stage);
        if (stage.isService()) {
            ServiceConfiguration service = new ServiceConfiguration();
            service.setName(dataflow.getName());
            try {
                serviceConfigurationProvider.addOrUpdateService(service);
            } catch (ServiceConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void dataflowUnpublished(DataflowVersionDefinition dataflow) {
        withdraw(dataflow, false);
    }

    @Override
    public void dataflowDeleted(DataflowVersionDefinition dataflow) {
        withdraw(dataflow, true);
    }

    private void withdraw(DataflowVersionDefinition dataflow, boolean deleted) {
        published.remove(dataflow.getName());
        StageMetadata stage = stages.get(dataflow.getName());
        if (stage == null || stage.getDataflow() == null) {
            return;
        }
        stages.remove(stage.getName());
        stageConfigurationProvider.unregisterStage(stage, deleted);
        if (stage.isService()) {
            try {
                serviceConfigurationProvider.removeService(stage.getName());
            } catch (ServiceConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void register(StageMetadata stage) {
        stages.put(stage.getName(), stage);
        stageConfigurationProvider.registerStage(new StageRegistration(stage));
    }

    private static StageMetadata stage(String name, List<Port> inputs, List<Port> outputs, boolean reportable) {
        StageInterface stageInterface = new StageInterface();
        stageInterface.setName(name);
        stageInterface.setInputPorts(inputs);
        stageInterface.setOutputPorts(outputs);
        StageMetadata stage = new StageMetadata();
        stage.setName(name);
        stage.setPaletteItem(true);
        stage.setReportable(reportable);
        stage.setStageInterface(stageInterface);
        return stage;
    }

    private static List<Port> ports(String... names) {
        List<Port> ports = new ArrayList<>();
        for (String name : Arrays.asList(names)) {
            Port port = new Port();
            port.setName(name);
            port.setLabel(name);
            ports.add(port);
        }
        return ports;
    }
}
