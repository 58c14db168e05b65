/*
 * Parses the 837P sample and checks the segment tree EdiParser builds. With the loop hierarchy on,
 * a claim's children are LOOP group segments. With it off, the children stay flat under the claim.
 * It also checks that a key-info clone of a segment still answers parent and ancestor questions
 * across those groups, and that an element rebuilt from a nested set keeps its nesting.
 */
package hdi.edi.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parserhelper.SegMatcher;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdiSegTest {
    static final File EDI_837P = new File("src/test/resources/edi/837P_claims.edi");

    @Test
    void loopsOfAClaimAreGroupedAndParentsAreSeenThroughTheGroups() {
        EdiParsingResults results = new EdiParser(EDI_837P).parse();
        // Index 1 picks the second CLM in the file; the loop names and LX counts asserted below
        // belong to that claim.
        EdiSeg clm = results.findSegsByType(SegmentType.CLM).get(1);

        List<String> childLoops = clm.childSegs().stream()
                .filter(s -> s.type() == SegmentType.LOOP).map(EdiSeg::loop).toList();
        assertEquals(List.of("2310A", "2310B", "2320", "2400"), childLoops);
        // The last child is the 2400 group. It is an array because it holds the two LX service
        // lines, and each LX points back to the group rather than to the CLM.
        EdiSeg lineLoop = clm.childSegs().get(clm.childSegs().size() - 1);
        assertTrue(lineLoop.isArray());
        assertEquals(List.of(SegmentType.LX, SegmentType.LX), lineLoop.childSegs().stream().map(EdiSeg::type).toList());
        assertSame(lineLoop, lineLoop.childSegs().get(0).parentSeg());

        // The clone carries no element set but can still judge relations: SBR of loop 2320 counts
        // as a direct child through its group, while SV1 sits under LX in group 2400 and so counts
        // only as a descendant.
        EdiSeg clmKey = EdiSeg.cloneKeySegInfo(clm);
        EdiSeg otherSubscriber = new SegMatcher().findFirstByType(List.of(clm), SegmentType.SBR);
        EdiSeg line = new SegMatcher().findFirstByType(List.of(clm), SegmentType.SV1);
        assertTrue(clmKey.isParentOf(otherSubscriber));
        assertFalse(clmKey.isParentOf(line));
        assertTrue(clmKey.isAncestorOf(line));
        assertFalse(EdiSeg.cloneKeySegInfo(line).isAncestorOf(clm));
        assertNull(clmKey.eltSet());
    }

    @Test
    void withoutLoopHierarchyChildrenStayUnderTheirSegment() {
        // With buildLoopHierarchy(false), no LOOP segment appears anywhere and the claim's
        // children keep file order, including the two NM1 and two LX segments side by side.
        EdiParsingResults results = new EdiParser(EDI_837P).buildLoopHierarchy(false).parse();
        EdiSeg clm = results.findSegsByType(SegmentType.CLM).get(1);

        assertTrue(new SegMatcher().findByType(results.segs(), SegmentType.LOOP).isEmpty());
        assertEquals(List.of("DTP", "REF", "HI", "NM1", "NM1", "SBR", "LX", "LX"),
                clm.childSegs().stream().map(EdiSeg::typeAsString).toList());
        assertEquals(78, results.segCount());
    }

    @Test
    void eltMadeFromANestedSetIsNested() {
        EdiSeg sv1 = new SegMatcher().findFirstByType(new EdiParser(EDI_837P).parse().segs(), SegmentType.SV1);
        // The first SV1 element is the composite procedure; passing its element set to
        // fromSimpleVal must give a non-simple element with the same EDI text.
        Elt procedure = sv1.eltSet().elts().get(0);
        Elt elt = Elt.fromSimpleVal(procedure.name(), procedure.eltSet());

        assertFalse(elt.isSimple());
        assertEquals(procedure.ediString(), elt.ediString());
    }
}
