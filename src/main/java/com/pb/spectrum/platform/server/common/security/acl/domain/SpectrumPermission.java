/*
 * Defines the platform's permission constants as single bits, READ 1 up to EXECUTE 32, and
 * converts between groups of them and int masks. createMask ORs masks together, parseMask splits a
 * mask back into the known constants in ALL order, and FACTORY resolves names through the map
 * built by byName. Static fields initialize in textual order, so ALL and FACTORY must stay
 * declared below the constants they read, or they would pick up nulls.
 */
package com.pb.spectrum.platform.server.common.security.acl.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.DefaultPermissionFactory;
import org.springframework.security.acls.domain.PermissionFactory;
import org.springframework.security.acls.model.Permission;

/**
 * The platform's permission bits: Spring's base permissions plus EXECUTE (32).
 */
public class SpectrumPermission extends BasePermission {

    private static final long serialVersionUID = 1L;

    public static final Permission READ = new SpectrumPermission(1, 'R');
    public static final Permission WRITE = new SpectrumPermission(1 << 1, 'W');
    public static final Permission CREATE = new SpectrumPermission(1 << 2, 'C');
    public static final Permission DELETE = new SpectrumPermission(1 << 3, 'D');
    public static final Permission ADMINISTRATION = new SpectrumPermission(1 << 4, 'A');
    public static final Permission EXECUTE = new SpectrumPermission(1 << 5, 'E');

    /**
     * Fixes the order in which parseMask returns permissions; a bit with no constant here is never
     * reported.
     */
    private static final Permission[] ALL = { READ, WRITE, CREATE, DELETE, ADMINISTRATION, EXECUTE };

    /** Maps the names used in security expressions ('READ', 'WRITE', ...) to the permissions. */
    public static final PermissionFactory FACTORY = new DefaultPermissionFactory(byName());

    protected SpectrumPermission(int mask, char code) {
        super(mask, code);
    }

    /**
     * @return the OR of the masks
     */
    public static int createMask(Collection<Permission> permissions) {
        // Starting at 0 means a null or empty collection yields 0, and repeated permissions change
        // nothing because OR is idempotent; READ, EXECUTE, READ gives 1 | 32 = 33.
        int mask = 0;
        if (permissions != null) {
            for (Permission permission : permissions) {
                mask |= permission.getMask();
            }
        }
        return mask;
    }

    /**
     * @return one permission for each known bit set in the mask
     */
    public static Permission[] parseMask(int mask) {
        List<Permission> permissions = new ArrayList<>();
        for (Permission permission : ALL) {
            // Any shared bit counts, so 33 yields READ then EXECUTE, 0 yields an empty array, and
            // bits with no constant, such as 64, are dropped.
            if ((mask & permission.getMask()) != 0) {
                permissions.add(permission);
            }
        }
        return permissions.toArray(new Permission[permissions.size()]);
    }

    private static Map<String, Permission> byName() {
        Map<String, Permission> names = new LinkedHashMap<>();
        names.put("READ", READ);
        names.put("WRITE", WRITE);
        names.put("CREATE", CREATE);
        names.put("DELETE", DELETE);
        names.put("EXECUTE", EXECUTE);
        return names;
    }
}
