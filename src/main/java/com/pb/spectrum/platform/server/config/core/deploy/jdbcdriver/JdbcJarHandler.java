/*
 * Reads the JDBC driver class names a jar declares in its META-INF/services/java.sql.Driver
 * provider file, the file java.util.ServiceLoader uses for java.sql.Driver. getJdbcDrivers opens
 * the jar as a zip file system and returns an empty list when that file is absent. Otherwise it
 * returns one entry per line that still holds text after comments are removed.
 */
package com.pb.spectrum.platform.server.config.core.deploy.jdbcdriver;

import com.g1.dcg.server.deploy.Deployer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to determine if a jar file has been included, if so extract JDBC drivers.
 *
 */
public class JdbcJarHandler
{
    /**
     * Errors are written under the Deployer class name, alongside the deployers' own messages.
     */
    private static Logger log = LoggerFactory.getLogger(Deployer.class); 
    
    /**
     * Read include jdbc driver list.
     * @param jarUrl
     * @return list of included JDBC driver
     * @throws Exception
     */
    public static List<String> getJdbcDrivers(URL jarUrl) throws Exception
    {
        File file = new File(jarUrl.getFile());
        // A jar: URI over the file's absolute location lets FileSystems open the jar's entries as
        // paths; the file system is closed when the try block exits.
        URI uri = URI.create("jar:" + file.toURI().toURL());
        Map<String, String> env = new HashMap<>();
        List<String> result = new ArrayList<>();

        try (FileSystem zipFileSystem = FileSystems.newFileSystem(uri, env);)
        {
            final Path path = zipFileSystem.getPath("/META-INF/services/", "java.sql.Driver");

            if (!Files.exists(path))
            {
                return result;
            }
            
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // Strip comments and skip blank or comment-only lines
            lines.forEach(s -> {
                // For example, "org.h2.Driver  # H2" yields org.h2.Driver, and a line holding only
                // "# note" yields nothing.
                String name = s.split("#")[0].trim();
                if (!name.isEmpty())
                    result.add(name);
            });

        }catch(UnsupportedOperationException e)
        {
        	// Both handlers log the jar URL and rethrow the same exception, so the calling deploy
        	// still fails.
        	log.error("Error opening jar file "+jarUrl + ": corrupted or of an unknown file format.");
        	throw e;
        }catch(IOException e)
        {
        	log.error("Error handling jar file "+jarUrl);
        	throw e;
        }
        
        
        return result;
    }

}
