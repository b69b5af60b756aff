/*
 * Moves processed import files out of their drop location, into an archive directory after success
 * or an error directory after failure. Each move lands under a per-importer subdirectory and gets
 * a numbered file name so that earlier moves are not overwritten. Both directories default to the
 * ConfigSystemUtils import settings and can be replaced through the setters. A null directory
 * turns that kind of move into a no-op.
 */
package com.pb.spectrum.platform.server.config.core.deploy;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.config.core.ConfigSystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportSupport {

    private static Log log = LogFactory.getLog(ImportSupport.class);
    
    private File archiveDir;
    private File errorDir;
    private String subDirName;

    /**
     * subDirName separates the files of different importers, so a "dataflow" importer writes to
     * archiveDir/dataflow.
     */
    public ImportSupport(String subDirName) {
        this.subDirName = subDirName;
        if (ConfigSystemUtils.IMPORT_ARCHIVE_DIR != null) {
            setArchiveDir(new File(ConfigSystemUtils.IMPORT_ARCHIVE_DIR));
        }
        if (ConfigSystemUtils.IMPORT_ERROR_DIR != null) {
            setErrorDir(new File(ConfigSystemUtils.IMPORT_ERROR_DIR));
        }
    }
    
    public void setArchiveDir(File archiveDir) {
        this.archiveDir = archiveDir;
    }
    
    public void setErrorDir(File errorDir) {
        this.errorDir = errorDir;
    }

    public void archiveSuccess(File fileToArchive) throws DeploymentException {
        if (log.isDebugEnabled()) {
            log.debug("Archiving " + fileToArchive + " to " + archiveDir);
        }
        // With no archive directory configured the file is left where it is, because moveFile
        // returns early on a null destination.
        moveFile(fileToArchive, archiveDir);
    }

    public void archiveFailure(File fileToArchive) throws DeploymentException {
        if (log.isDebugEnabled()) {
            log.debug("Moving " + fileToArchive + " to " + errorDir);
        }
        moveFile(fileToArchive, errorDir);
    }

    private void moveFile(File fileToMove, File destDirectory) throws DeploymentException {
        // Either argument being null makes the move a silent no-op rather than an error.
        if (fileToMove == null || destDirectory == null) {
            return;
        }
        try {
            if (fileToMove.exists()) {
                // The parent is created before the subdirectory because createDirectory uses
                // mkdir, which creates only one level.
                createDirectory(destDirectory);
                File destDirWithSubDir = new File(destDirectory, subDirName);
                createDirectory(destDirWithSubDir);
                // A name is always generated, even with no clash, so the moved file always gets a
                // numeric suffix.
                String destFilename = getUniqueFilename(fileToMove, destDirWithSubDir);
                File destination = new File(destDirWithSubDir, destFilename);
                FileUtils.moveFile(fileToMove, destination);
                if (log.isDebugEnabled()) {
                    log.debug("Moved " + fileToMove + " to " + destination);
                }                
            } else {
                // A file that has vanished is only logged; it is not treated as a failure.
                log.debug("File [" + fileToMove + "] not available to move.");
            }
        } catch (IOException e) {
            // IO failures during the move surface as DeploymentException for the caller.
            throw new DeploymentException(e);
        }
    }
    
    /**
     * Tries the suffixes .1, .2 and so on until none of them exists in the directory. For example,
     * with df.xml.1 and df.xml.2 present, it returns df.xml.3.
     */
    private String getUniqueFilename(File fileToMove, File destDirectory) {
        String destinationFilename = null;
        String filename = fileToMove.getName();
        int index = 0;
        while (destinationFilename == null) {
            String nameToCheck = fileToMove.getName()+"." + ++index;
            IOFileFilter filter = FileFilterUtils.nameFileFilter(nameToCheck);
            // A null directory filter means subdirectories are not searched, so only direct
            // children of destDirectory are checked.
            Collection existingFiles = FileUtils.listFiles(destDirectory, filter, null);
            if (existingFiles.size() == 0) {
                destinationFilename = filename + "." + index;
            }
        }
        return destinationFilename;
    }

    private void createDirectory(File dir) throws DeploymentException {
        if (!dir.exists()) {
            // If mkdir fails, for example because the parent is missing or permissions deny it,
            // the move is aborted with DeploymentException.
            if (!dir.mkdir()) {
                throw new DeploymentException("Unable to create directory " + dir);
            }
        }
    }
}
