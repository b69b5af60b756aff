package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * The stored record of a registered stage type (vertex platform_Stage). The id is given by the
 * store when the definition is first saved.
 */
@NodeEntity(name = "platform_Stage")
public class StageTypeDefinition implements Serializable {
    @Id
    private String id;
    private String name;
    private boolean paletteItem;
    private boolean persistent;

    public StageTypeDefinition(String name, boolean paletteItem, boolean persistent) {
        this.name = name;
        this.paletteItem = paletteItem;
        this.persistent = persistent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
