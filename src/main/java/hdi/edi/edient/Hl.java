/*
 * Wraps an HL segment's hierarchical id and parent id, filled from the segment by a mapper shared
 * across all instances.
 */
package hdi.edi.edient;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.util.FormattingUtils;

public class Hl implements EdiEntity {
    private static final EdiObjectMapper<Hl> mapper = new EdiObjectMapper<>();

    @EdiElt("hierarchical_id_number")
    private Integer loopNumber;

    @EdiElt("hierarchical_parent_id_number")
    private Integer parentNumber;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        String s = "";
        // Either number may be null, and with both null the summary is empty; the parent part is
        // joined to the loop part with a space through FormattingUtils.concat.
        if (loopNumber != null)
            s = "Loop number: " + loopNumber;
        if (parentNumber != null)
            s = FormattingUtils.concat(s, "Parent loop number: " + parentNumber, " ");
        return s;
    }

    public Integer loopNumber() {
        return this.loopNumber;
    }

    public Integer parentNumber() {
        return this.parentNumber;
    }
}
