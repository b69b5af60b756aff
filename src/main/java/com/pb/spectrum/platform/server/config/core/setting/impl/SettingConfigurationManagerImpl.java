/*
 * Stores string key-value settings per user and application as PersistentSetting entities through
 * the EntityManager. Methods without a user argument are scoped to the logged-in user, falling
 * back to "system" when nobody is logged in, while the variants that take a userName use the name
 * they are given. Writes are upserts: the row is looked up by user, application and key, created
 * if absent or else given the new value, and then persisted. Reads copy rows into Setting values.
 * start must register PersistentSetting before any other call, because every method queries or
 * persists that entity.
 */
package com.pb.spectrum.platform.server.config.core.setting.impl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.config.core.setting.Setting;
import com.pb.spectrum.platform.server.config.core.setting.SettingConfigurationManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides access to persistence for fetching, creating, and deleting settings.
 */
public class SettingConfigurationManagerImpl implements SettingConfigurationManager, SettingManager {
    private static final Logger log = LoggerFactory.getLogger(SettingConfigurationManagerImpl.class);
    /**
     * The user id stored and queried when no one is logged in, so all unauthenticated calls share
     * one set of settings.
     */
    private static final String SYSTEM_USERNAME = "system";

    private EntityManager entityManager;
    private SecurityHelper securityHelper;

    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setSecurityHelper(final SecurityHelper helper) {
        this.securityHelper = helper;
    }

    public void start() throws Exception {
        entityManager.registerEntity(PersistentSetting.class);
    }


    @Override
    @Transactional
    public void set(String application, Setting setting) {
        log.debug("Set setting for applications " + application + " " + setting.toString());

        // Looking up the row first keeps repeated set calls updating a single row per user,
        // application and key instead of inserting a new one each time.
        PersistentSetting settingPersistent = findSetting(application, setting.getKey());

        if (settingPersistent == null) {
            // A new row is owned by the current user, or by "system" when no one is logged in.
            settingPersistent = new PersistentSetting(getCurrentUser(), application, setting.getKey(), setting.getValue());
        } else {
            settingPersistent.setValue(setting.getValue());
        }

        entityManager.persist(settingPersistent);
    }

    @Override
    @Transactional
    public Setting get(String application, String key) {
        log.debug("Get setting for applications " + application + " " + key);

        Setting returnSetting = null;
        PersistentSetting setting = findSetting(application, key);

        // With no matching row the caller gets null rather than an empty Setting.
        if (setting != null) {
            returnSetting = new Setting(setting.getKey(), setting.getValue());
        }

        return returnSetting;
    }

    @Override
    @Transactional
    public List<Setting> get(String application) {
        List<Setting> settings = new ArrayList<>();
        // Returns an empty list when the current user has no settings for this application.
        List<PersistentSetting> persistentSettings = findSetting(application);

        for (PersistentSetting persistentSetting : persistentSettings) {
            Setting newSetting = new Setting(persistentSetting.getKey(), persistentSetting.getValue());
            settings.add(newSetting);
        }

        return settings;
    }

    @Override
    @Transactional
    public void remove(String application, String key) {
        log.debug("Remove setting for applications " + application + " " + key);

        PersistentSetting settingPersistent = findSetting(application, key);

        // A key that is absent is a no-op, and an existing row is deleted by the id of the entity
        // found by the query.
        if (settingPersistent != null) {
            entityManager.remove(PersistentSetting.class, settingPersistent.getId());
        }
    }

    @Transactional
    public void persist(String userName, String application, String key, String value) {
        log.debug("Persist setting for applications " + application + " " + key + " " + value);

        // The same upsert as set, but against an explicitly named user, so callers can write
        // settings for a user other than the logged-in one.
        PersistentSetting settingPersistent = findUserSetting(userName, application, key);

        if (settingPersistent == null) {
            settingPersistent = new PersistentSetting(userName, application, key, value);
        } else {
            settingPersistent.setValue(value);
        }

        entityManager.persist(settingPersistent);
    }

    @Transactional
    public void remove(String userName, String application, String key) {
        log.debug("Remove setting for user " + userName + " applications " + application + " " + key);

        PersistentSetting settingPersistent = findUserSetting(userName, application, key);

        if (settingPersistent != null) {
            entityManager.remove(PersistentSetting.class, settingPersistent.getId());
        }
    }

    @Override
    @Transactional
    public void remove(String userName) {
        log.debug("Remove setting for user " + userName);

        // Filters on userId alone, so one bulk delete removes that user's settings in every
        // application without loading them first.
        Delete delete = this.entityManager.createStatementBuilder().delete(PersistentSetting.class).where(
                StatementBuilder.and(StatementBuilder.eq("userId", userName)));
        entityManager.remove(delete);
    }

    @Transactional
    public SettingManager.Entry find(String userName, String application, String key) {
        log.debug("Find setting for user " + userName + " applications " + application + " " + key);

        Setting returnSetting = null;
        // The result is returned as SettingManager.Entry, and it is null when no row matches.
        PersistentSetting setting = findUserSetting(userName, application, key);

        if (setting != null) {
            returnSetting = new Setting(setting.getKey(), setting.getValue());
        }

        return returnSetting;
    }

    @Transactional
    public List<SettingManager.Entry> find(String userName, String application) {
        List<SettingManager.Entry> settings = new ArrayList<>();
        // Gives an empty list when the named user has no settings for the application.
        List<PersistentSetting> persistentSettings = findUserSetting(userName, application);

        for (PersistentSetting persistentSetting : persistentSettings) {
            Setting newSetting = new Setting(persistentSetting.getKey(), persistentSetting.getValue());
            settings.add(newSetting);
        }

        return settings;
    }

    // Private methods

    private PersistentSetting findSetting(String application, String key) {
        // All three conditions must hold, and the user comes from getCurrentUser, so a key set by
        // one user is not visible to another.
        final Select select = this.entityManager.createStatementBuilder()
                .select(PersistentSetting.class)
                .where(StatementBuilder.and(
                        StatementBuilder.eq("userId", getCurrentUser()),
                        StatementBuilder.eq("application", application),
                        StatementBuilder.eq("key", key)));

        final Query<PersistentSetting> settingsQuery = entityManager.createQuery(select);
        List<PersistentSetting> settings = settingsQuery.execute().asList();

        // If several rows match, the first one in the query's result order is used, and an empty
        // result gives null.
        if (settings.size() >= 1) {
            return settings.get(0);
        } else {
            return null;
        }
    }

    private List<PersistentSetting> findSetting(String application) {
        final Select select = this.entityManager.createStatementBuilder()
                .select(PersistentSetting.class)
                .where(StatementBuilder.and(
                        StatementBuilder.eq("userId", getCurrentUser()),
                        StatementBuilder.eq("application", application)));

        final Query<PersistentSetting> settingsQuery = entityManager.createQuery(select);
        return settingsQuery.execute().asList();
    }

    /**
     * Same as findSetting, except that the user is passed in instead of taken from the security
     * context.
     */
    private PersistentSetting findUserSetting(String userName, String application, String key) {
        final Select select = this.entityManager.createStatementBuilder()
                .select(PersistentSetting.class)
                .where(StatementBuilder.and(
                        StatementBuilder.eq("userId", userName),
                        StatementBuilder.eq("application", application),
                        StatementBuilder.eq("key", key)));

        final Query<PersistentSetting> settingsQuery = entityManager.createQuery(select);
        List<PersistentSetting> settings = settingsQuery.execute().asList();

        if (settings.size() >= 1) {
            return settings.get(0);
        } else {
            return null;
        }
    }

    private List<PersistentSetting> findUserSetting(String userName, String application) {
        final Select select = this.entityManager.createStatementBuilder()
                .select(PersistentSetting.class)
                .where(StatementBuilder.and(
                        StatementBuilder.eq("userId", userName),
                        StatementBuilder.eq("application", application)));

        final Query<PersistentSetting> settingsQuery = entityManager.createQuery(select);
        return settingsQuery.execute().asList();
    }

    private String getCurrentUser() {
        // A null logged-in name falls back to SYSTEM_USERNAME, so queries never filter on a null
        // userId.
        String userName = securityHelper.getLoggedInUsername();

        if (userName == null) {
            userName = SYSTEM_USERNAME;
        }

        return userName;
    }


}
