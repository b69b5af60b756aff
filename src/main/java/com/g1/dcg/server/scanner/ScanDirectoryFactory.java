package com.g1.dcg.server.scanner;

import com.g1.dcg.server.deploy.Deployer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates scan directories that hand their files to the deployers of the context.
 */
public class ScanDirectoryFactory {

    private List<Deployer> deployers = new ArrayList<Deployer>();
    private long interval = 1000;

    public void setDeployers(List<Deployer> deployers) {
        this.deployers = deployers;
    }

    /**
     * Milliseconds between two polls of a scan directory.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public ScanDirectory createScanDirectory(File directory) {
        return new ScanDirectory(directory, deployers, interval);
    }
}
