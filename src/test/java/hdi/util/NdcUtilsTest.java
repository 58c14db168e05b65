/*
 * Checks by example how NdcUtils builds a nine-digit labeler-and-product code from dashed or plain
 * drug codes and how it takes out the package code.
 */
package hdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NdcUtilsTest {

    @Test
    void normalizesDashedAndPlainNdcToLabelerAndProduct() {
        // Dashed parts are zero-padded, so 1234 becomes 01234 and 56 becomes 0056.
        assertEquals("012340056", NdcUtils.normalizeLabelerAndProductCode("1234-56-78"));
        assertEquals("123456789", NdcUtils.normalizeLabelerAndProductCode("12345678901"));
        assertEquals("000001234", NdcUtils.normalizeLabelerAndProductCode("1234"));
    }

    @Test
    void packageCodeFromPlainOrThreePartCode() {
        assertEquals("01", NdcUtils.packageCodeFromEdiCode("12345678901"));
        assertEquals("90", NdcUtils.packageCodeFromEdiCode("1234-5678-90"));
        // A code with only two dashed parts has no package part, so null is expected.
        assertNull(NdcUtils.packageCodeFromEdiCode("1234-5678"));
    }
}
