/*
 * Finds metadata.json files under a directory tree, parses each into a DataDescription and fills a
 * caller-owned map keyed by id. init walks the tree with MetaDataFinder, collects every matching
 * path, then reads each file and records its parent folder as the description's directory. init
 * must run first, because delete and remove act on the map it stores. delete also removes the
 * folder on disk.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.datamanager.DataDescription;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataManager
{
    private final static Logger logger = LoggerFactory.getLogger(MetaDataManager.class);
    private static String metadataFilename = "metadata.json";
    Map<String, DataDescription> descriptions;
    MetaDataManager(){
    }
    public void init(Path path, Map<String, DataDescription> descriptions) throws IOException {
        // Keeps the caller's map so that later delete and remove calls update it.
        this.descriptions = descriptions;
        MetaDataFinder finder = new MetaDataFinder(metadataFilename);
        // The walk finishes and all matches are gathered before any file is parsed.
        Files.walkFileTree(path, finder);
        List<Path> files = finder.getFileMatches();
        files.forEach( p -> {
            try {
                DataDescription metaData = MetaDataManager.getDescriptions(p);
                // For example, /data/p1/metadata.json gives /data/p1, the folder that delete later
                // removes.
                metaData.setDirectory(p.getParent().toString());
                // If two files share an id, the one later in walk order wins.
                descriptions.put(metaData.getId(),metaData);
            } catch (IOException e) {
                logger.error("Error during load Product Data from file " + p + " " + e.getMessage());
            }
        });
    }
    public void delete(final DataDescription description) throws IOException {
        // If deleting the folder throws, the map entry stays.
        FileUtils.deleteDirectory(new File(description.getDirectory()));
        descriptions.remove(description.getId());
    }
    public void remove(String id)
    {
        descriptions.remove(id);
    }
    public static DataDescription getDescriptions(final Path pathMetaData) throws IOException {
        BufferedReader reader = Files.newBufferedReader(pathMetaData, StandardCharsets.UTF_8);
        StringBuilder json  = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine())!= null){
                // Lines are joined with no separator, which the JSON parse tolerates because line
                // breaks there only fall between tokens.
                json.append(line);
            }
        } finally {
            if(reader!=null){
                reader.close();
            }
        }
        // Lets a single value stand where DataDescription expects an array or collection.
        ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        return mapper.readValue(json.toString(), DataDescription.class);
    }

    class MetaDataFinder extends SimpleFileVisitor<Path> {
        private final PathMatcher matcher;
        List<Path> fileMatches = new ArrayList<>();
        MetaDataFinder(String pattern) {
            // The glob is matched against the file name alone, so metadata.json matches at any
            // depth.
            matcher =
                    FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        }
        List<Path> getFileMatches(){
            return fileMatches;
        }
        // Compares the glob pattern against
        // the file or directory name.
        void find(Path file) {
            Path name = file.getFileName();
            // getFileName returns null for a root path, which is skipped.
            if (name != null && matcher.matches(name)) {
                logger.debug(name.toString());
                fileMatches.add(file);
            }
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            find(file);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir,
                                                 BasicFileAttributes attrs) {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // Unreadable entries are logged and skipped, and the walk goes on.
            logger.error("Error during load Product Data " + exc.getMessage());
            return FileVisitResult.CONTINUE;
        }
    }
}
