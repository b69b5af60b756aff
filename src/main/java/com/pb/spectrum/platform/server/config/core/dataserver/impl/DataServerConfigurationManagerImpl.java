/*
 * Persists and queries Separator entities for the three separator kinds through a shared
 * EntityManager. Each kind is a numeric type code: 1 for field separators, 2 for record
 * separators, 4 for text qualifiers. Every save or delete first stamps that code on the caller's
 * Separator, then passes through a read-only guard. Every read runs one filtered select on
 * key.type. start() must run after setEntityManager and before any query, because it registers the
 * Separator entity with the manager.
 */
package com.pb.spectrum.platform.server.config.core.dataserver.impl;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.platform.server.config.core.dataserver.DataServerConfigurationManager;
import com.pb.spectrum.platform.server.config.core.dataserver.Separator;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class DataServerConfigurationManagerImpl implements DataServerConfigurationManager {

    private EntityManager entityManager;

    /**
     * @param entityManager the entityManager to set
     */
    public void setEntityManager( EntityManager entityManager ) {
        this.entityManager = entityManager;
    }

    public void start() throws Exception {
        // Registration has to happen before getSeparators or persist can work with Separator, so
        // this depends on entityManager having been injected first.
        this.entityManager.registerEntity(Separator.class);
    }

    @Override
    public List<Separator> getFieldSeparators() {
        return getSeparators(1);
    }

    @Override
    @Transactional
    public void deleteFieldSeparator( Separator separator ) {
        // Mutates the caller's object, so the removal key carries type 1 whatever type it held
        // before.
        separator.setType(1);
        deleteSeparator(separator);
    }

    @Override
    @Transactional
    public void saveFieldSeparator( Separator separator ) {
        // Stamping 1 here puts the stored separator in the category that getFieldSeparators
        // filters on.
        separator.setType(1);
        saveSeparator(separator);
    }

    @Override
    public List<Separator> getRecordSeparators() {
        return getSeparators(2);
    }

    @Override
    @Transactional
    public void deleteRecordSeparator( Separator separator ) {
        separator.setType(2);
        deleteSeparator(separator);
    }

    @Override
    @Transactional
    public void saveRecordSeparator( Separator separator ) {
        separator.setType(2);
        saveSeparator(separator);
    }

    @Override
    public List<Separator> getTextQualifiers() {
        return getSeparators(4);
    }

    @Override
    @Transactional
    public void deleteTextQualifier( Separator separator ) {
        separator.setType(4);
        deleteSeparator(separator);
    }

    @Override
    @Transactional
    public void saveTextQualifier( Separator separator ) {
        separator.setType(4);
        saveSeparator(separator);
    }

    /**
     * A read-only separator is silently skipped; no exception tells the caller nothing was
     * removed.
     */
    private void deleteSeparator( Separator separator ) {
        if (!separator.isReadOnly()) {
            // Removal is by key, not by the object, so the key must already reflect the type set
            // by the calling method.
            entityManager.remove(Separator.class, separator.getKey());
        }

    }

    /**
     * Read-only separators are ignored here the same way as in deleteSeparator.
     */
    private void saveSeparator( Separator separator ) {
        if (!separator.isReadOnly()) {
            entityManager.persist(separator);
        }
    }

    private List<Separator> getSeparators( int type ) {
        final StatementBuilder statementBuilder = entityManager.createStatementBuilder();
        // Filters on key.type through a bind marker, so the type code is supplied as a parameter
        // rather than written into the statement.
        Select select = statementBuilder.select(Separator.class)
                .where(StatementBuilder.eq("key.type", StatementBuilder.bindMarker()));
        select.addParameter(type);
        Query<Separator> query = entityManager.createQuery(select);
        // Returns every separator whose key type equals the given code. For example, type 4 yields
        // only the text qualifiers.
        return query.execute().asList();
    }

}
