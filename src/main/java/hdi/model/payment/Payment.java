/*
 * Holds one claim payment read from EDI segments, and derives codes, dates and search words from
 * it. Parsing starts with populateFromSegInitial on the payment's key segment. It maps that
 * segment, registers the payment in the parsing results, takes the payer and payee from the
 * current transaction, and keeps a copy of the key segment. Each later segment goes to
 * populateFromSeg, which ignores segments not nested under that key segment and files the rest by
 * entity type. prepForPersistence rebuilds derived state through updateDerived, and prepForApi
 * generates the id and trims code entities.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

/**
 * Jackson reads and writes fields directly, whatever their visibility, and leaves null fields out
 * of the JSON; the JsonIgnore on getTotalAdjustmentAmount and getCoverageAmount keeps those
 * computed values out.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Payment extends ClaimOrPayment {
    private static final Logger log = LoggerFactory.getLogger(Payment.class);
    
    /**
     * A single static mapper is shared by every Payment; populate copies a segment's elements into
     * this object and runs here for the key segment and for DTM segments.
     */
    public static EdiObjectMapper<Payment> mapper = new EdiObjectMapper<>();

    // Only present during parsing, to reconstruct data
    @Transient
    @JsonIgnore
    private EdiSeg seg;

    private String claimStatusCode;
    /**
     * Kept in step with claimStatusCode by setClaimStatusCode, and updateDerived fills in the code
     * from this status when only the status is present.
     */
    private ClaimStatus claimStatus;
    
    private BigDecimal patientResponsibilityAmount;
    
    private String   claimFilingIndicatorCode;
    /**
     * Derived from claimFilingIndicatorCode whenever the claimFilingIndicatorCode(String) setter
     * runs; prepSearchWords skips it when null.
     */
    private InsurancePlanType insurancePlanType;


    /**
     * Apart from inherited state, this is the only value that equals and hashCode compare.
     */
    @EdiElt("payer_claim_control_number")
    private String payerControlNumber;

    /**
     * Replaced by setDrgCode on each call; allCodeEntities appends it after all line codes.
     */
    private CodeEntity drg;
    private BigDecimal drgWeight;
    private BigDecimal dischargeFraction;
    
    /**
     * Stays null until a Reference arrives whose segment name starts with other_claim_related_id;
     * its identifications become search words.
     */
    private List<Reference> otherClaimRelatedIds;
    
    
    /**
     * Only amounts and quantities from segments whose name contains "supplemental" are kept here;
     * getCoverageAmount searches this list.
     */
    private List<Amount> supplementalAmounts;
    private List<Quantity> supplementalQuantities;
    
    /**
     * Set from the current transaction's sender, not from a segment; correctedPayer holds a
     * PAYER-role entity found in the segments.
     */
    @EdiElt.Exclude
    private OrgOrPerson payer;
    @EdiElt.Exclude
    private OrgOrPerson payee;

    /**
     * Claim-level adjustments gathered from GroupedAdjustments entities; their reasons feed
     * allPaymentLevelCodeEntities and their amounts feed getTotalAdjustmentAmount.
     */
    @EdiElt.Exclude private List<Adjustment> adjustments;  // invoice-adjs

    /*
     * Additional patient info that is sometimes present
     */
    private LocalDate coverageExpirationDate;
    
    private LocalDate claimReceivedDate;

    
    /**
     * Built up from rendering_provider_id references, but replaced outright when an OrgOrPerson
     * with role RENDERING arrives, which drops any ids gathered before it.
     */
    @EdiElt.Exclude private OrgOrPerson serviceProvider;
    @EdiElt.Exclude private OrgOrPerson crossoverCarrier;
    @EdiElt.Exclude private OrgOrPerson correctedPayer;
    @EdiElt.Exclude private OrgOrPerson correctedInsured;

    /* For Search */
    @JsonIgnore
    private Set<String> searchWords;


    /**
     * Gives the payment a transaction of type PAYMENT so transaction is non-null before any
     * parsing; populateFromSegInitial replaces it.
     */
    public Payment() {
        objectType = ObjectType.PAYMENT;
        transaction = new EdiTransaction();
        transaction.transactionType(TransactionType.PAYMENT);
    }

    
    /**
     * @param code
     * 
     * Sets the code, and checks to see if code is an insurance plan code, and if so, sets type of plan
     */
    public void claimFilingIndicatorCode(String code) {
        claimFilingIndicatorCode = code;
        
        insurancePlanType = InsurancePlanType.fromEdi(claimFilingIndicatorCode);
    }


    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Mapping runs before the transaction is reset, so values the mapper puts on transaction
        // do not survive the reset.
        mapper.populate(this, seg);

        // Without parsing results or a current transaction, the payment keeps this empty
        // transaction, and payer and payee stay unset.
        transaction = new EdiTransaction();

        // Handle Owner (payer) / Sender / PayTo
        if (ediParsingResults != null) {
            // Now that we have successfully parsed into a payment, we can add it to the payments
            ediParsingResults.payments().add(this);
        
            // Payer and payee come from the enclosing transaction's sender and receiver.
            if (ediParsingResults.curTransaction() != null) {
                transaction = ediParsingResults.curTransaction();
                payer = transaction.sender();
                payee = transaction.receiver();
            }
        }
        
        // populateFromSeg uses this stored copy to test whether later segments are nested under
        // this payment.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }


    /**
     * populateFromSegInitial must run first, because this.seg is dereferenced right away and is
     * null before then.
     */
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Only segs nested under this payment's key seg are handled
        if (!this.seg.isParentOf(seg)) {
            return;
        }


        if (seg.isInType(SegmentType.DTM)) {
            mapper.populate(this, seg);
        }
        else if (seg.entity() instanceof Reference) {
            Reference reference = (Reference) seg.entity();

            // The two name checks are separate ifs, so a reference matching neither prefix is
            // dropped.
            if (StringUtils.startsWithIgnoreCase(seg.name(), "other_claim_related_id")) {
                if (otherClaimRelatedIds == null) otherClaimRelatedIds = new ArrayList<>();
                otherClaimRelatedIds.add(reference);
            }

            if (StringUtils.startsWithIgnoreCase(seg.name(), "rendering_provider_id")) {
                // The first rendering provider id creates a provider with role RENDERING to carry
                // the ids.
                if (serviceProvider == null) {
                    serviceProvider = new OrgOrPerson();
                    serviceProvider.entityRole(EntityRole.RENDERING);
                }
    
                if (serviceProvider.additionalIds() == null) {
                    serviceProvider.additionalIds(new ArrayList<>());
                }
    
                serviceProvider.additionalIds().add(reference);
            }
        }
        else if (seg.entity() instanceof OrgOrPerson) {
            OrgOrPerson person = (OrgOrPerson) seg.entity();
            PatientSubscriber patSub = new PatientSubscriber().person(person);

            // Switching on a null entityRole throws a NullPointerException; roles not listed are
            // ignored. A repeated role overwrites the earlier entity, except OTHER_SUBSCRIBER,
            // which appends.
            switch (person.entityRole()) {
                case PATIENT:
                    patient = patSub;
                    break;
    
                case INSURED_SUBSCRIBER:
                    subscriber = patSub;
                    break;

                case OTHER_SUBSCRIBER:
                    if (otherSubscribers == null) {
                        otherSubscribers = new ArrayList<>();
                    }
                    otherSubscribers.add(patSub);
                    break;

                case RENDERING:
                    serviceProvider = person;
                    break;
    
                case CROSSOVER_CARRIER:
                    crossoverCarrier = person;
                    break;

                case PAYER:
                    correctedPayer = person;
                    break;
    
                case CORRECTED_INSURED:
                    correctedInsured = person;
                    break;
                    
                default:
            }
        }

        else if (seg.entity() instanceof ServiceLine) {
            ServiceLine line = (ServiceLine) seg.entity();
            // Service lines go to the inherited addLine, and their codes and adjustment totals are
            // later read from lines.
            addLine(line);
        }
        else if (seg.entity() instanceof GroupedAdjustments) {
            GroupedAdjustments groupedAdjs = (GroupedAdjustments) seg.entity();

            if (adjustments == null) adjustments = new ArrayList<>();
            adjustments.addAll(groupedAdjs.adjustments());
        }
        else if ((seg.entity() instanceof Amount) && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
            Amount amt = (Amount) seg.entity();
            
            if (supplementalAmounts == null) supplementalAmounts = new ArrayList<>();
            supplementalAmounts.add(amt);
        }
        else if ((seg.entity() instanceof Quantity) && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
            Quantity qty = (Quantity) seg.entity();
            
            if (supplementalQuantities == null) supplementalQuantities = new ArrayList<>();
            supplementalQuantities.add(qty);
        }
    }

    // Override the default, so that we first check to see if a subscriber was given.  If not, use the patient
    @Override
    public PatientSubscriber subscriber() {
        // Payments that name only a patient report that patient as the subscriber.
        return (subscriber != null) ? subscriber : patient;
    }

    public OrgOrPerson otherSubscriber() {
        // Returns the person of the first other subscriber, or null when the list is null or
        // empty.
        return ((otherSubscribers() != null) && !otherSubscribers().isEmpty()) ? otherSubscribers.get(0).person() : null;
    }

    @EdiElt("claim_status_code")
    public void setClaimStatusCode(String code) {
        claimStatusCode = code;
        // Every code set through this element also refreshes claimStatus, so the two fields never
        // drift apart during mapping.
        claimStatus = ClaimStatus.fromEdi(code);
    }

    @EdiElt("drg_code")
    public void setDrgCode(String code) {
        // Wraps the raw DRG code with both the DRG primary type and the UB DRG type.
        drg = new CodeEntity(PrimaryCodeType.DRG, UbCodeType.DRG, code);
    }


    /**
     * Collects payment-level codes, then every line's codes, then the DRG. A payment without
     * lines has no line codes.
     */
    public List<CodeEntity> allCodeEntities() {
        List<CodeEntity> allCodeEntities = new ArrayList<>(allPaymentLevelCodeEntities());
        
        if (lines != null) {
            for (ServiceLine l : lines) {
                allCodeEntities.addAll(l.allCodeEntities());
            }
        }
        
        if (drg != null) {
            allCodeEntities.add(drg);
        }
        
        return allCodeEntities;
    }

    
    public List<CodeEntity> allPaymentLevelCodeEntities() {
        List<CodeEntity> allCodeEntities = new ArrayList<>();

        // Null facility and frequency codes are skipped, so the list holds only present codes.
        CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
        CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);

        if (adjustments != null) {
            for (Adjustment adj : adjustments) {
                // Only the adjustment reason codes are collected; adjustments without a reason add
                // nothing.
                CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
            }
        }

        return allCodeEntities;
    }
    
    
    @Override
    public void prepForApi() {
        // The id is generated before trimming, and line diagnoses are prepared last.
        generateId();
        trimCodeEntities();

        prepLineDiagsForApi();
    }

    
    public void trimCodeEntities() {
        // Trims every code entity, from the payment level, every line and the DRG.
        allCodeEntities().forEach(CodeEntity::trimNiceToHave);
    }

    
    @Override
    protected Set<String> prepSearchWords() {
        Set<String> tokens = super.prepSearchWords();
        // Add payer spec claim tracking id, claim status name and desc, checkEftNum, other related id
        tokens.add(payerControlNumber);

        if (claimStatus != null) {
            tokens.add(claimStatus.name());
            tokens.add(claimStatus.desc());
        }

        tokens.add(claimStatusCode);

        if (insurancePlanType != null) {
            tokens.add(insurancePlanType.name());
            tokens.add(insurancePlanType.desc());
        }

        SearchWordsUtils.prepPersonSearchWords(tokens, payer);
        SearchWordsUtils.prepPersonSearchWords(tokens, payee);
        SearchWordsUtils.prepPersonSearchWords(tokens, correctedInsured);
        SearchWordsUtils.prepPersonSearchWords(tokens, correctedPayer);

        // Reads the transaction directly, so transaction must be non-null; the constructor and
        // populateFromSegInitial both ensure this.
        tokens.add(transaction.checkOrEftTraceNumber());
        tokens.add(transaction.payerIdentifier());
        
        if (otherClaimRelatedIds != null) {
            for (Reference ref : otherClaimRelatedIds) {
                tokens.add(ref.identification());
            }
        }

        // The raw values, which may include nulls such as a missing control number, are passed to
        // tokenizeTextFields to produce the final set.
        return SearchWordsUtils.tokenizeTextFields(tokens);
    }
    
    
    @Override
    public void prepForPersistence() {
        super.prepForPersistence();
        
        updateDerived();
    }

    
    public void updateDerived() {
        // searchWords is built last so it sees the claimStatusCode filled in just above it.
        prepNormalizedCodeEnts(allCodeEntities());
        populateEarliestAndLatestDates();
        preparePeriods();
        
        if (claimStatus != null && claimStatusCode == null) {
            claimStatusCode = claimStatus.ediValue();
        }

        searchWords = prepSearchWords();
    }

    
    @Override
    public void populateEarliestAndLatestDates() {
        // When a payment date exists, the service-date range is still computed, but dateFrom and
        // dateTo both end up equal to the payment date, so the range covers a single day.
        if (transaction.paymentDate() != null) {
            populateServiceDatesRange();

            // Override with payment date, if exists
            this.dateFrom = transaction.paymentDate();
            this.dateTo = transaction.paymentDate();
        }
        else {
            super.populateEarliestAndLatestDates();
        }
    }

    
    @JsonIgnore
    public BigDecimal getTotalAdjustmentAmount(){
        // Sums claim-level adjustments and each line's total; for example, claim adjustments of
        // 10.00 and 5.00 plus one line totalling 2.50 give 17.50, and a payment with neither gives
        // zero.
        BigDecimal totalAdjustmentAmount = BigDecimal.ZERO;
        if(adjustments != null){
            for(Adjustment adjustment: adjustments){
                totalAdjustmentAmount = totalAdjustmentAmount.add(adjustment.amount());
            }
        }
        if (lines != null) {
            for(ServiceLine line : lines){
                totalAdjustmentAmount = totalAdjustmentAmount.add(line.getTotalAdjustmentAmount());
            }
        }
        return totalAdjustmentAmount;
    }


    @JsonIgnore
    public BigDecimal getCoverageAmount(){
        // Looks up the supplemental amount typed COVERAGE_AMOUNT.
        return Amount.findAmountByType(supplementalAmounts, AmountType.COVERAGE_AMOUNT);
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Payment)) {
            return false;
        }
        Payment other = (Payment) o;
        // canEqual lets a subclass refuse equality with a plain Payment, which keeps equals
        // symmetric across the type hierarchy.
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        // Two payments are equal only if the inherited state matches and both control numbers are
        // null or equal.
        Object thisPayerControlNumber = payerControlNumber();
        Object otherPayerControlNumber = other.payerControlNumber();
        if (thisPayerControlNumber == null ? otherPayerControlNumber != null
                : !thisPayerControlNumber.equals(otherPayerControlNumber)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Payment;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: the inherited hash times 59 plus the control number's hash,
        // with 43 standing in for a null control number.
        final int PRIME = 59;
        int result = super.hashCode();
        Object payerControlNumber = payerControlNumber();
        result = result * PRIME + (payerControlNumber == null ? 43 : payerControlNumber.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Builds the text from the accessors rather than the fields, and includes the full
        // inherited toString.
        return "Payment(super=" + super.toString() + ", claimStatusCode=" + claimStatusCode() + ", claimStatus="
                + claimStatus() + ", patientResponsibilityAmount=" + patientResponsibilityAmount()
                + ", claimFilingIndicatorCode=" + claimFilingIndicatorCode() + ", insurancePlanType="
                + insurancePlanType() + ", payerControlNumber=" + payerControlNumber() + ", drg=" + drg()
                + ", drgWeight=" + drgWeight() + ", dischargeFraction=" + dischargeFraction()
                + ", otherClaimRelatedIds=" + otherClaimRelatedIds() + ", supplementalAmounts=" + supplementalAmounts()
                + ", supplementalQuantities=" + supplementalQuantities() + ", payer=" + payer() + ", payee=" + payee()
                + ", adjustments=" + adjustments() + ", coverageExpirationDate=" + coverageExpirationDate()
                + ", claimReceivedDate=" + claimReceivedDate() + ", serviceProvider=" + serviceProvider()
                + ", crossoverCarrier=" + crossoverCarrier() + ", correctedPayer=" + correctedPayer()
                + ", correctedInsured=" + correctedInsured() + ", searchWords=" + searchWords() + ")";
    }

    @JsonIgnore
    public EdiSeg seg() {
        return seg;
    }

    @JsonIgnore
    public String claimStatusCode() {
        return claimStatusCode;
    }

    @JsonIgnore
    public ClaimStatus claimStatus() {
        return claimStatus;
    }

    @JsonIgnore
    public BigDecimal patientResponsibilityAmount() {
        return patientResponsibilityAmount;
    }

    @JsonIgnore
    public String claimFilingIndicatorCode() {
        return claimFilingIndicatorCode;
    }

    @JsonIgnore
    public InsurancePlanType insurancePlanType() {
        return insurancePlanType;
    }

    @JsonIgnore
    public String payerControlNumber() {
        return payerControlNumber;
    }

    @JsonIgnore
    public CodeEntity drg() {
        return drg;
    }

    @JsonIgnore
    public BigDecimal drgWeight() {
        return drgWeight;
    }

    @JsonIgnore
    public BigDecimal dischargeFraction() {
        return dischargeFraction;
    }

    @JsonIgnore
    public List<Reference> otherClaimRelatedIds() {
        return otherClaimRelatedIds;
    }

    @JsonIgnore
    public List<Amount> supplementalAmounts() {
        return supplementalAmounts;
    }

    @JsonIgnore
    public List<Quantity> supplementalQuantities() {
        return supplementalQuantities;
    }

    @JsonIgnore
    public OrgOrPerson payer() {
        return payer;
    }

    @JsonIgnore
    public OrgOrPerson payee() {
        return payee;
    }

    @JsonIgnore
    public List<Adjustment> adjustments() {
        return adjustments;
    }

    @JsonIgnore
    public LocalDate coverageExpirationDate() {
        return coverageExpirationDate;
    }

    @JsonIgnore
    public LocalDate claimReceivedDate() {
        return claimReceivedDate;
    }

    @JsonIgnore
    public OrgOrPerson serviceProvider() {
        return serviceProvider;
    }

    @JsonIgnore
    public OrgOrPerson crossoverCarrier() {
        return crossoverCarrier;
    }

    @JsonIgnore
    public OrgOrPerson correctedPayer() {
        return correctedPayer;
    }

    @JsonIgnore
    public OrgOrPerson correctedInsured() {
        return correctedInsured;
    }

    @JsonIgnore
    public Set<String> searchWords() {
        return searchWords;
    }
}
