/*
 * Turns a parsed 835 segment tree into a flat list and back with SegTreeHelper. In the flat list
 * each segment carries its parent's objId. toTree rebuilds the links from those ids alone, using
 * key-info clones that have no parent or child links.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class SegTreeHelperTest {
    private final SegTreeHelper treeHelper = new SegTreeHelper();

    /**
     * Writes each segment's id and type followed by its children in parentheses, recursively.
     * Equal strings mean the same ids and the same nesting.
     */
    static String shape(List<EdiSeg> segs) {
        StringBuilder buf = new StringBuilder();
        for (EdiSeg seg : segs) {
            buf.append(seg.id()).append(' ').append(seg.typeAsString()).append('(').append(shape(seg.childSegs())).append(')');
        }
        return buf.toString();
    }

    @Test
    void flatListWithParentIdsAndBackToTree() {
        List<EdiSeg> segs = new EdiParser(new File("src/test/resources/edi/835_payments.edi")).parseAllSegs();

        List<EdiSeg> flat = treeHelper.toFlatList(segs);
        assertEquals(56 + 6, flat.size()); // ST to SE, and the loops 1000A, 1000B, 2000, 2100 and 2110 (twice)
        EdiSeg firstClp = flat.stream().filter(s -> s.typeAsString().equals("CLP")).findFirst().orElseThrow();
        // Every non-root entry records its parent's objId. The first entry is the root and has a
        // null parent id.
        assertEquals(firstClp.parentSeg().objId(), firstClp.parentObjId());
        assertNull(flat.get(0).parentObjId());

        // as read back from storage: key info only, no links between the segments
        List<EdiSeg> stored = flat.stream().map(EdiSeg::cloneKeySegInfo).toList();
        List<EdiSeg> tree = treeHelper.toTree(stored);

        assertEquals(1, tree.size());
        assertEquals(shape(segs), shape(tree));
        EdiSeg storedClp = stored.get(flat.indexOf(firstClp));
        // The rebuilt parent link points to the clone in the stored list, not to the original
        // parsed segment.
        assertSame(stored.get(flat.indexOf(firstClp.parentSeg())), storedClp.parentSeg());
    }
}
