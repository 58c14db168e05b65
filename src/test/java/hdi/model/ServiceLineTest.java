/*
 * Maps 837P, 837I and 835 samples into ServiceLine models. It checks that each line takes the
 * dates, references, notes, providers and diagnosis pointers of its own loop, and that charges,
 * units, payments and adjustments are read from the right positions.
 */
package hdi.model;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParser;
import hdi.model.claim.Claim;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ServiceLineTest {

    private static EdiParser parser(String fileName) {
        return new EdiParser(new File("src/test/resources/model/" + fileName));
    }

    /**
     * Amounts are compared with compareTo, because BigDecimal equals also compares scale and would
     * treat 100 and 100.00 as different.
     */
    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    @Test
    void professionalLineTakesTheSegmentsOfItsLoop() {
        // DTP, REF, NTE and NM1 follow SV1 under the same LX
        List<ServiceLine> lines = parser("837P_line_details.edi").parse837(-1).get(0).lines();
        ServiceLine line = lines.get(0);
        assertEquals(LocalDate.of(2024, 1, 3), line.serviceDateFrom());
        assertEquals(LocalDate.of(2024, 1, 5), line.serviceDateTo());
        assertEquals(LocalDate.of(2024, 1, 1), line.prescriptionDate());
        assertEquals("LINE-A", line.sourceLineId());
        assertEquals("AUTH-L1", line.priorAuthorization());
        assertEquals("LINE NOTE TEXT", line.lineNote());
        assertEquals(PlaceOfServiceType.HOME, line.placeOfServiceType());
        // The rendering provider's identifier comes from the line's own NM1.
        assertEquals("1234567891", line.getProvider(EntityRole.RENDERING).identifier());
        // SV107 2:1 names the second diagnosis first
        assertEquals(List.of("Z1159", "J020"), line.diags().stream().map(CodeEntity::code).toList());

        // The second line has no REF or NM1 of its own, so nothing from the first line's loop
        // carries over and those values are null.
        ServiceLine nextLine = lines.get(1);
        assertNull(nextLine.sourceLineId());
        assertNull(nextLine.getProvider(EntityRole.RENDERING));
        assertEquals(LocalDate.of(2024, 1, 6), nextLine.serviceDateFrom());
    }

    @Test
    void nonCoveredChargeIsNotTheLineCharge() {
        // SV2*0250*HC:J1100:JA*100*UN*2**40: SV207 is the non-covered part of the 100
        Claim claim = parser("837I_codes.edi").parse837(-1).get(0);
        ServiceLine line = claim.lines().get(0);
        // The line charge is SV203, 100, with the 40 in SV207 not taken off. The claim adds the
        // charges of its lines up to 1500.
        assertEquals(0, dec("100").compareTo(line.chargeAmount()));
        assertEquals(0, dec("1500").compareTo(claim.totalLinesChargeAmount()));
        // The second institutional line reports its units as days.
        assertEquals(UnitType.DAYS, claim.lines().get(1).unitType());
    }

    @Test
    void paymentLineTakesItsSegments() {
        ServiceLine line = parser("835_line_details.edi").parse835(-1).get(0).lines().get(0);
        // The original procedure and its modifier 25 come from the SVC composite, and the units of
        // 2 and paid amount of 90 come from the same segment.
        assertEquals("99215", line.originalProcedure().code());
        assertEquals("25", line.originalProcedure().modifiers().get(0).code());
        assertEquals(0, dec("2").compareTo(line.originalUnitCount()));
        assertEquals(0, dec("90").compareTo(line.paidAmount()));
        assertEquals(LocalDate.of(2024, 1, 3), line.serviceDateFrom());
        assertEquals(LocalDate.of(2024, 1, 5), line.serviceDateTo());
        assertEquals("APG77", line.serviceIds().get(0).identification());
        assertEquals(ReferenceType.NPI, line.renderingProviderIds().get(0).type());
        assertEquals("POLICY9", line.healthcarePolicyId());
        // The allowed amount of 100 and the supplemental quantity of 3 are read from the line's
        // own amount and quantity segments.
        assertEquals(0, dec("100").compareTo(line.getAllowedAmount()));
        assertEquals(0, dec("3").compareTo(line.supplementalQuantities().get(0).quantity()));
        // CAS*CO*45*40*1*253*10
        assertEquals(Integer.valueOf(1), line.adjustments().get(0).quantity());
        assertEquals(0, dec("50").compareTo(line.getTotalAdjustmentAmount()));
    }
}
