/*
 * Counts the elements of one SV1 service line with SegStats after parsing a fragment that has no
 * envelope.
 */
package hdi.edi.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class SegStatsTest {

    @Test
    void countsTopLevelCompositeAndAllElementsOfServiceLine() {
        // Fragment mode accepts bare segments, and SV1 ends up as the first child of LX.
        EdiSeg lx = new EdiParser(new StringReader("LX*1~SV1*HC:29515:RT:LT*95*UN*2***1:2~"))
                .isFragmentMode(true).parseAll().segs().get(0);
        EdiSeg sv1 = lx.childSegs().get(0);

        // Five top-level values carry data: two composites, 95, UN and 2; the two empty ones are
        // not counted. The total of 11 works out as those five plus the six components, four in
        // HC:29515:RT:LT and two in 1:2.
        SegStats stats = new SegStats().populateStats(sv1, null, 0);

        assertEquals(5, stats.numberOfTopLevelElements());
        assertEquals(2, stats.numberOfCompoundElements());
        assertEquals(11, stats.totalNumberOfElements());
    }
}
