package hdi.edi.stats;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
public class SegStats {
    /**
     * Counts accumulate across calls, so use a fresh instance for each seg.
     */
    private int totalNumberOfElements = 0;
    private int numberOfCompoundElements = 0;
    private int numberOfTopLevelElements = 0;
    
    /**
     * Recursively traverse the composite elt set data type and accumulate the counts.
     * Using a non static method to prevent having to reset stats total across segs.
     * Force calling per-seg, to not carry stats over to the next seg total.
     * @param seg the seg to traverse
     * @param eltSet the element set to traverse, or null to use the seg's own
     * @param depth the nesting depth of the element set, 0 for the top level
     * @return This instance holding the counts
     */
    public SegStats populateStats(final EdiSeg seg, EltSet eltSet, int depth) {
        // A seg with no element set leaves the counts unchanged.
        if (seg.eltSet() == null) {
            return this;
        }
        
        // Top-level callers pass null to start from the seg's own set. Recursive calls pass the
        // nested set.
        if (eltSet == null) {
            eltSet = seg.eltSet();
        }
        
        for (Elt elt : eltSet.elts()) {
            // Only depth 0 adds to the top-level count, while the total includes every depth. One
            // top-level elt set holding two simple elts gives top-level 1, total 3 and compound 1.
            if (depth == 0) {
                ++numberOfTopLevelElements;
            }
            
            ++totalNumberOfElements;
            
            if (elt.dataType() == DataType.ELT_SET) {
                ++numberOfCompoundElements;
                populateStats(seg, elt.eltSet(), depth + 1);
            }
            else if (elt.dataType() == DataType.LIST) {
                // Each entry of a list counts as its own compound element. An empty list counts
                // only toward the total.
                for (EltSet childEltSet : elt.eltSets()) {
                    ++numberOfCompoundElements;
                    populateStats(seg, childEltSet, depth + 1);
                }
            }
        }
        
        return this;
    }
}
