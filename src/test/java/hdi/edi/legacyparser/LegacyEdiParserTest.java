/*
 * Tests LegacyEdiParser on ST..SE transaction text with no outer envelope. One test covers
 * strict-mode error messages. The other checks that parseSegments, called once per transaction,
 * reads an Open EDI transaction with a schema and then a claim transaction with the loop rules.
 * flatten walks the segment tree depth first, each parent before its children.
 */
package hdi.edi.legacyparser;

import hdi.edi.parser.EdiParserException;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LegacyEdiParserTest {

    /**
     * Appends each segment, then its children recursively, to the caller's list and returns that
     * same list.
     */
    private static List<EdiSegment> flatten(List<EdiSegment> segs, List<EdiSegment> flat) {
        for (EdiSegment seg : segs) {
            flat.add(seg);
            flatten(seg.segments(), flat);
        }
        return flat;
    }

    // the ST..SE part of a sample file
    private static String transaction(String fileName) throws Exception {
        String edi = Files.readString(Path.of("src/test/resources/edi", fileName));
        // Cuts from the first "ST*" up to the first "GE*", so SE is kept and ISA, GS, GE and IEA
        // are dropped.
        return edi.substring(edi.indexOf("ST*"), edi.indexOf("GE*"));
    }

    @Test
    void strictModeReportsAMisplacedSegmentWithItsValues() {
        // SBR of the subscriber loop without its HL
        String edi = "ST*837*0001*005010X222A1~BHT*0019*00*1*20240115*1230*CH~SBR*P*18*GRP1******CI~SE*4*0001~";
        // The SBR comes right after BHT with no HL before it, which strict mode rejects.
        LegacyEdiParser parser = new LegacyEdiParser(new StringReader(edi)).isStrictMode(true);
        EdiParserException e = assertThrows(EdiParserException.class, parser::parseSegments);
        // The message must quote the segment tag and contain no leftover "%s", so the format
        // values were filled in.
        assertTrue(e.getMessage().contains("'SBR'") && !e.getMessage().contains("%s"), e.getMessage());
    }

    @Test
    void claimTransactionAfterAnOpenEdiOneUsesTheLoopRules() throws Exception {
        LegacyEdiParser parser = new LegacyEdiParser(new StringReader(transaction("277_claim_status.edi")
                + transaction("837P_claims.edi")));
        // The first call reads the claim status transaction, which has a transaction schema.
        parser.parseSegments();
        assertTrue(parser.transactionSchema() != null);

        // The second call reads the 837 transaction; a null schema shows the earlier one was not
        // carried over.
        List<EdiSegment> claimTran = parser.parseSegments();
        assertEquals(TransactionType.PROF, parser.currentTransactionType());
        assertNull(parser.transactionSchema());
        List<EdiSegment> segs = flatten(claimTran, new ArrayList<>());
        // 78 segments is the same count EdiParserTest expects for this sample, loop nodes aside.
        assertEquals(78, segs.size());
        segs.forEach(seg -> assertTrue(seg.isValid() && StringUtils.isNotBlank(seg.name()), seg::toString));
        // CLM must sit in loop 2300 with ST as its direct parent.
        assertTrue(segs.stream().anyMatch(seg -> seg.type() == SegmentType.CLM && seg.loop().equals("2300")
                && seg.parent.type() == SegmentType.ST));
    }
}
