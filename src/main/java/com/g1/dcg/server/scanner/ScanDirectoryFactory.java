package com.g1.dcg.server.scanner;

import com.g1.dcg.server.deploy.Deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates scan directories that hand their files to the deployers of the context.
 */
public class ScanDirectoryFactory {

    /**
     * Milliseconds between two polls of a scan directory.
     */
    private static final long INTERVAL = 1000;

    private List<Deployer> deployers = new ArrayList<Deployer>();

    public void setDeployers(List<Deployer> deployers) {
        this.deployers = deployers;
    }

    public ScanDirectory createScanDirectory(File directory) {
        return new ScanDirectory(directory, deployers, INTERVAL);
    }
}
