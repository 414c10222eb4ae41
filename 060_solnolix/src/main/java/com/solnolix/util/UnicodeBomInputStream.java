package com.solnolix.util;

/**
 * Recognises the byte order mark (BOM) of Unicode text.
 */
public final class UnicodeBomInputStream {
    /**
     * The byte order marks, with their bytes.
     */
    public enum BOM {
        NONE(new int[0]),
        UTF_8(new int[]{0xEF, 0xBB, 0xBF}),
        UTF_32_LE(new int[]{0xFF, 0xFE, 0x00, 0x00}),
        UTF_32_BE(new int[]{0x00, 0x00, 0xFE, 0xFF}),
        UTF_16_LE(new int[]{0xFF, 0xFE}),
        UTF_16_BE(new int[]{0xFE, 0xFF});

        private final int[] _bytes;

        BOM(final int[] bytes) {
            _bytes = bytes;
        }

        /**
         * @return number of bytes of the mark.
         */
        public int length() {
            return _bytes.length;
        }
    }

    private UnicodeBomInputStream() {
    }

    /**
     * Finds the mark a line starts with, for a line whose bytes were read one char per byte (as
     * ISO-8859-1 does). UTF-32 LE is tested before UTF-16 LE, whose mark it begins with.
     *
     * @return the mark, NONE if there is none.
     */
    public static BOM getBom(final String line) {
        if (line != null) {
            for (BOM bom : BOM.values()) {
                if (bom == BOM.NONE || line.length() < bom._bytes.length)
                    continue;

                boolean match = true;

                for (int i = 0; i < bom._bytes.length && match; i++)
                    match = line.charAt(i) == bom._bytes[i];

                if (match)
                    return bom;
            }
        }

        return BOM.NONE;
    }
}
