/*
 * Checks NumbersUtils by example: percentages of a total, subtraction that mixes number types and
 * reads null as zero, and trailing-zero removal.
 */
package hdi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class NumbersUtilsTest {

    @Test
    void percentageOfTotalAndZeroForZeroTotal() {
        // compareTo is used because the result's scale may differ from that of 25.
        assertEquals(0, new BigDecimal(25).compareTo(NumbersUtils.calcPercentage(1, 4)));
        assertEquals(BigDecimal.ZERO, NumbersUtils.calcPercentage(5, 0));
    }

    @Test
    void subtractsMixedNumbersWithNullAsZero() {
        assertEquals(new BigDecimal("7.5"), NumbersUtils.subtract(new BigDecimal("10.5"), 3));
        assertEquals(new BigDecimal("-0.1"), NumbersUtils.subtract(null, 0.1d));
        // A float operand is expected to be rejected rather than converted.
        assertThrows(IllegalArgumentException.class, () -> NumbersUtils.subtract(1f, 1));
    }

    @Test
    void trailingZerosRemovedWithoutExponent() {
        // The expected text is 1200 rather than the exponent form 1.2E+3.
        assertEquals("1200", NumbersUtils.removeTrailingZerosUpToDecimal(new BigDecimal("1200.00")).toString());
        assertEquals("1.5", NumbersUtils.removeTrailingZerosUpToDecimal(new BigDecimal("1.50")).toString());
    }
}
