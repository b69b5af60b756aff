/*
 * Imports product data packages with the ".spd" extension and registers them with the DataManager.
 * deploy first checks, by trying a file lock, that the package is no longer being copied; if it
 * still is, deploy returns without doing anything. Otherwise a ProductDataZipHandler, built for a
 * storage root under the server directory, handles the package and returns its DataDescription,
 * which is then registered. Afterwards the package is archived or deleted according to
 * archiveData, on success and on failure alike.
 */
package com.pb.spectrum.platform.server.config.core.deploy.productdata;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.api.datamanager.DataManager;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.deploy.ImportSupport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductDataDeployer extends AbstractDeployer
{
    public static final String DATA_MANAGER_EXTENSION = "spd";

    public static final String DATA_MANAGER_DIR = "spectrum-product-data";

    /**
     * System property holding the server directory; dataStorageDirectory is resolved against it.
     */
    private static final String SERVER_PROPERTY = "g1.server.dir";
    /**
     * Folder names resolved inside the directory that holds the imported file, e.g.
     * /import/archive for /import/pkg.spd.
     */
    private static final String ARCHIVE = "archive";
    private static final String ERROR = "error";

    private static Logger deployerLog = LoggerFactory.getLogger(Deployer.class);
    private static final Logger log = LoggerFactory.getLogger(ProductDataDeployer.class);

    private String acceptedExtension;
    private String dataStorageDirectory;
    private DataManager dataManager;
    /**
     * False by default, so imported packages are deleted rather than archived unless
     * setArchiveData(true) is called.
     */
    private boolean archiveData = false;

    public ProductDataDeployer() 
    {
        setAcceptedExtension(DATA_MANAGER_EXTENSION);
    }

    public void setAcceptedExtension(String ext) 
    {
        this.acceptedExtension = ext;
    }
    
    public void setDataManager(DataManager dataManager) 
    {
        this.dataManager = dataManager;
    }
    
    public void setDataStorageDirectory(String dataStorageDirectory) 
    {
        this.dataStorageDirectory = dataStorageDirectory;
    }
    
    public void setArchiveData(boolean archiveData) 
	{
		this.archiveData = archiveData;
	}

    @Override
    public boolean accepts(URL url)
    {
        return url.getFile().endsWith("." + acceptedExtension);
    }

    @Override
    @SystemMethod
    public void deploy(URL url) throws DeploymentException
    {
        File importFile = new File(url.getFile());

        ImportSupport importSupport = new ImportSupport(DATA_MANAGER_DIR);
        // The archive and error folders are derived on each call from the file's own directory:
        // for /data/in/pkg.spd they are /data/in/archive and /data/in/error.
        importSupport.setArchiveDir(Paths.get(url.getPath()).getParent().resolve(ARCHIVE).toFile());
        importSupport.setErrorDir(Paths.get(url.getPath()).getParent().resolve(ERROR).toFile());

        try
        {
        	// While the file is still locked by its writer, nothing below runs: no import, no
        	// archiving, no deletion and no exception.
        	if (checkIfCopyCompleted(url.getFile())) {
	            // Paths.get needs the g1.server.dir property and dataStorageDirectory to be set; a
	            // missing value makes this throw, and the catch treats that as a failed import.
	            Path storageRoot = Paths.get(System.getProperty(SERVER_PROPERTY)).resolve(dataStorageDirectory);
	            ProductDataZipHandler zipHandler = new ProductDataZipHandler(storageRoot);
	            log.debug("Importing spectrum product data " + url.getFile());
	            DataDescription metadata = zipHandler.handleZipFile(url.getFile());
	            dataManager.registerProductData(metadata);
	            log.debug("Imported spectrum product data from " + url.getFile());
	            
	            if (archiveData) {
	            	importSupport.archiveSuccess(importFile);
	            }
	            else {
	            	importFile.delete();
	            };
	            
	            deployerLog.info("Imported:  " + importFile.getName());
        	}
        }
        catch (Exception e)
        {
        	// A failed import follows the same archiveData choice as a successful one: handed to
        	// archiveFailure when archiving is on, deleted otherwise.
        	if (archiveData) {
            	importSupport.archiveFailure(importFile);
            }
            else {
            	importFile.delete();
            };
            
            throw new DeploymentException(e);
        }
    }

    @Override
    public void undeploy(URL url) throws DeploymentException
    {
    }

    @Override
    protected void undeployAll() throws DeploymentException
    {
    }
    /**
	 * Check if copy of the zip file has completed.
	 * 
	 * @param zipFilename
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private boolean checkIfCopyCompleted(String zipFilename) throws InterruptedException, IOException {
		// Returns true only when an exclusive lock on the file can be taken, which is read as the
		// copy being finished. tryLock returns null when another program holds an overlapping
		// lock. An IOException, such as the file not opening for writing, also yields false, and
		// the file is logged as still copying if it exists.
		boolean done = false;

		File file = new File(zipFilename);
		RandomAccessFile raf = null;

		try {
			raf = new RandomAccessFile(file, "rws");
			FileChannel channel = raf.getChannel();

			/* try to lock */
			if (channel.tryLock() != null) {
				raf.seek(file.length());
				done = true;
			} else {
				log.info("File '" + file.getAbsolutePath() + "' is still copying.");
			}

			// Closing the channel releases the lock before the import reads the file; the finally
			// block closes the RandomAccessFile even when getting the channel or locking fails.
			channel.close();

		} catch (IOException e) {
			if (file.exists())
				log.info("File '" + file.getAbsolutePath() + "' is still copying.");
		} finally {
			if (raf != null) {
				raf.close();
			}
		}

		return done;
	}
}
