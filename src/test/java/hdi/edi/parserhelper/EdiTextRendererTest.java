/*
 * Renders 835 segments as text with EdiTextRenderer. Each segment shows its raw EDI line, then a
 * title line with loop, segment id, index within the transaction and parent, then one indented
 * line per element. Friendly names switch the titles to readable names and add loop headers; the
 * default output uses snake-case names. Filtering by segment type limits the output to the chosen
 * types.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;

import java.io.File;

import org.junit.jupiter.api.Test;

class EdiTextRendererTest {
    static final File EDI_835 = new File("src/test/resources/edi/835_payments.edi");

    @Test
    void renderFileShowsRawSegmentsLoopsNamesAndElements() {
        // With friendly names, the CLP title reads "Claim Payment Information" and gets a summary
        // line with charge and paid amounts shown as dollars before its elements.
        String text = new EdiTextRenderer().useFriendlyNames(true).buildLoopHierarchy(true).renderFile(EDI_835);

        assertTrue(text.startsWith("ISA*00*          *00*"), text.substring(0, 40));
        assertTrue(text.contains("Loop 2110: Service Payment Information Unique ID: "));
        // Element lines follow the pattern name, value type, position, raw value in brackets, then
        // the shown value.
        assertTrue(text.contains("""
                                CLP*PCN20002*1*215.5*82.5*20*12*94060555410001*11*1
                                Claim Payment Information (Loop: 2100 Seg.ID: CLP Index within tran:41  Parent: Loop 2100: Claim Payment Information)
                                PCN20002 Charge: $215.50 Paid: $82.50
                                  Patient Control Number (String) (1) [PCN20002]: PCN20002
                                  Claim Status Code (String) (2) [1]: 1
                                  Total Claim Charge Amount (Double) (3) [215.5]: 215.5
                """), text);
    }

    @Test
    void renderSegmentsOfTheFilteredTypes() {
        // Only ST and BPR are rendered, so no TRN line may appear.
        String text = EdiTextRenderer.render(EDI_835, SegmentType.ST, SegmentType.BPR);

        assertTrue(text.startsWith("ST*835*0001\ntransaction_set_header (Loop: 0000 Seg.ID: ST Index within tran:0)"));
        assertTrue(text.contains("""
                    BPR*I*132.5*C*ACH*CCP*01*999999992*DA*123456*1512345678**01*999988880*DA*98765*20240120
                    financial_information (Loop: 0000 Seg.ID: BPR Index within tran:1  Parent: transaction_set_header)
                      transaction_handling_code (TransactionHandlingCode) (1) [I]: Remittance Information Only
                      total_actual_provider_payment_amt (Double) (2) [132.5]: 132.5
                """));
        assertFalse(text.contains("TRN*"));
    }

    @Test
    void renderOneSegmentAndOneElement() {
        EdiSeg trn = new EdiParser(EDI_835).parse().findFirstSegByType(SegmentType.TRN);

        // Rendering one segment ends with an empty line. The element's own toFormattedString gives
        // the same text as its line in that output, without the indent.
        assertEquals("""
                TRN*1*12345*1512345678
                reassociation_trace_number (Loop: 0000 Seg.ID: TRN Index within tran:2  Parent: transaction_set_header)
                  trace_type_code (String) (1) [1]: 1
                  check_or_eft_trace_number (String) (2) [12345]: 12345
                  payer_identifier (String) (3) [1512345678]: 1512345678

                """, new EdiTextRenderer().render(trn));
        assertEquals("check_or_eft_trace_number (String) (2) [12345]: 12345", trn.eltSet().elts().get(1).toFormattedString());
    }
}
