/*
 * Maps 837 and 835 samples into Claim and Payment models and checks date ranges and
 * place-of-service handling. A claim's range covers all of its service lines. A payment keeps line
 * service dates apart from its own payment date. The facility code becomes a place of service only
 * on non-institutional claims.
 */
package hdi.model;

import hdi.edi.parser.EdiParser;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.io.File;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClaimOrPaymentTest {

    private static EdiParser parser(String fileName) {
        return new EdiParser(new File("src/test/resources/model/" + fileName));
    }

    @Test
    void datesSpanTheServiceLines() {
        // lines 2024-01-03..05 (RD8) and 2024-01-06
        Claim claim = parser("837P_line_details.edi").parse837(-1).get(0);
        // The start comes from the first line's range and the end from the second line's single
        // date, so 2024-01-06 is later than the RD8 end of the 5th.
        assertEquals(LocalDate.of(2024, 1, 3), claim.dateFrom());
        assertEquals(LocalDate.of(2024, 1, 6), claim.dateTo());

        // DTM*150/151 of the line; the payment's own dates are the payment date
        Payment payment = parser("835_line_details.edi").parse835(-1).get(0);
        assertEquals(LocalDate.of(2024, 1, 3), payment.serviceDateFrom());
        assertEquals(LocalDate.of(2024, 1, 5), payment.serviceDateTo());
        assertEquals(LocalDate.of(2024, 1, 20), payment.dateFrom());
    }

    @Test
    void facilityCodeIsThePlaceOfServiceOnlyOutsideInstitutionalClaims() {
        // both claims have CLM05-1 11
        assertEquals(PlaceOfServiceType.OFFICE, parser("837P_line_details.edi").parse837(-1).get(0).placeOfServiceType());
        // The institutional claim has the same code 11 as the professional one. It keeps it as a
        // facility code and leaves place of service null.
        Claim institutional = parser("837I_codes.edi").parse837(-1).get(0);
        assertEquals("11", institutional.facilityCode().code());
        assertNull(institutional.placeOfServiceType());
    }
}
