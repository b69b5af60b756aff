/*
 * Declares the operations for listing, saving and deleting the three kinds of stored separator:
 * field separators, record separators and text qualifiers. Each kind has the same get, delete and
 * save trio, all taking a Separator.
 */
package com.pb.spectrum.platform.server.config.core.dataserver;

import java.util.List;

public interface DataServerConfigurationManager {

    public List<Separator> getFieldSeparators();
    public void deleteFieldSeparator( Separator separator );
    public void saveFieldSeparator( Separator separator );

    public List<Separator> getRecordSeparators();
    public void deleteRecordSeparator( Separator separator );
    public void saveRecordSeparator( Separator separator );

    public List<Separator> getTextQualifiers();
    public void deleteTextQualifier( Separator separator );
    public void saveTextQualifier( Separator separator );
}
