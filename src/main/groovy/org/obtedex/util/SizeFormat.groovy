/*
 * Turns a size in bytes into a readable string, using 1024-based units and printing two fraction
 * digits in the given locale.
 */
package org.obtedex.util

import java.text.NumberFormat
import java.util.Locale

class SizeFormat {

    private static final long kb = 1024
    private static final long mb = 1024 * kb
    private static final long gb = 1024 * mb
    private static final long tb = 1024 * gb

    private final NumberFormat formatter

    SizeFormat() {
        this(Locale.default)
    }

    SizeFormat(Locale locale) {
        formatter = NumberFormat.getNumberInstance(locale)
    }

    /**
     * Picks the largest unit the size reaches; for example, 1536 is not below kb but is below mb,
     * so it gives 1536 / 1024 = 1.50 KB.
     */
    String format(double size) {
        formatter.maximumFractionDigits = 2
        formatter.minimumFractionDigits = 2
        String strSize = null
        if (size < kb) {
            // Below one KB the formatter is skipped, so a size of 512 prints as 512.0 bytes.
            strSize = size + ' bytes'
        } else if (size < mb) {
            strSize = formatter.format(size / kb) + ' KB'
        } else if (size < gb) {
            strSize = formatter.format(size / mb) + ' MB'
        } else if (size < tb) {
            strSize = formatter.format(size / gb) + ' GB'
        } else {
            strSize = formatter.format(size / tb) + ' TB'
        }
        return strSize
    }
}
