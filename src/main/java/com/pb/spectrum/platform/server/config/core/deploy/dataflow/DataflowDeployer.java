package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal.DataflowUnmarshallerAdapter;
import com.pb.spectrum.platform.server.config.core.deploy.ImportSupport;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A deployer for dataflow files (*.df, as exported): reads the dataflow and hands it to the
 * import controller, which imports it once every stage it uses is registered and then archives
 * the file. A file that cannot be read goes to the error directory.
 */
public class DataflowDeployer extends AbstractDeployer {
    public static final String DATAFLOW_EXTENSION = "df";
    private static final Log log = LogFactory.getLog(DataflowDeployer.class);
    private DataflowImportController dataflowImportController;
    private DataflowUnmarshallerAdapter dataflowUnmarshallerAdapter;
    private ImportSupport importSupport = new ImportSupport("dataflow");

    public void setDataflowImportController(DataflowImportController dataflowImportController) {
        this.dataflowImportController = dataflowImportController;
    }

    public void setDataflowUnmarshallerAdapter(DataflowUnmarshallerAdapter dataflowUnmarshallerAdapter) {
        this.dataflowUnmarshallerAdapter = dataflowUnmarshallerAdapter;
    }

    protected void undeployAll() throws DeploymentException {
    }

    public boolean accepts(URL url) {
        return url.getFile().endsWith("." + DATAFLOW_EXTENSION);
    }

    @SystemMethod
    public void deploy(URL url) throws DeploymentException {
        File importFile = new File(url.getFile());
        ImportedDataflow importedDataflow;
        try {
            Map<String, String> vars = new HashMap<String, String>();
            vars.put("module.dir", CommonSystemUtils.MODULES_DIR);
            importedDataflow = dataflowUnmarshallerAdapter.unmarshal(
                    FileUtils.readFileToString(importFile, StandardCharsets.UTF_8), vars);
        } catch (Exception e) {
            log.error("Unable to read dataflow " + importFile.getName(), e);
            importSupport.archiveFailure(importFile);
            throw new DeploymentException(e);
        }
        dataflowImportController.importDataflow(url, importedDataflow);
    }

    /**
     * Nothing to do: an imported dataflow stays, and its file is moved away once handled.
     */
    public void undeploy(URL url) throws DeploymentException {
    }
}
