package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.Amount;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.util.CollectionUtils;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.annotation.Transient;

/**
 * A service line: SV1 (professional), SV2 (institutional) or SV3 (dental) of an 837, SVC of an 835,
 * with the segments of its loop: dates, references, notes, amounts, quantities, adjustments,
 * remark codes, drug and providers. Codes (procedure with its modifiers, revenue code, drug,
 * remark codes) come from CodeEntityCollector; diagnoses come from the claim by the line's
 * diagnosis pointers.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Getter
@Accessors(fluent = true)
@ToString
public class ServiceLine implements EdiEntity, ProviderHolder {

    @Transient
    @EdiElt.Exclude
    private static final EdiObjectMapper<ServiceLine> mapper = new EdiObjectMapper<>();

    /** key info of the line segment, to find the segments of the line */
    @Transient
    @JsonIgnore
    @EdiElt.Exclude
    @ToString.Exclude
    private EdiSeg seg;

    // REF*6R
    @EdiElt("line_item_control_number")
    private String sourceLineId;

    // SV101, SV202, SV301, SVC01 (adjudicated procedure in the 835)
    @EdiElt.Exclude
    private CodeEntity procedure;
    // SVC06: the submitted procedure when it differs from the adjudicated one
    @EdiElt.Exclude
    private CodeEntity originalProcedure;
    // SV201, SVC04, or SVC01 with the NU qualifier
    @EdiElt.Exclude
    private CodeEntity revenueCode;
    // LIN03 (loop 2410), or SVC01 with the N4 qualifier
    @EdiElt.Exclude
    private CodeEntity drug;

    // SV102, SV203, SV302, SVC02; excluded from the match by field name, which would also take
    // SV207 (line_item_denied_charge_or_non_covered_charge_amount)
    @EdiElt("line_item_charge_amount")
    @EdiElt.Exclude
    private BigDecimal chargeAmount;
    // SVC03
    @EdiElt({"line_item_provider_payment_amount", "paid_amount"})
    private BigDecimal paidAmount;
    // SV103, SV204
    @EdiElt("unit_or_basis_for_measurement_code")
    private UnitType unitType;
    // SV104, SV205, SV306, SVC05
    @EdiElt({"service_unit_count", "procedure_count", "units_of_service_paid_count"})
    private BigDecimal unitCount;
    // SVC07
    @EdiElt("original_units_of_service_count")
    private BigDecimal originalUnitCount;
    // SV105, SV303
    @EdiElt("place_of_service_code")
    private String placeOfServiceCode;

    /** SV107, SV311: one-based positions in the claim's diagnoses */
    @EdiElt.Exclude
    private List<Integer> diagPointers;
    /** the claim's diagnoses the pointers name, in pointer order */
    @EdiElt.Exclude
    private List<CodeEntity> diags;

    // DTP*472 (an RD8 period gives "service_date" and "service_date_to"), DTM*472, DTM*150/151
    @EdiElt({"service_date", "service_period_start"})
    private LocalDate serviceDateFrom;
    @EdiElt("service_period_end")
    private LocalDate serviceDateTo;
    // DTP*471
    private LocalDate prescriptionDate;
    // DTP*463
    private LocalDate beginTherapyDate;
    // DTP*304
    private LocalDate lastSeenDate;
    // DTP*738
    private LocalDate testPerformedDate;
    // DTP*455
    private LocalDate lastXRayDate;
    // DTP*454
    private LocalDate initialTreatmentDate;

    // REF*G1 and REF*9F: NameUtils renames their elements after the segment
    private String priorAuthorization;
    private String referralNumber;
    // REF*9B
    @EdiElt("repriced_line_item_reference_number")
    private String repricedReferenceNumber;
    // REF*9D
    @EdiElt("adjusted_repriced_line_item_reference_number")
    private String adjustedRepricedReferenceNumber;
    // REF*0K
    @EdiElt("healthcare_policy_identification")
    private String healthcarePolicyId;

    // NTE*ADD and NTE*TPO: NameUtils renames the text after the segment
    private String lineNote;
    @EdiElt("third_party_organization_notes")
    private String thirdPartyNote;

    @EdiElt.Exclude
    private List<OrgOrPerson> providers;
    @EdiElt.Exclude
    private List<Adjustment> adjustments;
    /** 835 REF "service identification" segments */
    @EdiElt.Exclude
    private List<Reference> serviceIds;
    /** 835 REF "rendering provider" segments */
    @EdiElt.Exclude
    private List<Reference> renderingProviderIds;
    @EdiElt.Exclude
    private List<Amount> supplementalAmounts;
    @EdiElt.Exclude
    private List<Quantity> supplementalQuantities;
    /** LQ02 remark codes (RARC) */
    @EdiElt.Exclude
    private List<String> remarkCodes;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
        collectDiagPointers(seg.eltSet());
        // Kept last: populateFromSeg compares later segments with this copy.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    /**
     * Takes the segments of the line: its children, and, when the line segment is not the first of
     * its loop (SV1 after LX), the later segments under the same parent.
     */
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults results) {
        if (!this.seg.isParentOf(seg) && !(this.seg.parentObjId() != null && this.seg.parentObjId().equals(seg.parentObjId()))) {
            return;
        }

        if (seg.isInType(SegmentType.DTP, SegmentType.DTM, SegmentType.REF, SegmentType.NTE)) {
            mapper.populate(this, seg);
        }

        EdiEntity ent = seg.entity();
        if (ent instanceof Reference reference) {
            if (StringUtils.startsWithIgnoreCase(seg.name(), "rendering_provider")) {
                if (renderingProviderIds == null) renderingProviderIds = new ArrayList<>();
                renderingProviderIds.add(reference);
            } else if (StringUtils.containsIgnoreCase(seg.name(), "service_identification")) {
                if (serviceIds == null) serviceIds = new ArrayList<>();
                serviceIds.add(reference);
            }
        } else if (ent instanceof Amount amount) {
            if (supplementalAmounts == null) supplementalAmounts = new ArrayList<>();
            supplementalAmounts.add(amount);
        } else if (ent instanceof Quantity quantity) {
            if (supplementalQuantities == null) supplementalQuantities = new ArrayList<>();
            supplementalQuantities.add(quantity);
        } else if (ent instanceof GroupedAdjustments groupedAdjs) {
            if (adjustments == null) adjustments = new ArrayList<>();
            adjustments.addAll(groupedAdjs.adjustments());
        } else if (ent instanceof OrgOrPerson prov && prov.entityRole() != null && prov.entityRole().isProvider()) {
            if (providers == null) providers = new ArrayList<>();
            providers.add(prov);
        } else if (seg.isInType(SegmentType.LQ, SegmentType.LIN)) {
            // remark codes and drugs have no entity of their own
            seg.codeEntityConsumer(this::addCodeEntityForSeg);
        }
    }

    /**
     * The first procedure is the line's procedure; a second one (SVC06) is the original one.
     * Modifiers arrive on their procedure and are not kept apart.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        if (codeEntity.subType() instanceof ProcType) {
            if (procedure == null) {
                procedure = codeEntity;
            } else {
                originalProcedure = codeEntity;
            }
        } else if (codeEntity.subType() == UbCodeType.REVENUE_CODE) {
            revenueCode = codeEntity;
        } else if (codeEntity.subType() instanceof DrugIdentificationType) {
            drug = codeEntity;
        } else if (codeEntity.subType() == CarcRarcType.RARC) {
            if (remarkCodes == null) remarkCodes = new ArrayList<>();
            remarkCodes.add(codeEntity.code());
        }
    }

    /**
     * Called by the claim for each of its diagnoses with its zero-based position. The diagnosis is
     * kept when a pointer names it, in the order of the pointers: the first pointer names the
     * line's primary diagnosis.
     */
    public void addDiag(CodeEntity diag, int index) {
        int pointerPos = diagPointers != null ? diagPointers.indexOf(index + 1) : -1;
        if (pointerPos < 0) {
            return;
        }
        if (diags == null) diags = new ArrayList<>();
        // the claim adds its diagnoses in order, so those named by earlier pointers and already
        // added are the ones with a lower position
        int insertAt = 0;
        for (Integer pointer : diagPointers.subList(0, pointerPos)) {
            if (pointer <= index) insertAt++;
        }
        diags.add(Math.min(insertAt, diags.size()), diag);
    }

    private void collectDiagPointers(EltSet eltSet) {
        for (Elt elt : eltSet.elts()) {
            if (elt.dataType() == DataType.ELT_SET) {
                collectDiagPointers(elt.eltSet());
            } else if (StringUtils.containsIgnoreCase(elt.name(), "diagnosis_code_pointer")) {
                String pointer = StringUtils.strip(Objects.toString(elt.val(), null));
                if (NumberUtils.isDigits(pointer)) {
                    if (diagPointers == null) diagPointers = new ArrayList<>();
                    diagPointers.add(Integer.valueOf(pointer));
                }
            }
        }
    }

    public PlaceOfServiceType placeOfServiceType() {
        return PlaceOfServiceType.fromEdi(placeOfServiceCode);
    }

    /** the line's codes: procedure (with its modifiers), original procedure, revenue code, drug, adjustment reasons */
    public List<CodeEntity> allCodeEntities() {
        List<CodeEntity> allCodeEntities = new ArrayList<>();
        CollectionUtils.addIfNotNull(allCodeEntities, procedure);
        CollectionUtils.addIfNotNull(allCodeEntities, originalProcedure);
        CollectionUtils.addIfNotNull(allCodeEntities, revenueCode);
        CollectionUtils.addIfNotNull(allCodeEntities, drug);
        if (adjustments != null) {
            for (Adjustment adj : adjustments) {
                CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
            }
        }
        return allCodeEntities;
    }

    /** the sum of the line's adjustment amounts; zero without adjustments */
    @JsonIgnore
    public BigDecimal getTotalAdjustmentAmount() {
        BigDecimal total = BigDecimal.ZERO;
        if (adjustments != null) {
            for (Adjustment adj : adjustments) {
                total = total.add(adj.amount());
            }
        }
        return total;
    }

    /** the allowed amount (AMT*B6 of the 835), or null */
    @JsonIgnore
    public BigDecimal getAllowedAmount() {
        return Amount.findAmountByType(supplementalAmounts, AmountType.ALLOWED_ACTUAL);
    }

    @Override
    public OrgOrPerson getProvider(EntityRole entityRole) {
        return ProvidersUtils.findProvider(entityRole, providers);
    }

    @Override
    public String summaryString() {
        String s = "";
        if (procedure != null) s = FormattingUtils.concat(s, procedure.code(), "");
        else if (revenueCode != null) s = FormattingUtils.concat(s, revenueCode.code(), "");
        if (chargeAmount != null) {
            s = FormattingUtils.concat(s, "Charge: " + FormattingUtils.formatAmountAsCurrency(chargeAmount), " ");
        }
        return s;
    }
}
