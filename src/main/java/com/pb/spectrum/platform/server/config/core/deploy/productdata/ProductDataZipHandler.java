/*
 * Unpacks a zip into a folder named after the zip file and returns the data description read from
 * the package's metadata.json. handleZipFile reads the entries twice: the first pass rejects any
 * entry that would land outside the target folder and picks the shallowest metadata.json, which is
 * parsed from a temporary copy; only then does the second pass write every entry, replacing files
 * already there. Finally the description's directory is set to the folder holding the chosen
 * metadata.json.
 */
package com.pb.spectrum.platform.server.config.core.deploy.productdata;

import com.pb.spectrum.api.datamanager.DataDescription;
import com.pb.spectrum.platform.server.config.core.datamanager.MetaDataManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a product data package (a zip holding a metadata.json) into a folder of its own name
 * below the data storage folder, and reads the description of the data from its metadata.json.
 */
public class ProductDataZipHandler
{
    private static final String METADATA = "metadata.json";

    private final Path storageRoot;

    public ProductDataZipHandler(Path storageRoot)
    {
        this.storageRoot = storageRoot;
    }

    public DataDescription handleZipFile(String zipFilename) throws IOException
    {
        String name = Paths.get(zipFilename).getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The text before the last dot names the folder: "/in/geo.v2.zip" gives
        // storageRoot/geo.v2; a name whose only dot is its first character, such as ".pkg", is
        // used whole.
        Path target = storageRoot.resolve(dot > 0 ? name.substring(0, dot) : name).normalize();
        DataDescription description;
        try (ZipFile zip = new ZipFile(zipFilename))
        {
            // the shallowest metadata.json describes the package; it and the place of every entry
            // are checked before anything is unpacked
            String metadataEntry = null;
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                String entryName = entry.getName();
                // An entry such as "../x" normalizes to a path beside the target, so the whole zip
                // is rejected before any file is written.
                if (!target.resolve(entryName).normalize().startsWith(target))
                {
                    throw new IOException("Entry " + entryName + " lies outside " + target);
                }
                // The name must be metadata.json itself or end in "/metadata.json", so
                // "xmetadata.json" does not count; "metadata.json" has depth 1 and
                // "pkg/metadata.json" depth 2, and at equal depth the first one found stays
                // because the test is strict.
                if (!entry.isDirectory() && (entryName.equals(METADATA) || entryName.endsWith("/" + METADATA))
                        && (metadataEntry == null || depth(entryName) < depth(metadataEntry)))
                {
                    metadataEntry = entryName;
                }
            }
            if (metadataEntry == null)
            {
                throw new IOException("No " + METADATA + " in " + zipFilename);
            }
            // The metadata is parsed from a Path, so it is copied out first; the finally block
            // deletes the copy even when parsing fails.
            Path metadata = Files.createTempFile(METADATA, null);
            try (InputStream in = zip.getInputStream(zip.getEntry(metadataEntry)))
            {
                Files.copy(in, metadata, StandardCopyOption.REPLACE_EXISTING);
                description = MetaDataManager.getDescriptions(metadata);
            }
            finally
            {
                Files.delete(metadata);
            }
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                Path file = target.resolve(entry.getName()).normalize();
                if (entry.isDirectory())
                {
                    Files.createDirectories(file);
                    continue;
                }
                // Parent folders are created here because a zip need not hold entries for its
                // directories.
                Files.createDirectories(file.getParent());
                try (InputStream in = zip.getInputStream(entry))
                {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // For the entry "pkg/metadata.json" the directory becomes target/pkg; for a top-level
            // metadata.json it is the target itself.
            description.setDirectory(target.resolve(metadataEntry).normalize().getParent().toString());
        }
        return description;
    }

    private static int depth(String entryName)
    {
        // Counts the "/"-separated parts; a trailing slash adds none because split drops trailing
        // empty strings.
        return entryName.split("/").length;
    }
}
