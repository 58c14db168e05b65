/*
 * Finds segments of the 837P sample by type, loop and name. It uses EdiParserHelper's filter
 * settings, EdiParsingResults lookups and SegMatcher with matching criteria.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.LoopType;
import hdi.model.orgperson.EntityRole;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class SegMatcherTest {
    static final File EDI_837P = new File("src/test/resources/edi/837P_claims.edi");

    static List<String> names(List<EdiSeg> segs) {
        // Labels each segment with its loop and its last_or_organization_name value. It reads the
        // element set, so it suits only name segments such as NM1.
        return segs.stream().map(s -> s.loop() + " " + s.eltSet().eltVal("last_or_organization_name")).toList();
    }

    @Test
    void parserHelperFindsSegmentsByTypeAndLoop() {
        EdiParserHelper helper = new EdiParserHelper();
        // Only NM1 segments in claim provider loops are kept. The four names come from loops
        // 2310A, 2310B and 2310C, with KILDARE found in two 2310B loops.
        helper.filterMeta().inclSegTypes(SegmentType.NM1).inclLoopTypes(LoopType.CLAIM_PROVIDERS);

        assertEquals(List.of("2310B KILDARE", "2310C KILDARE CLINIC", "2310A WELBY", "2310B KILDARE"),
                names(helper.parse(EDI_837P)));
    }

    @Test
    void matchByQualifierNameAndExcludedType() {
        EdiParsingResults results = new EdiParser(EDI_837P).parse();
        SegMatcher matcher = new SegMatcher();

        EdiSeg rendering = results.findFirstSegByTypeAndQualifier(SegmentType.NM1, EntityRole.RENDERING);
        assertEquals("rendering_provider_name", rendering.name());
        // The criteria match by readable segment name and leave out LOOP segments. The result is
        // the subscriber NM1 from 2010BA for two subscribers and the one in 2330A.
        SegMatchingCriteria subscriberNames = new SegMatchingCriteria().inclSegNames("Subscriber Name")
                .exclSegTypes(SegmentType.LOOP);
        assertEquals(List.of("2010BA SMITH", "2010BA DOE", "2330A DOE"), names(matcher.match(results.segs(), subscriberNames)));
        // Only the first three SV1 results are checked for loop 2400. The matcher then confirms
        // there are six SV1 segments in 2400 across all claims.
        assertEquals(List.of("2400", "2400", "2400"),
                results.findSegsByLoopAndType("2400", SegmentType.SV1).stream().limit(3).map(EdiSeg::loop).toList());
        assertEquals(6, matcher.findByLoopAndType(results.segs(), "2400", SegmentType.SV1).size());
    }
}
