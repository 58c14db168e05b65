/*
 * Wraps an LX segment's assigned line number, filled by a shared mapper and shown in the summary.
 */
package hdi.edi.edient;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

public class Lx implements EdiEntity {
    private static final EdiObjectMapper<Lx> mapper = new EdiObjectMapper<>();

    private int assignedNumber;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        // A primitive int, so the summary shows 0 if the mapper never set it.
        return "Assigned line number: " + assignedNumber;
    }

    public int assignedNumber() {
        return this.assignedNumber;
    }
}
