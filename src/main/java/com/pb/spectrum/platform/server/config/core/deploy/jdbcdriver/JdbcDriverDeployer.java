/*
 * Turns a directory whose name ends in ".jdbc" into registered JDBC drivers, and removes those
 * drivers again on undeploy. deploy gathers the directory's URL plus its direct files and asks
 * JdbcJarHandler for the driver class names each jar declares. It builds one DataSourceDriver per
 * name, lets JdbcDriverUtils load the class and add its version to the name, and hands the driver
 * to the configuration provider. The final names are kept per URL in deployedDrivers, and undeploy
 * reads them back to remove the same drivers. The provider must be set before deploy or undeploy
 * runs.
 */
package com.pb.spectrum.platform.server.config.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.Deployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.connection.jdbc.JdbcProperties;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deployer for JDBC driver.
 */
public class JdbcDriverDeployer extends AbstractDeployer
{
    /**
     * Extension used unless setAcceptedExtension replaces it; accepts compares it with a leading
     * dot added.
     */
    public static final String DRIVER_KEY_EXTENSION = "jdbc";

    /**
     * Deploy and undeploy outcomes go to the logger shared under the Deployer class name, while
     * debug detail goes to this class's own logger.
     */
    private static Logger deployerLog = LoggerFactory.getLogger(Deployer.class);
    private static final Logger log = LoggerFactory.getLogger(JdbcDriverDeployer.class);

    private JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider;
    /**
     * Maps each deployed URL to the names of the drivers registered from it (the driver keys), so
     * undeploy removes exactly those. Only URLs that list at least one driver get an entry.
     */
    private Map<URL, Set<String>> deployedDrivers = Collections.synchronizedMap(new HashMap<>());
    private String acceptedExtension;

    public JdbcDriverDeployer() 
    {
        setAcceptedExtension(DRIVER_KEY_EXTENSION);
    }

    public void setAcceptedExtension(String ext) 
    {
        acceptedExtension = ext;
    }

    public void setJdbcDataSourceConfigurationProvider(JdbcDataSourceConfigurationProvider jdbcDataSourceConfigurationProvider) 
    {
        this.jdbcDataSourceConfigurationProvider = jdbcDataSourceConfigurationProvider;
    }

    /**
     * An existing path is accepted only when it is a directory ending in the extension, so a plain
     * file named x.jdbc is rejected. A path that does not exist yet is judged by its name alone,
     * so /drivers/h2.jdbc is accepted before it is created.
     */
    @Override
    public boolean accepts(URL url)
    {
        File pathname = new File(url.getFile());
        //Might be a url path to file not existed yet, depends on operation system, construct File of file impacts. 
        if(pathname.exists())
        {
            return pathname.isDirectory() && url.getFile().endsWith("." + acceptedExtension);    
        }else
        {
            return url.getFile().endsWith("." + acceptedExtension);  
        }
        
    }

    @Override
    @SystemMethod
    public void deploy(URL url) throws DeploymentException
    {
        File importFile = new File(url.getFile());

        try
        {
            log.debug("Deploy JDBC driver " + url.getFile());

            // drivers holds the class names found across all jars, so a class listed in two jars
            // is deployed once. deployedNames holds the final, version-suffixed names.
            Set<String> drivers = new HashSet<>();
            Set<String> deployedNames = new HashSet<>();

            // Load JDBC drivers
            List<URL> urls = getURLs(url);
            for (URL u : urls)
            {
                // Only .jar entries are scanned for driver declarations; other files still end up
                // on the class path below.
                if (u.getFile().endsWith(".jar"))
                    drivers.addAll(JdbcJarHandler.getJdbcDrivers(u));
            }

            if (drivers.size() > 0)
            {
                // Recorded before the loop, so the drivers deployed before a failing one are
                // undeployed with the URL too.
                deployedDrivers.put(url, deployedNames);
                for (String driver : drivers)
                {
                    DataSourceDriver dataSourceDriver = new DataSourceDriver();
                    // A fresh random id is generated on every deploy, so the same directory
                    // deployed twice yields different ids.
                    dataSourceDriver.setId("Deployed-" + UUID.randomUUID().toString());
                    dataSourceDriver.setConnectionStringTemplate("");
                    dataSourceDriver.setJdbcDriverClassName(driver);
                    // initializeDriver later extends this bare class name with the driver version,
                    // e.g. org.h2.Driver becomes org.h2.Driver.1.4 for version 1.4.
                    dataSourceDriver.setName(driver);
                    dataSourceDriver.setReadOnly(false);
                    dataSourceDriver.setAutoDeployed(true);
                    dataSourceDriver.setStoredProcedureClassName("");

                    List<DataSourceDriverURL> dataSourceUrls = new ArrayList<>();
                    // Every driver from this directory gets the same URL list: the directory
                    // itself, followed by each of its files, jar or not.
                    for (URL path : urls)
                    {
                        DataSourceDriverURL driverUrl = new DataSourceDriverURL(path.toString());
                        dataSourceUrls.add(driverUrl);
                    }
                    dataSourceDriver.setDriverURLs(dataSourceUrls);
                    // The class loader is built from the same URLs and must be set before
                    // initializeDriver, which loads the driver class through it.
                    dataSourceDriver.setClassLoader(urls);

                    List<DataSourceDriverParameter> params = new ArrayList<DataSourceDriverParameter>();
                    params.add(JdbcProperties.JDBC.URL);
                    params.add(JdbcProperties.JDBC.USERNAME);
                    params.add(JdbcProperties.JDBC.PASSWORD);
                    dataSourceDriver.setParameters(params);

                    JdbcDriverUtils.initializeDriver(dataSourceDriver);

                    jdbcDataSourceConfigurationProvider.deployDriver(dataSourceDriver);
                    // deployDriver keys the driver by its name, which it may take from the store.
                    deployedNames.add(dataSourceDriver.getName());

                    deployerLog.info("Deployed JDBC driver:  " + driver);
                }
            }
            else
            {
                deployerLog.info("Directory :  " + importFile.getName() + " doesn't included JDBC driver");
            }
        }
        catch (Exception e)
        {
            // Any failure from a jar or a driver stops the remaining drivers and is reported as a
            // DeploymentException; drivers already handed to the provider are not undeployed here.
            throw new DeploymentException(e);
        }
    }

    @Override
    public void undeploy(URL url) throws DeploymentException
    {
        // Undeploying a URL with no recorded drivers does nothing. Drivers are removed by the
        // name they were deployed under, not by the generated id.
        Set<String> drivers = deployedDrivers.get(url);

        if (drivers != null)
        {
            // Each name is passed back to the provider exactly as recorded after deployDriver.
            for (String driver : drivers)
            {
                jdbcDataSourceConfigurationProvider.undeployDriver(driver);
                deployerLog.info("Undeployed JDBC driver:  " + driver);
            }
            // The entry is dropped only after every name has been undeployed; if undeployDriver
            // throws, the URL and its names stay recorded.
            deployedDrivers.remove(url);
        }
    }

    @Override
    protected void undeployAll() throws DeploymentException
    {
    }

    /**
     * Returns the given URL first, then one URL per regular file directly inside it;
     * subdirectories are skipped and not searched. For a path that is not a directory, listFiles
     * gives null, so the list holds only the URL itself.
     */
    private List<URL> getURLs(URL url) throws MalformedURLException
    {
        List<URL> urls = new ArrayList<>();

        urls.add(url);

        File dir = new File(url.getFile());
        File[] fileArray = dir.listFiles();

        if (fileArray != null)
        {
            for (File child : fileArray)
            {
                if (!child.isDirectory())
                {
                    urls.add(child.toURL());
                }
            }
        }

        return urls;
    }
}
