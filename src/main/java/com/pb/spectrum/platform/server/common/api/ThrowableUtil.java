package com.pb.spectrum.platform.server.common.api;

/**
 * Helpers for exceptions.
 */
public final class ThrowableUtil {
    private ThrowableUtil() {
    }

    /**
     * @return the deepest cause of the throwable, or the throwable itself when it has none
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
