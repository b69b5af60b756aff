package com.pb.spectrum.api.security;

import java.util.Collection;
import java.util.Map;

/**
 * A role a product defines: its name, the roles whose defaults it inherits (may be null) and its own
 * default permissions per entity type.
 */
public interface ProductSecurityRole {

    String getName();

    Collection<String> getParentRoles();

    Map<String, ProductSecurityPermission[]> getDefaultPermissions();
}
