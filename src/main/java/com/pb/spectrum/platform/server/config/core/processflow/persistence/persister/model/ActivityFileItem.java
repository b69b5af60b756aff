package com.pb.spectrum.platform.server.config.core.processflow.persistence.persister.model;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A data file that job activities read or write, keyed by its absolute path.
 */
@NodeEntity(name = JobActivityDataSourceManager.DATA_SOURCE_ITEM)
public class ActivityFileItem implements Serializable {
    @Id
    private String filePath;
    private String fileName;
    private String locationName;

    public ActivityFileItem(String filePath, String fileName, String locationName) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.locationName = locationName;
    }
}
