/*
 * Builds one group of adjustments from a parsed EDI segment. The group code maps onto an
 * AdjustmentGroup, and each repeating reason/amount/quantity trio becomes an Adjustment. Code
 * entities for CARC codes supplied later are then attached to the adjustments whose reason code
 * matches. populateFromSegInitial must run before addCodeEntityForSeg, which iterates the
 * adjustments list that populateFromSegInitial creates.
 */
package hdi.model.payment;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.CarcRarcType;

import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true, chain = true)
public class GroupedAdjustments implements EdiEntity {

    public static final EdiObjectMapper<GroupedAdjustments> mapper = new EdiObjectMapper<>();

    @EdiElt("adjustment_group_code") private AdjustmentGroup group;
    @EdiElt.Exclude private List<Adjustment> adjustments;

    // Source segment, not persisted
    @EdiElt.Exclude @ToString.Exclude @Transient private EdiSeg seg;

    @Override
    public void populateFromSegInitial(final EdiSeg seg, final EdiParsingResults ediParsingResults) {
        // Keeps the source segment on the object; it is left out of toString and persistence.
        this.seg = seg;

        mapper.populate(this, seg);

        var trioNames = Set.of("adjustment_reason_code", "adjustment_amount", "adjustment_quantity");
        // Each repeated set of the three named elements in the segment gives one new Adjustment,
        // filled by Adjustment's own mapper.
        adjustments = Adjustment.mapper.mapRepeating(trioNames, seg.eltSet(), Adjustment::new);
        // Attach group to sub-objects
        adjustments.forEach(adj -> adj.group(group));
    }

    @Override
    public void addCodeEntityForSeg(final CodeEntity codeEntity) {

        // Only CARC entities are applied; all other subtypes are ignored. Every adjustment whose
        // reason code equals the entity's code receives it, so repeated codes share one entity.
        if (codeEntity.subType() == CarcRarcType.CARC) {
            for (var adjustment : adjustments) {
                // Exact, case-sensitive match. Calling code() on the entity side means a null
                // reasonCode simply never matches.
                if (codeEntity.code().equals(adjustment.reasonCode())) {
                    adjustment.reason(codeEntity);
                }
            }
        }
    }
}
