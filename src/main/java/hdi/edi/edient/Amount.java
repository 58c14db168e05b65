package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.AmountType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

/**
 * Monetary amount (AMT): the amount qualifier code and the amount.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
public class Amount implements EdiEntity {
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<Amount> mapper = new EdiObjectMapper<>();

    /** AMT01, read from the raw code; null for a code AmountType does not know */
    @EdiElt.Exclude
    private AmountType type;

    /** AMT02 */
    @EdiElt(pos = 2)
    private BigDecimal amount;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
        Elt qualifierElt = seg.eltSet().eltByPosition(1);
        if (qualifierElt != null) {
            type = AmountType.fromEdi(qualifierElt.rawEdiString());
        }
    }

    /**
     * The amount of the first entry of the given type, or null when the list is null or holds none.
     */
    public static BigDecimal findAmountByType(List<Amount> amounts, AmountType amountType) {
        if (amounts != null) {
            for (Amount amt : amounts) {
                if (amt.type == amountType) {
                    return amt.amount;
                }
            }
        }
        return null;
    }

    @Override
    public String summaryString() {
        return (type != null ? type.desc() + ": " : "") + amount;
    }
}
