package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

/**
 * Note (NTE): the note reference code and the note text. NameUtils renames the text element after
 * the segment, so both are mapped by position.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
public class Note implements EdiEntity {
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<Note> mapper = new EdiObjectMapper<>();

    /** NTE01, e.g. ADD (additional information) */
    @EdiElt(pos = 1)
    private String referenceCode;

    /** NTE02 */
    @EdiElt(pos = 2)
    private String text;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        return text;
    }
}
