/*
 * Edits a License in place from a key's actions. process applies the actions in order. apply picks
 * a branch from the action's type string ("add" or "remove", case-sensitive) and the entity's
 * runtime class. The lookup helpers search the module, feature, mode and restriction tree. With
 * required true, a miss throws; with required false, a miss returns null, meaning "append new".
 * put replaces an entry or appends one, and link avoids linking a restriction twice. Nothing is
 * rolled back.
 */
package com.pb.spectrum.platform.server.config.core.license.impl.key;

import com.pb.spectrum.platform.server.config.api.license.Feature;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.api.license.Mode;
import com.pb.spectrum.platform.server.config.api.license.Module;
import com.pb.spectrum.platform.server.config.api.license.Restriction;

import java.util.List;

/**
 * Applies the actions of an authenticated license key to the license, in place. "add" adds an
 * entity (replacing the one with the same name, id for features and restrictions) or links an
 * existing restriction to a mode; "remove" removes the referenced module, feature, mode or a
 * restriction from a mode. References of type module, feature (its id) and mode say where.
 */
public class LicenseKeyProcessor {
    public static final String ADD = "add";
    public static final String REMOVE = "remove";

    /**
     * If a later action throws, the changes made by earlier actions, and by earlier steps of the
     * failing action, stay in the license.
     */
    public void process(LicenseKey licenseKey, License license) throws LicenseConfigurationException {
        for (Action action : licenseKey.getActions()) {
            apply(action, license);
        }
    }

    private void apply(Action action, License license) throws LicenseConfigurationException {
        Object entity = action.getEntity();
        if (ADD.equals(action.getType()) && entity instanceof LicenseInfo) {
            LicenseInfo info = (LicenseInfo) entity;
            if (info.getName() != null) license.setName(info.getName());
            if (info.getVersion() != null) license.setVersion(info.getVersion());
            if (info.getOsType() != null) license.setOsType(info.getOsType());
            if (info.getHostName() != null) license.setHostName(info.getHostName());
            // A non-numeric limit throws an unwrapped NumberFormatException. Name, version, OS
            // type and host name set just above stay changed.
            if (info.getCpuLimit() != null) license.setCpuLimit(Integer.parseInt(info.getCpuLimit()));
            if (info.getInfo() != null) license.setInfo(info.getInfo());
        } else if (ADD.equals(action.getType()) && entity instanceof Module) {
            Module module = (Module) entity;
            // The lookup is not required: a module with the same name is replaced at its position,
            // and otherwise the new module is appended.
            put(license.getModules(), module(license, module.getName(), false), module);
        } else if (ADD.equals(action.getType()) && entity instanceof Feature) {
            // The target module must exist. The feature is then matched by id only within that
            // module.
            Module module = module(license, action.getReference("module"), true);
            Feature feature = (Feature) entity;
            put(module.getFeatures(), feature(module, feature.getId(), false), feature);
        } else if (ADD.equals(action.getType()) && entity instanceof Mode) {
            // Both the module and the feature reference must resolve; the mode is then added to or
            // replaced in that feature by name.
            Feature feature = feature(license, action);
            Mode mode = (Mode) entity;
            put(feature.getModes(), mode(feature, mode.getName(), false), mode);
        } else if (ADD.equals(action.getType()) && entity instanceof Restriction) {
            Restriction restriction = (Restriction) entity;
            // The old restriction is found by id anywhere in the license. Every mode holding it
            // gets the new object at the same index.
            Restriction old = restriction(license, restriction.getId(), false);
            for (Module module : license.getModules()) {
                for (Feature feature : module.getFeatures()) {
                    for (Mode mode : feature.getModes()) {
                        int index = mode.getRestrictions().indexOf(old);
                        if (index >= 0) mode.getRestrictions().set(index, restriction);
                    }
                }
            }
            // Then linked to the referenced mode. If that mode already got it by the replacement
            // above, contains sees the same object and nothing is added twice.
            link(mode(license, action), restriction);
        } else if (ADD.equals(action.getType()) && entity instanceof RestrictionRef) {
            // An existing restriction, found by id anywhere in the license, is linked to the
            // referenced mode. An unknown id throws.
            link(mode(license, action), restriction(license, ((RestrictionRef) entity).getName(), true));
        } else if (REMOVE.equals(action.getType()) && entity instanceof ModuleRef) {
            license.getModules().remove(module(license, ((ModuleRef) entity).getName(), true));
        } else if (REMOVE.equals(action.getType()) && entity instanceof FeatureRef) {
            Module module = module(license, action.getReference("module"), true);
            module.getFeatures().remove(feature(module, ((FeatureRef) entity).getName(), true));
        } else if (REMOVE.equals(action.getType()) && entity instanceof ModeRef) {
            Feature feature = feature(license, action);
            feature.getModes().remove(mode(feature, ((ModeRef) entity).getName(), true));
        } else if (REMOVE.equals(action.getType()) && entity instanceof RestrictionRef) {
            // Unlinks only from the referenced mode; other modes holding the same restriction keep
            // it.
            mode(license, action).getRestrictions().remove(restriction(license, ((RestrictionRef) entity).getName(), true));
        } else {
            // Reached for any other type string or entity class. For example, "remove" with a
            // Module entity or "add" with a ModuleRef.
            throw new LicenseConfigurationException("Unsupported license key action: " + action.getType()
                + " " + action.getEntityType());
        }
    }

    /**
     * old comes from a lookup in this same list, so indexOf finds it. Because indexOf uses equals,
     * the first equal element is the one replaced.
     */
    private static <T> void put(List<T> list, T old, T entity) {
        if (old != null) {
            list.set(list.indexOf(old), entity);
        } else {
            list.add(entity);
        }
    }

    /**
     * contains uses equals, so a restriction already in the mode is not added again.
     */
    private static void link(Mode mode, Restriction restriction) {
        if (!mode.getRestrictions().contains(restriction)) {
            mode.addRestriction(restriction);
        }
    }

    /**
     * Exact, case-sensitive name match. A null name never matches, so it falls through to missing.
     */
    private static Module module(License license, String name, boolean required) throws LicenseConfigurationException {
        for (Module module : license.getModules()) {
            if (module.getName() != null && module.getName().equals(name)) return module;
        }
        return missing("module", name, required);
    }

    /**
     * Features are matched by id, not by name. The remove branch passes a FeatureRef's name here
     * as the id.
     */
    private static Feature feature(Module module, String id, boolean required) throws LicenseConfigurationException {
        for (Feature feature : module.getFeatures()) {
            if (feature.getId() != null && feature.getId().equals(id)) return feature;
        }
        return missing("feature", id, required);
    }

    private static Mode mode(Feature feature, String name, boolean required) throws LicenseConfigurationException {
        for (Mode mode : feature.getModes()) {
            if (mode.getName() != null && mode.getName().equals(name)) return mode;
        }
        return missing("mode", name, required);
    }

    /** The feature that the action's module and feature references name. */
    private static Feature feature(License license, Action action) throws LicenseConfigurationException {
        // Both references are required; a missing module or feature throws before the mode lookup.
        return feature(module(license, action.getReference("module"), true), action.getReference("feature"), true);
    }

    private static Mode mode(License license, Action action) throws LicenseConfigurationException {
        return mode(feature(license, action), action.getReference("mode"), true);
    }

    /**
     * Search order is module, feature, mode; the first restriction with the id wins even if
     * several modes hold one.
     */
    private static Restriction restriction(License license, String id, boolean required) throws LicenseConfigurationException {
        for (Module module : license.getModules()) {
            for (Feature feature : module.getFeatures()) {
                for (Mode mode : feature.getModes()) {
                    for (Restriction restriction : mode.getRestrictions()) {
                        if (restriction.getId() != null && restriction.getId().equals(id)) return restriction;
                    }
                }
            }
        }
        return missing("restriction", id, required);
    }

    /**
     * Example message: "License key refers to an unknown module: X". Returning null serves only
     * the add-or-replace lookups.
     */
    private static <T> T missing(String type, String name, boolean required) throws LicenseConfigurationException {
        if (required) {
            throw new LicenseConfigurationException("License key refers to an unknown " + type + ": " + name);
        }
        return null;
    }
}
