/*
 * Sizes take the largest unit they reach, with two decimals from KB up and the locale's decimal
 * separator. For example, 1536 bytes is 1.5 KB, shown as 1.50 for the US and 1,50 for Germany.
 */
package org.obtedex.util

import org.junit.Test

class SizeFormatTest {

    @Test
    void sizesTakeTheLargestUnitTheyReach() {
        SizeFormat sizeFormat = new SizeFormat(Locale.US)
        assert sizeFormat.format(512) == '512.0 bytes'
        assert sizeFormat.format(1536) == '1.50 KB'
        assert sizeFormat.format(3 * 1024 * 1024 * 1024L) == '3.00 GB'
        assert new SizeFormat(Locale.GERMANY).format(1536) == '1,50 KB'
    }
}
