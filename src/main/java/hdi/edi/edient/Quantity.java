/*
 * Maps a QTY segment by element position into its qualifier code and quantity through one static
 * mapper shared by all instances, and renders them as "qualifier: quantity".
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

/**
 * Quantity (QTY): the quantity qualifier code and the quantity.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
public class Quantity implements EdiEntity {
    /**
     * Shared by every instance; kept out of EDI element mapping and marked transient for
     * persistence.
     */
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<Quantity> mapper = new EdiObjectMapper<>();

    /** QTY01 */
    @EdiElt(pos = 1)
    private String qualifier;

    /** QTY02 */
    @EdiElt(pos = 2)
    private BigDecimal quantity;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        // A null qualifier or quantity is printed as "null", e.g. "null: 5".
        return qualifier + ": " + quantity;
    }
}
