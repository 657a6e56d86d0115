/*
 * Bundles a provider authority with its root map. The constructor stores the map reference it is
 * given.
 */
package support;

import java.io.File;
import java.util.HashMap;

/**
 * A file provider's authority and its roots: each root's name to its folder.
 */
public final class RootConfig {

    public final String authority;
    /** Raw, as getContentUri walks its entries as plain Map.Entry. */
    @SuppressWarnings("rawtypes")
    public final HashMap roots;

    public RootConfig(String authority, HashMap<String, File> roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
