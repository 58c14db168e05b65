/*
 * Holds one adjustment: its reason code, amount and quantity, the group it belongs to, and the
 * code entity looked up for its reason. The static mapper fills the EDI-mapped fields, and
 * reasonCodeDescription gives the reason's text for display.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.codeent.CodeEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true, chain = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class Adjustment {

    public static final EdiObjectMapper<Adjustment> mapper = new EdiObjectMapper<>();

    /**
     * Left out of EDI mapping. GroupedAdjustments sets it after mapping the adjustments.
     */
    @EdiElt.Exclude
    @Setter
    private AdjustmentGroup group;

    private String reasonCode;
    /**
     * Stays null until a CARC code entity whose code equals reasonCode is attached.
     */
    @Setter
    private CodeEntity reason;

    private BigDecimal amount;
    private Integer quantity;

    public String reasonCodeDescription() {
        // Falls back to an empty string when no reason is attached or it has no description, so
        // the result is never null.
        var desc = "";
        if (reason != null && reason.desc() != null) {
            desc = reason.desc();
        }
        return desc;
    }
}
