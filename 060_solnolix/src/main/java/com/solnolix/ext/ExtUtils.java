package com.solnolix.ext;

/**
 * Helpers for extension modules.
 */
public final class ExtUtils {
    private ExtUtils() {
    }

    /**
     * Orders modules by rank, then type, then display name (ignoring case); null comes first.
     */
    public static int compareTo(final ExtensionModule ext1, final ExtensionModule ext2) {
        if (ext1 == ext2)
            return 0;

        if (ext1 == null)
            return -1;

        if (ext2 == null)
            return 1;

        int ret = Integer.compare(ext1.getExtensionRank(), ext2.getExtensionRank());

        if (ret == 0)
            ret = compare(ext1.getType(), ext2.getType());

        if (ret == 0)
            ret = compare(ext1.getDisplayName(), ext2.getDisplayName());

        return ret;
    }

    private static int compare(final String s1, final String s2) {
        return (s1 != null ? s1 : "").compareToIgnoreCase(s2 != null ? s2 : "");
    }
}
