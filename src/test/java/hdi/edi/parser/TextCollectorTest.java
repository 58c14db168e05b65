/*
 * Renders the first claim payment (CLP) of the 835 sample as readable text with TextCollector. The
 * text begins with the segment's own loop, id and title and its named values, then goes on to the
 * segments of its 2110 service lines, such as DTM and CAS.
 */
package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.legacyparser.SegmentType;

import java.io.File;

import org.junit.jupiter.api.Test;

class TextCollectorTest {
    @Test
    void collectTextOfAClaimPaymentAndItsLines() {
        EdiSeg clp = new EdiParser(new File("src/test/resources/edi/835_payments.edi")).parse()
                .findFirstSegByType(SegmentType.CLP);

        String text = new TextCollector().collectText(clp);

        // Only fields that carry values appear, each as its name followed by its value, all on one
        // line after the title line.
        assertTrue(text.startsWith("""
                2100 CLP Claim Payment Information
                Patient Control Number 26463774 Claim Status Code 1 Total Claim Charge Amount 70.00 Claim Payment Amount 50.00 \
                Patient Responsibility Amount 10.00"""), text);
        // Coded values show their meaning with the code in parentheses, and the date is shown as
        // month/day/year.
        assertTrue(text.contains("""
                2110 DTM Service Date
                Date Time Qualifier Service (472) Service Date 01/03/2024
                2110 CAS Service Adjustment
                Adjustment Group Code Contractual Obligations (CO) Adjustment Reason Code 45 Adjustment Amount 5.00
                """), text);
    }
}
