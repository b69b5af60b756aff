package com.pb.spectrum.api.security;

/**
 * Permissions a product can check; the masks are the bits of the platform ACL.
 */
public enum ProductSecurityPermission {
    READ(1), WRITE(2), DELETE(8), EXECUTE(32);

    private final int mask;

    ProductSecurityPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    /**
     * @return the OR of the masks of the given permissions
     */
    public static int convert(ProductSecurityPermission... permissions) {
        int mask = 0;
        if (permissions != null) {
            for (ProductSecurityPermission permission : permissions) {
                mask |= permission.getMask();
            }
        }
        return mask;
    }
}
