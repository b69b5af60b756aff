package com.g1.dcg.server.scanner;

import com.g1.dcg.server.deploy.Deployer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Polls a directory. Each entry of the directory (a file, or a folder with everything below it) is
 * handed to the first deployer that accepts it: when it appears or changes to deploy (after an
 * undeploy of what it held before), when it is removed to undeploy. The entries present at start
 * are deployed first.
 */
public class ScanDirectory {

    private static final Log log = LogFactory.getLog(ScanDirectory.class);

    private final File directory;
    private final List<Deployer> deployers;
    private final FileAlterationMonitor monitor;
    private final Set<File> entries = new LinkedHashSet<File>();

    public ScanDirectory(File directory, List<Deployer> deployers, long interval) {
        this.directory = directory;
        this.deployers = deployers;
        FileAlterationObserver observer = new FileAlterationObserver(directory);
        observer.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileCreate(File file) {
                add(file);
            }

            @Override
            public void onFileChange(File file) {
                add(file);
            }

            @Override
            public void onFileDelete(File file) {
                add(file);
            }

            @Override
            public void onDirectoryCreate(File dir) {
                add(dir);
            }

            @Override
            public void onDirectoryDelete(File dir) {
                add(dir);
            }

            @Override
            public void onStop(FileAlterationObserver observer) {
                handleEntries();
            }
        });
        monitor = new FileAlterationMonitor(interval, observer);
    }

    public File getDirectory() {
        return directory;
    }

    public synchronized void start() {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            log.error("Unable to create scan directory " + directory);
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deploy(file);
            }
        }
        try {
            monitor.start();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to scan " + directory, e);
        }
    }

    public synchronized void stop() {
        try {
            monitor.stop();
        } catch (IllegalStateException e) {
            // not started
        } catch (Exception e) {
            log.warn("Unable to stop scanning " + directory, e);
        }
    }

    private void add(File file) {
        File entry = entry(file);
        if (entry != null) {
            entries.add(entry);
        }
    }

    /** Each entry touched in the last poll: undeployed, and deployed again while it exists. */
    private void handleEntries() {
        for (File entry : entries) {
            undeploy(entry);
            if (entry.exists()) {
                deploy(entry);
            }
        }
        entries.clear();
    }

    /** The entry of the scanned directory that holds the file. */
    private File entry(File file) {
        File entry = file.getAbsoluteFile();
        File root = directory.getAbsoluteFile();
        while (entry.getParentFile() != null && !root.equals(entry.getParentFile())) {
            entry = entry.getParentFile();
        }
        return entry.getParentFile() == null ? null : entry;
    }

    private void deploy(File file) {
        try {
            URL url = url(file);
            Deployer deployer = deployerFor(url);
            if (deployer != null) {
                deployer.deploy(url);
            }
        } catch (Exception e) {
            log.error("Unable to deploy " + file, e);
        }
    }

    private void undeploy(File file) {
        try {
            URL url = url(file);
            Deployer deployer = deployerFor(url);
            if (deployer != null) {
                deployer.undeploy(url);
            }
        } catch (Exception e) {
            log.error("Unable to undeploy " + file, e);
        }
    }

    private Deployer deployerFor(URL url) {
        for (Deployer deployer : deployers) {
            if (deployer.accepts(url)) {
                return deployer;
            }
        }
        return null;
    }

    /** A plain file URL of the path, as the deployers read it back with new File(url.getFile()). */
    private static URL url(File file) throws MalformedURLException {
        return new URL("file", "", file.getAbsolutePath());
    }
}
