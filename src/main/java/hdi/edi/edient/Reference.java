package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.ReferenceType;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

/**
 * Reference identification (REF): the qualifier and the identifier it qualifies. The identifier's
 * element name differs for each kind of reference, so it is mapped by its position.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
public class Reference implements EdiEntity {
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<Reference> mapper = new EdiObjectMapper<>();

    /** REF01; null when the qualifier is not a known ReferenceType */
    @EdiElt(value = {"reference_identification_qualifier", "reference_id_qualifier"}, pos = 1)
    private ReferenceType type;

    /** REF02 */
    @EdiElt(pos = 2)
    private String identification;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        return (type != null ? type.desc() + ": " : "") + identification;
    }
}
