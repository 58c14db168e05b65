/*
 * Checks a payment from the 835 sample that has no service lines. Its lines list is null,
 * prepForApi still runs, its codes are collected once each, and its adjustments total 60.
 */
package hdi.model.payment;

import hdi.edi.parser.EdiParser;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PaymentTest {

    private static List<Payment> payments() {
        // The file is parsed again on each call, so every test gets new Payment objects.
        return new EdiParser(new File("src/test/resources/model/835_line_details.edi")).parse835(-1);
    }

    @Test
    void paymentWithoutServiceLinesGivesItsCodes() {
        Payment denied = payments().get(1);
        // A payment without SVC segments gives null lines, not an empty list, and prepForApi must
        // cope with that.
        assertNull(denied.lines());
        assertDoesNotThrow(denied::prepForApi);
        // Code 29 appears exactly once among all the payment's code entities.
        assertEquals(1, denied.allCodeEntities().stream().filter(c -> c.code().equals("29")).count());
        assertEquals(0, new BigDecimal("60").compareTo(denied.getTotalAdjustmentAmount()));
    }
}
