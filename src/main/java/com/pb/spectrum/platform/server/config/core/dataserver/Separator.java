package com.pb.spectrum.platform.server.config.core.dataserver;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * A separator of the data server's text formats: a field separator, a record separator or a text
 * qualifier, told apart by the type in its key.
 */
@NodeEntity(name = "Separator")
public class Separator implements Serializable {
    @Id
    private SeparatorKey key = new SeparatorKey();
    private boolean readOnly;

    public Separator() {
    }

    public Separator(String value, boolean readOnly) {
        key.setValue(value);
        this.readOnly = readOnly;
    }

    public SeparatorKey getKey() {
        return key;
    }

    public void setType(int type) {
        key.setType(type);
    }

    public String getValue() {
        return key.getValue();
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
