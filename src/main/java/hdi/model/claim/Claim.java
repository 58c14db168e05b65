/*
 * Represents one parsed claim: it is filled from an EDI claim segment and the segments under it,
 * then prepared for storage and for API output. populateFromSegInitial must run first. It maps the
 * key segment, creates the paired ClaimTransaction and links both into the parsing results. It
 * also keeps a copy of the segment, which populateFromSeg later uses to decide which segments are
 * direct children or descendants of this claim. populateFromSeg routes each later segment's data
 * onto the claim, the EDI transaction, service lines, other subscribers, providers and code lists.
 * prepForPersistence hands normalized code entities to the ClaimTransaction and builds search
 * words, while prepForApi either restores id and providers from a stored ClaimTransaction or
 * generates an id, then trims code entities for output.
 */
package hdi.model.claim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.patientsubscriber.RelationshipType;
import hdi.model.payment.Adjustment;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

/**
 * Claim entity
 */

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)

public class Claim extends ClaimOrPayment implements ProviderHolder {

    private static final Logger log = LoggerFactory.getLogger(Claim.class);
    /**
     * Used by populateFromSegInitial and populateFromSeg to copy segment data onto a claim; being
     * static, one instance serves every claim.
     */
    public static EdiObjectMapper<Claim> mapper = new EdiObjectMapper<>();

    /**
     * Copy of the claim's key segment info, set at the end of populateFromSegInitial.
     * populateFromSeg checks every incoming segment against it with isParentOf and isAncestorOf,
     * so it must be set before any child segment arrives. It is neither persisted nor serialized.
     */
    @Transient
    @JsonIgnore
    private EdiSeg seg;

    /**
     * Taken from the current EDI transaction in populateFromSegInitial; it is the only field of
     * this class that equals and hashCode compare.
     */
    @Schema(example = "PROF")
    @JsonIgnore
    private TransactionType transactionType;

    private String referralNumber;

    @EdiElt("prior_authorization")
    private String priorAuthorizationNumber;

    private String repricedReferenceNumber;

    private String adjustedRepricedReferenceNumber;

    /**
     * When null, sourceClaimId() returns patientControlNumber instead, and prepForPersistence
     * copies that value into this field.
     */
    @JsonIgnore
    private String sourceClaimId;

    @EdiElt.Exclude
    private String sourceClaimVersionId;

    @EdiElt.Exclude
    private LocalDate paidDate;

    @EdiElt("auto_accident_state_or_province")
    private String accidentState;

    private String medicalRecordNumber;

    private String peerReviewAuthorizationNumber;

    private String demonstrationProjectIdentifier;

    private LocalDate onsetOfCurrentIllnessOrInjuryDate;

    private LocalDate initialTreatmentDate;

    private LocalDate lastSeenDate;

    private LocalDate acuteManifestationDate;

    private LocalDate accidentDate;

    private LocalDate lastMenstrualPeriodDate;

    private LocalDate lastXRayDate;

    private LocalDate prescriptionDate;

    private LocalDate assumedCareDate;

    private LocalDate relinquishedCareDate;

    @EdiElt("disability_date")
    private LocalDate disabilityDateFrom;

    private LocalDate disabilityDateTo;

    /**
     * Kept beside admissionDate; admissionDateOrDateTime returns this only when admissionDate is
     * null.
     */
    private LocalDateTime admissionDateAndHour;

    private LocalDate admissionDate;

    private LocalDate dischargeDate;

    @EdiElt("discharge_time")
    @Schema(type = "String", format = "date-time")
    private LocalTime dischargeTime;

    private String clearinghouseTraceNumber;

    @EdiElt("admission_type_code")
    private String admissionTypeCode;

    @EdiElt("admission_source_code")
    private String admissionSourceCode;

    @EdiElt("patient_status_code")
    private String patientStatusCode;

    @EdiElt("claim_original_reference_number")
    private String originalReferenceNumber;

    @EdiElt("claim_filling_indicator_code")
    private String claimFillingIndicatorCode;

    @EdiElt("non_institutional_claim_type_code")
    private String nonInstitutionalClaimTypeCode;

    /**
     * Filled from HI code entities with the DRG subtype in addCodeEntityForClaim; a later DRG
     * replaces an earlier one.
     */
    @EdiElt.Exclude
    private CodeEntity drg;

    private String claimNote;

    @EdiElt("billing_note_text")
    private String billingNote;                  // NTE

    /**
     * While parsing, set to the last billing-provider entity of the transaction. For a stored
     * claim, prepForApi takes it from the ClaimTransaction.
     */
    @Transient
    @EdiElt.Exclude
    private OrgOrPerson billingProvider;

    /**
     * Insertion-ordered once addProvider creates it. While parsing it holds every provider found
     * below the claim segment; after copyProvsFromClaimTran it holds only providers whose role is
     * not billing provider.
     */
    @Transient
    @EdiElt.Exclude
    private Set<OrgOrPerson> providers;

    /**
     * Order matters: a diagnosis's index in this list is the value addCodeEntityForClaim passes to
     * each line's addDiag.
     */
    private List<CodeEntity> diags;  // diagnosis codes

    private List<CodeEntity> procs;  // ICD10 procedure codes !- other procs are in service lines

    private List<CodeEntity> occurrences; // UB-specific

    private List<CodeEntity> occurrenceSpans; // UB-specific

    private List<CodeEntity> conditions;  // UB-specific

    private List<CodeEntity> valueInfos;  // UB-specific

    @EdiElt.Exclude
    @JsonIgnore
    private int lineCount;                    // calculated in prepForPersistence

    @JsonIgnore
    private LocalDateTime checkTimestamp;

    @Transient
    @JsonIgnore
    private ClaimTransaction claimTransaction;

    @JsonIgnore
    private Set<String> tags;

    /**
     * Built by prepForPersistence from prepSearchWords; kept out of JSON.
     */
    @JsonIgnore
    private Set<String> searchWords;

    /**
     * Unlike the raw field, falls back to patientControlNumber, so it yields a value even before
     * prepForPersistence fills the field.
     */
    public String sourceClaimId() {
        if (sourceClaimId != null) {
            return sourceClaimId;
        }
        return patientControlNumber;
    }

    /**
     * Delegates to the ClaimTransaction, so claimTransaction must already be set, either by
     * populateFromSegInitial or by the setter.
     */
    @Override
    public String id() {
        return claimTransaction.id();
    }

    /**
     * Marks the instance as a claim through the inherited objectType.
     */
    public Claim() {
        objectType = ObjectType.CLAIM;
    }

    /**
     * Entry point for the claim's key segment; it must run before populateFromSeg, which relies on
     * the seg set at its end.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {

        // Runs first so chargeAmount and the other mapped fields are filled before they are copied
        // to the claim transaction below.
        mapper.populate(this, seg);

        // A new EdiTransaction and ClaimTransaction are created on every call and linked back to
        // this claim. This way claimTransaction and id() work even when no parsing results are
        // passed.
        this.transaction = new EdiTransaction();
        claimTransaction = new ClaimTransaction();
        claimTransaction.claim(this);


        // The claim joins the results only when a current transaction exists. It then adopts that
        // transaction, copies the charge amount and picks up billing provider, patient and
        // subscriber from the transaction's entities. Finally it is appended to both the
        // claim-transaction and claim lists.
        if (results != null && results.curTransaction() != null) {
            this.transaction = results.curTransaction();

            // populate claim transaction level
            claimTransaction.chargeAmount(chargeAmount);


            populateBillingProviderPatient(claimTransaction, results);

            transactionType = this.transaction.transactionType();
            results.claimTransactions().add(claimTransaction);
            results.claims().add(this);
        }

        // Done last and keeps only the key info. Every parent and ancestor check in
        // populateFromSeg compares against this copy.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    /**
     * Prefers the date-only admission value and returns the date-and-hour value only when
     * admissionDate is null. Returns null when both are unset.
     */
    public Temporal admissionDateOrDateTime() {
        return admissionDate != null ? admissionDate : admissionDateAndHour;
    }

    /**
     * Scans every entity of the current transaction. patient and subscriber are inherited fields,
     * so any value they already held stays unless an entity here replaces it.
     */
    private void populateBillingProviderPatient(ClaimTransaction myClaimTran,
                                                EdiParsingResults results) {

        // populate provider, patient and subscriber
        for (EdiEntity ent : results.curTranEntities()) {
            // The holder is reset for every entity, so only a billing-provider entity triggers the
            // block below. When several billing providers appear, each is added to the
            // transaction's providers, and the last one becomes the billing provider. Likewise,
            // the last patient and the last subscriber seen win; other subscribers (2320) are not
            // taken.
            OrgOrPerson billingProvider = null;
            if (ent instanceof OrgOrPerson) {
                OrgOrPerson orgOrPerson = (OrgOrPerson) ent;
                if (orgOrPerson.entityRole() == EntityRole.BILLING_PROVIDER) {
                    billingProvider = orgOrPerson;
                }
            } else if (ent instanceof PatientSubscriber && !PatientSubscriber.OTHER_SUBSCRIBER_LOOP.equals(ent.loop())) {
                PatientSubscriber patSub = (PatientSubscriber) ent;

                // isSubscriber alone decides the role; any entity outside the other-subscriber
                // loop that is not a subscriber is taken as the patient.
                if (patSub.isSubscriber()) {
                    subscriber = patSub;
                } else {
                    patient = patSub;
                }
            }

            // Each billing provider found is set on the claim transaction and on this claim, and
            // added to the transaction's providers. The claim's own providers set is left
            // untouched here.
            if (billingProvider != null) {
                myClaimTran.billingProvider(billingProvider);
                myClaimTran.addProvider(billingProvider);
                this.billingProvider = billingProvider;
            }
        }
        // The identifier fallback runs once after the loop, using the final patient and
        // subscriber. When no patient was found nothing changes.
        if (patient != null) {
            setPatientId(patient, subscriber);
        }
    }

    /**
     * Fills a missing patient identifier from the subscriber's identifier, adding the lower-cased
     * relationship name unless the relationship is SELF or null. Example: subscriber id A1 with a
     * relationship constant FOO gives A1-foo, while SELF or null gives plain A1. The identifier is
     * left alone when it is already set or when there is no subscriber.
     */
    private void setPatientId(@NotNull PatientSubscriber patient, PatientSubscriber subscriber) {

        // if patient id is missing, temporarily take subscriber id
        if (patient.person().identifier() == null && subscriber != null) {
            String patId = subscriber.person().identifier();
            if (patient.relationshipType() != null && patient.relationshipType() != RelationshipType.SELF) {
                // toRootLowerCase uses the root locale, so the suffix does not depend on the
                // machine's default locale.
                patId += "-" + StringUtils.toRootLowerCase(patient.relationshipType().name());
            }
            patient.person().identifier(patId);
        }
    }

    /**
     * Called for each segment that follows the key segment; populateFromSegInitial must have set
     * this.seg first.
     */
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {

        // Field mapping is limited to direct children of the claim segment of the listed types.
        // Deeper segments of the same types, such as those nested under service lines, therefore
        // never overwrite claim fields.
        if (this.seg.isParentOf(seg)) {
            if (seg.isInType(SegmentType.DTP, SegmentType.AMT,
                    SegmentType.QTY, SegmentType.REF, SegmentType.NTE, SegmentType.CL1)) {

                mapper.populate(this, seg);
            }

            // REF children are mapped onto the EDI transaction as well as onto the claim.
            if (seg.isInType(SegmentType.REF)) {
                EdiTransaction.mapper.populate(transaction, seg);
            }
        }

        // At most one branch runs per segment. Service lines and providers are taken at any depth
        // below the claim, but subscribers only when they are direct children.
        EdiEntity ent = seg.entity();
        if (ent instanceof ServiceLine line && this.seg.isAncestorOf(seg)) {
            addLine(line);
        } else if (ent instanceof PatientSubscriber sub && (sub.isSubscriber() && this.seg.isParentOf(seg))) {
            // The inherited otherSubscribers list is created only when the first such subscriber
            // appears.
            if (otherSubscribers == null) {
                otherSubscribers = new ArrayList<>();
            }
            otherSubscribers.add(sub);
        } else if (ent instanceof OrgOrPerson prov && (prov.entityRole().isProvider() && this.seg.isAncestorOf(seg))) {  // providers
            // A provider goes both to the transaction's providers and to this claim's
            // insertion-ordered set.
            claimTransaction.addProvider(prov);
            addProvider(prov);
        }

        // Only HI segments directly under the claim feed claim-level codes; each code entity the
        // segment yields is passed to addCodeEntityForClaim.
        if (seg.isInType(SegmentType.HI) && this.seg.isParentOf(seg)) {
            seg.codeEntityConsumer(this::addCodeEntityForClaim);
        }
    }

    /**
     * Builds a new list with claim-level codes first, then each line's codes in line order.
     * Callers may add to it, as prepForPersistence does with the billing taxonomy.
     */
    public List<CodeEntity> allCodeEntities() {
        List<CodeEntity> allCodeEntities = new ArrayList<>(allClaimLevelCodeEntities());
        if (lines != null) {
            for (ServiceLine l : lines) { // line code entities
                allCodeEntities.addAll(l.allCodeEntities());
            }
        }
        return allCodeEntities;
    }


    public List<CodeEntity> allClaimLevelCodeEntities() {

        // Fixed order: diagnoses, procedures, occurrences, occurrence spans, conditions, values,
        // then the single frequency, facility and DRG codes.
        List<CodeEntity> allCodeEntities = new ArrayList<>();
        CollectionUtils.addIfNotNull(allCodeEntities, diags);
        CollectionUtils.addIfNotNull(allCodeEntities, procs);
        CollectionUtils.addIfNotNull(allCodeEntities, occurrences);
        CollectionUtils.addIfNotNull(allCodeEntities, occurrenceSpans);
        CollectionUtils.addIfNotNull(allCodeEntities, conditions);
        CollectionUtils.addIfNotNull(allCodeEntities, valueInfos);
        CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);
        CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
        CollectionUtils.addIfNotNull(allCodeEntities, drg);

        return allCodeEntities;
    }

    /** all procedure code entities, claim and line level */
    public List<CodeEntity> procCodeEntities() {
        // Selects by subtype across claim and lines. Line procedure codes of any ProcType are
        // therefore included, not just the ICD-10-PCS ones kept in procs.
        return allCodeEntities().stream().filter(codeEntity -> codeEntity.subType() instanceof ProcType).collect(Collectors.toList());
    }


    /**
     * Sorts one HI code entity into the matching claim list by its subtype, creating each list on
     * first use.
     */
    public void addCodeEntityForClaim(CodeEntity codeEntity) {
        if (codeEntity.subType() instanceof DiagType) {
            if (diags == null) {
                diags = new ArrayList<>();
            }
            diags.add(codeEntity);

            // also add to the lines already present
            if (lines != null) {
                for (ServiceLine line : lines) {
                    line.addDiag(codeEntity, diags.size() - 1);
                }
            }
        }
        // Diagnosis and procedure subtypes are checked separately. A ProcType ends the chain, and
        // only the two ICD-10-PCS kinds are kept; any other procedure subtype is dropped at claim
        // level.
        if (codeEntity.subType() instanceof ProcType) {
            if (codeEntity.subType() == ProcType.ICD_10_PCS || codeEntity.subType() == ProcType.ICD_10_PCS_PRINCIPAL) {
                if (procs == null) {
                    procs = new ArrayList<>();
                }
                procs.add(codeEntity);
            }
        } else if (codeEntity.subType() == UbCodeType.OCCURRENCE) {

            if (occurrences == null) {
                occurrences = new ArrayList<>();
            }
            occurrences.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.OCCURRENCE_SPAN) {

            if (occurrenceSpans == null) {
                occurrenceSpans = new ArrayList<>();
            }
            occurrenceSpans.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.CONDITION) {

            if (conditions == null) {
                conditions = new ArrayList<>();
            }
            conditions.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.VALUE) {
            if (valueInfos == null) {
                valueInfos = new ArrayList<>();
            }
            valueInfos.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.DRG) {
            // Single value, so a later DRG code overwrites the earlier one.
            drg = codeEntity;
        }

    }

    @Override
    public String summaryStringAsParent() {
        return "Claim " + summaryString();
    }

    /**
     * Sums line charges starting from 0.00 and skips lines without a charge. Lines of 10.50, none
     * and 4.25 give 14.75; no lines gives 0.00. This total is separate from the claim's own
     * chargeAmount.
     */
    public BigDecimal totalLinesChargeAmount() {
        BigDecimal amt = new BigDecimal("0.00");
        if (lines == null) {
            return amt;
        }
        for (ServiceLine line : lines) {
            if (line.chargeAmount() != null) {
                amt = amt.add(line.chargeAmount());
            }
        }
        return amt;
    }

    /**
     * Order matters. The source id fallback must come before the search words are built, and
     * normalized code entities must be handed to the claim transaction before prepSearchWords
     * reads them from there.
     */
    @Override
    public void prepForPersistence() {

        super.prepForPersistence();

        prepSourceClaimId();

        List<CodeEntity> allCodeEnts = allCodeEntities();

        // include the billing provider taxonomy
        if (claimTransaction.billingProvider() != null && claimTransaction.billingProvider().providerTaxonomy() != null) {
            allCodeEnts.add(claimTransaction.billingProvider().providerTaxonomy());
        }

        // prepNormalizedCodeEnts fills the inherited codeEnts. These are moved to the claim
        // transaction and then cleared here, so they are held in one place only.
        prepNormalizedCodeEnts(allCodeEnts);
        claimTransaction.codeEnts(codeEnts);
        codeEnts = null;

        claimTransaction.prepForPersistence();

        searchWords = prepSearchWords();

        lineCount = 0; // 0 when there are no lines
        if (lines != null) {
            lineCount = lines.size();
        }
    }

    /**
     * Adds claim identifiers and codes to the inherited tokens as whole values. The claim note is
     * split by tokenizeTextFields. The search words of each normalized code entity on the claim
     * transaction are added too, which is why prepForPersistence must move them there first.
     */
    @Override
    protected Set<String> prepSearchWords() {
        Set<String>    tokens = super.prepSearchWords();
        tokens.add(referralNumber);
        tokens.add(priorAuthorizationNumber);
        tokens.add(sourceClaimId);
        tokens.add(clearinghouseTraceNumber);
        tokens.addAll(SearchWordsUtils.tokenizeTextFields(claimNote));
        tokens.add(medicalRecordNumber);
        tokens.add(peerReviewAuthorizationNumber);
        tokens.add(claimFillingIndicatorCode);
        tokens.add(patientStatusCode);

        List<NormalizedCodeEntity> normalizedCodeEnts = claimTransaction.codeEnts();
        if (normalizedCodeEnts != null && !normalizedCodeEnts.isEmpty()) {
            for (NormalizedCodeEntity codeEnt : normalizedCodeEnts) {
                tokens.addAll(codeEnt.searchWords());
            }
        }
        return tokens;
    }

    /**
     * Makes the fallback permanent, so the stored field and the search words carry the patient
     * control number when no source id was given.
     */
    private void prepSourceClaimId() {
        if (sourceClaimId == null) {
            sourceClaimId = patientControlNumber;
        }
    }

    /**
     * Returns the live list when one exists, so changes by callers reach the claim; returns an
     * empty immutable list when no diagnosis was added.
     */
    public List<CodeEntity> diags() {
        if (diags == null) {
            return List.of();
        }
        return diags;
    }

    /**
     * Same contract as diags(): the live list, or an empty immutable list when none.
     */
    public List<CodeEntity> procs() {
        if (procs == null) {
            return List.of();
        }
        return procs;
    }

    /**
     * Returns the first diagnosis whose subtype is ICD_10_PRINCIPAL. Returns null when no
     * diagnosis exists or none matches.
     */
    @JsonIgnore
    public CodeEntity getPrincipalDiagnosis() {
        if (diags == null) {
            return null;
        }

        for (CodeEntity codeEntity : diags) {
            if (isPrincipalDiag(codeEntity)) {
                return codeEntity;
            }
        }

        return null;

    }

    private boolean isPrincipalDiag(CodeEntity codeEntity) {
        return codeEntity.subType() instanceof DiagType
                && codeEntity.subType() == DiagType.ICD_10_PRINCIPAL;
    }

    /**
     * Creates the set on first use; a provider equal to one already present is not added again.
     */
    private void addProvider(OrgOrPerson provider) {
        if (providers == null) {
            providers = new LinkedHashSet<>();  // keep insertion order
        }

        providers.add(provider);
    }

    /**
     * A claim counts as stored when its transaction has an id. A stored claim takes id, billing
     * provider and non-billing providers from the transaction; a new one generates an id. Provider
     * taxonomies and all code entities are then trimmed, the inherited date range is cleared, line
     * diagnoses are prepared, and other subscribers' adjustment reasons are trimmed.
     */
    @Override
    public void prepForApi() {

        if (isLoadedFromDb()) {
            id = claimTransaction.id();
            billingProvider = claimTransaction.billingProvider();
            copyProvsFromClaimTran();
        }
        else {
            generateId();
        }

        if (billingProvider != null && billingProvider.providerTaxonomy() != null) {
            billingProvider.providerTaxonomy().trimNiceToHave();
        }

        if (providers != null) {
            for (OrgOrPerson p : providers) {
                if (p.providerTaxonomy() != null) {
                    p.providerTaxonomy().trimNiceToHave();
                }
            }
        }

        if (frequencyCode != null) {
            frequencyCode.trimNiceToHave();
        }

        // The inherited date range is cleared on the claim itself, so it stays empty after this
        // call.
        dateFrom = null;
        dateTo = null;

        // Covers claim-level and line-level code entities alike, through allCodeEntities.
        allCodeEntities().forEach(CodeEntity::trimNiceToHave);
        prepLineDiagsForApi();

        if (frequencyCode != null) {
            frequencyCode.trimNiceToHave();
        }

        if (otherSubscribers != null) {
            for (PatientSubscriber sub: otherSubscribers) {
                prepSubscriberForApi(sub);
            }
        }
    }

    /**
     * Trims the reason code of each adjustment that has one; a subscriber without adjustments is
     * left as is.
     */
    private void prepSubscriberForApi(PatientSubscriber subscriber) {
        if (subscriber.adjustments() != null) {
            for (Adjustment adj : subscriber.adjustments()) {
                if (adj.reason() != null) {
                    adj.reason().trimNiceToHave();
                }
            }
        }
    }

    /**
     * Rebuilds providers from the claim transaction, leaving out billing providers. The set stays
     * null when the transaction has only billing providers or none at all.
     */
    public void copyProvsFromClaimTran() {
        if (claimTransaction != null) {
            providers = null;
            for (OrgOrPerson p : claimTransaction.providers()) {
                if (p.entityRole() != EntityRole.BILLING_PROVIDER) {
                    addProvider(p);
                }
            }
        }
    }

    /**
     * The presence of a transaction id is the sole test for a claim read back from storage.
     */
    private boolean isLoadedFromDb() {
        return claimTransaction != null && claimTransaction.id() != null;
    }

    // Prefers the attending provider, falls back to the rendering provider
    public OrgOrPerson findRenderingOrAttending() {
        // Both lookups search the claim transaction's providers, not this claim's own set; the
        // result is null when neither role is found.
        OrgOrPerson prov = ProvidersUtils.findClaimProvider(EntityRole.ATTENDING, claimTransaction);
        if (prov == null) {
            prov = ProvidersUtils.findClaimProvider(EntityRole.RENDERING, claimTransaction);
        }
        return prov;
    }

    /**
     * Searches this claim's own providers set, which lacks billing providers once prepForApi has
     * copied providers from a stored transaction.
     */
    @Override
    public OrgOrPerson getProvider(EntityRole entityRole) {
        return ProvidersUtils.findProvider(entityRole, providers);
    }

    /**
     * Replaces the segment that populateFromSeg uses for its parent and ancestor checks.
     */
    @JsonIgnore
    public Claim seg(EdiSeg seg) {
        this.seg = seg;
        return this;
    }

    @JsonIgnore
    public Claim transactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    public Claim referralNumber(String referralNumber) {
        this.referralNumber = referralNumber;
        return this;
    }

    public Claim priorAuthorizationNumber(String priorAuthorizationNumber) {
        this.priorAuthorizationNumber = priorAuthorizationNumber;
        return this;
    }

    public Claim repricedReferenceNumber(String repricedReferenceNumber) {
        this.repricedReferenceNumber = repricedReferenceNumber;
        return this;
    }

    public Claim adjustedRepricedReferenceNumber(String adjustedRepricedReferenceNumber) {
        this.adjustedRepricedReferenceNumber = adjustedRepricedReferenceNumber;
        return this;
    }

    @JsonIgnore
    public Claim sourceClaimId(String sourceClaimId) {
        this.sourceClaimId = sourceClaimId;
        return this;
    }

    public Claim sourceClaimVersionId(String sourceClaimVersionId) {
        this.sourceClaimVersionId = sourceClaimVersionId;
        return this;
    }

    public Claim paidDate(LocalDate paidDate) {
        this.paidDate = paidDate;
        return this;
    }

    public Claim accidentState(String accidentState) {
        this.accidentState = accidentState;
        return this;
    }

    public Claim medicalRecordNumber(String medicalRecordNumber) {
        this.medicalRecordNumber = medicalRecordNumber;
        return this;
    }

    public Claim peerReviewAuthorizationNumber(String peerReviewAuthorizationNumber) {
        this.peerReviewAuthorizationNumber = peerReviewAuthorizationNumber;
        return this;
    }

    public Claim demonstrationProjectIdentifier(String demonstrationProjectIdentifier) {
        this.demonstrationProjectIdentifier = demonstrationProjectIdentifier;
        return this;
    }

    public Claim onsetOfCurrentIllnessOrInjuryDate(LocalDate onsetOfCurrentIllnessOrInjuryDate) {
        this.onsetOfCurrentIllnessOrInjuryDate = onsetOfCurrentIllnessOrInjuryDate;
        return this;
    }

    public Claim initialTreatmentDate(LocalDate initialTreatmentDate) {
        this.initialTreatmentDate = initialTreatmentDate;
        return this;
    }

    public Claim lastSeenDate(LocalDate lastSeenDate) {
        this.lastSeenDate = lastSeenDate;
        return this;
    }

    public Claim acuteManifestationDate(LocalDate acuteManifestationDate) {
        this.acuteManifestationDate = acuteManifestationDate;
        return this;
    }

    public Claim accidentDate(LocalDate accidentDate) {
        this.accidentDate = accidentDate;
        return this;
    }

    public Claim lastMenstrualPeriodDate(LocalDate lastMenstrualPeriodDate) {
        this.lastMenstrualPeriodDate = lastMenstrualPeriodDate;
        return this;
    }

    public Claim lastXRayDate(LocalDate lastXRayDate) {
        this.lastXRayDate = lastXRayDate;
        return this;
    }

    public Claim prescriptionDate(LocalDate prescriptionDate) {
        this.prescriptionDate = prescriptionDate;
        return this;
    }

    public Claim assumedCareDate(LocalDate assumedCareDate) {
        this.assumedCareDate = assumedCareDate;
        return this;
    }

    public Claim relinquishedCareDate(LocalDate relinquishedCareDate) {
        this.relinquishedCareDate = relinquishedCareDate;
        return this;
    }

    public Claim disabilityDateFrom(LocalDate disabilityDateFrom) {
        this.disabilityDateFrom = disabilityDateFrom;
        return this;
    }

    public Claim disabilityDateTo(LocalDate disabilityDateTo) {
        this.disabilityDateTo = disabilityDateTo;
        return this;
    }

    public Claim admissionDateAndHour(LocalDateTime admissionDateAndHour) {
        this.admissionDateAndHour = admissionDateAndHour;
        return this;
    }

    public Claim admissionDate(LocalDate admissionDate) {
        this.admissionDate = admissionDate;
        return this;
    }

    public Claim dischargeDate(LocalDate dischargeDate) {
        this.dischargeDate = dischargeDate;
        return this;
    }

    public Claim dischargeTime(LocalTime dischargeTime) {
        this.dischargeTime = dischargeTime;
        return this;
    }

    public Claim clearinghouseTraceNumber(String clearinghouseTraceNumber) {
        this.clearinghouseTraceNumber = clearinghouseTraceNumber;
        return this;
    }

    public Claim admissionTypeCode(String admissionTypeCode) {
        this.admissionTypeCode = admissionTypeCode;
        return this;
    }

    public Claim admissionSourceCode(String admissionSourceCode) {
        this.admissionSourceCode = admissionSourceCode;
        return this;
    }

    public Claim patientStatusCode(String patientStatusCode) {
        this.patientStatusCode = patientStatusCode;
        return this;
    }

    public Claim originalReferenceNumber(String originalReferenceNumber) {
        this.originalReferenceNumber = originalReferenceNumber;
        return this;
    }

    public Claim claimFillingIndicatorCode(String claimFillingIndicatorCode) {
        this.claimFillingIndicatorCode = claimFillingIndicatorCode;
        return this;
    }

    public Claim nonInstitutionalClaimTypeCode(String nonInstitutionalClaimTypeCode) {
        this.nonInstitutionalClaimTypeCode = nonInstitutionalClaimTypeCode;
        return this;
    }

    public Claim drg(CodeEntity drg) {
        this.drg = drg;
        return this;
    }

    public Claim claimNote(String claimNote) {
        this.claimNote = claimNote;
        return this;
    }

    public Claim billingNote(String billingNote) {
        this.billingNote = billingNote;
        return this;
    }

    public Claim billingProvider(OrgOrPerson billingProvider) {
        this.billingProvider = billingProvider;
        return this;
    }

    public Claim providers(Set<OrgOrPerson> providers) {
        this.providers = providers;
        return this;
    }

    public Claim diags(List<CodeEntity> diags) {
        this.diags = diags;
        return this;
    }

    public Claim procs(List<CodeEntity> procs) {
        this.procs = procs;
        return this;
    }

    public Claim occurrences(List<CodeEntity> occurrences) {
        this.occurrences = occurrences;
        return this;
    }

    public Claim occurrenceSpans(List<CodeEntity> occurrenceSpans) {
        this.occurrenceSpans = occurrenceSpans;
        return this;
    }

    public Claim conditions(List<CodeEntity> conditions) {
        this.conditions = conditions;
        return this;
    }

    public Claim valueInfos(List<CodeEntity> valueInfos) {
        this.valueInfos = valueInfos;
        return this;
    }

    @JsonIgnore
    public Claim lineCount(int lineCount) {
        this.lineCount = lineCount;
        return this;
    }

    @JsonIgnore
    public Claim checkTimestamp(LocalDateTime checkTimestamp) {
        this.checkTimestamp = checkTimestamp;
        return this;
    }

    /**
     * id(), prepForPersistence, prepSearchWords and prepForApi all read this transaction.
     */
    @JsonIgnore
    public Claim claimTransaction(ClaimTransaction claimTransaction) {
        this.claimTransaction = claimTransaction;
        return this;
    }

    @JsonIgnore
    public Claim tags(Set<String> tags) {
        this.tags = tags;
        return this;
    }

    @JsonIgnore
    public Claim searchWords(Set<String> searchWords) {
        this.searchWords = searchWords;
        return this;
    }

    /**
     * Reads through the accessors, so sourceClaimId shows the patient control number fallback and
     * diags and procs print as empty lists when unset.
     */
    @Override
    public String toString() {
        return "Claim(super=" + super.toString() + ", transactionType=" + transactionType() + ", referralNumber="
                + referralNumber() + ", priorAuthorizationNumber=" + priorAuthorizationNumber()
                + ", repricedReferenceNumber=" + repricedReferenceNumber() + ", adjustedRepricedReferenceNumber="
                + adjustedRepricedReferenceNumber() + ", sourceClaimId=" + sourceClaimId() + ", sourceClaimVersionId="
                + sourceClaimVersionId() + ", paidDate=" + paidDate() + ", accidentState=" + accidentState()
                + ", medicalRecordNumber=" + medicalRecordNumber() + ", peerReviewAuthorizationNumber="
                + peerReviewAuthorizationNumber() + ", demonstrationProjectIdentifier="
                + demonstrationProjectIdentifier() + ", onsetOfCurrentIllnessOrInjuryDate="
                + onsetOfCurrentIllnessOrInjuryDate() + ", initialTreatmentDate=" + initialTreatmentDate()
                + ", lastSeenDate=" + lastSeenDate() + ", acuteManifestationDate=" + acuteManifestationDate()
                + ", accidentDate=" + accidentDate() + ", lastMenstrualPeriodDate=" + lastMenstrualPeriodDate()
                + ", lastXRayDate=" + lastXRayDate() + ", prescriptionDate=" + prescriptionDate() + ", assumedCareDate="
                + assumedCareDate() + ", relinquishedCareDate=" + relinquishedCareDate() + ", disabilityDateFrom="
                + disabilityDateFrom() + ", disabilityDateTo=" + disabilityDateTo() + ", admissionDateAndHour="
                + admissionDateAndHour() + ", admissionDate=" + admissionDate() + ", dischargeDate=" + dischargeDate()
                + ", dischargeTime=" + dischargeTime() + ", clearinghouseTraceNumber=" + clearinghouseTraceNumber()
                + ", admissionTypeCode=" + admissionTypeCode() + ", admissionSourceCode=" + admissionSourceCode()
                + ", patientStatusCode=" + patientStatusCode() + ", originalReferenceNumber="
                + originalReferenceNumber() + ", claimFillingIndicatorCode=" + claimFillingIndicatorCode()
                + ", nonInstitutionalClaimTypeCode=" + nonInstitutionalClaimTypeCode() + ", drg=" + drg()
                + ", claimNote=" + claimNote() + ", billingNote=" + billingNote() + ", billingProvider="
                + billingProvider() + ", providers=" + providers() + ", diags=" + diags() + ", procs=" + procs()
                + ", occurrences=" + occurrences() + ", occurrenceSpans=" + occurrenceSpans() + ", conditions="
                + conditions() + ", valueInfos=" + valueInfos() + ", lineCount=" + lineCount() + ", checkTimestamp="
                + checkTimestamp() + ", tags=" + tags() + ", searchWords=" + searchWords() + ")";
    }

    /**
     * Apart from the superclass comparison, only transactionType is compared. The canEqual call
     * keeps the result symmetric when a subclass overrides canEqual.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Claim other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        Object thisTransactionType = transactionType();
        Object otherTransactionType = other.transactionType();
        if (thisTransactionType == null ? otherTransactionType != null
                : !thisTransactionType.equals(otherTransactionType)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Claim;
    }

    /**
     * Combines the superclass hash with transactionType, the same fields equals uses; a null type
     * adds a fixed value.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        Object transactionTypeValue = transactionType();
        result = result * 59 + (transactionTypeValue == null ? 43 : transactionTypeValue.hashCode());
        return result;
    }

    @JsonIgnore
    public EdiSeg seg() {
        return seg;
    }

    @JsonIgnore
    public TransactionType transactionType() {
        return transactionType;
    }

    @JsonIgnore
    public String referralNumber() {
        return referralNumber;
    }

    @JsonIgnore
    public String priorAuthorizationNumber() {
        return priorAuthorizationNumber;
    }

    @JsonIgnore
    public String repricedReferenceNumber() {
        return repricedReferenceNumber;
    }

    @JsonIgnore
    public String adjustedRepricedReferenceNumber() {
        return adjustedRepricedReferenceNumber;
    }

    @JsonIgnore
    public String sourceClaimVersionId() {
        return sourceClaimVersionId;
    }

    @JsonIgnore
    public LocalDate paidDate() {
        return paidDate;
    }

    @JsonIgnore
    public String accidentState() {
        return accidentState;
    }

    @JsonIgnore
    public String medicalRecordNumber() {
        return medicalRecordNumber;
    }

    @JsonIgnore
    public String peerReviewAuthorizationNumber() {
        return peerReviewAuthorizationNumber;
    }

    @JsonIgnore
    public String demonstrationProjectIdentifier() {
        return demonstrationProjectIdentifier;
    }

    @JsonIgnore
    public LocalDate onsetOfCurrentIllnessOrInjuryDate() {
        return onsetOfCurrentIllnessOrInjuryDate;
    }

    @JsonIgnore
    public LocalDate initialTreatmentDate() {
        return initialTreatmentDate;
    }

    @JsonIgnore
    public LocalDate lastSeenDate() {
        return lastSeenDate;
    }

    @JsonIgnore
    public LocalDate acuteManifestationDate() {
        return acuteManifestationDate;
    }

    @JsonIgnore
    public LocalDate accidentDate() {
        return accidentDate;
    }

    @JsonIgnore
    public LocalDate lastMenstrualPeriodDate() {
        return lastMenstrualPeriodDate;
    }

    @JsonIgnore
    public LocalDate lastXRayDate() {
        return lastXRayDate;
    }

    @JsonIgnore
    public LocalDate prescriptionDate() {
        return prescriptionDate;
    }

    @JsonIgnore
    public LocalDate assumedCareDate() {
        return assumedCareDate;
    }

    @JsonIgnore
    public LocalDate relinquishedCareDate() {
        return relinquishedCareDate;
    }

    @JsonIgnore
    public LocalDate disabilityDateFrom() {
        return disabilityDateFrom;
    }

    @JsonIgnore
    public LocalDate disabilityDateTo() {
        return disabilityDateTo;
    }

    @JsonIgnore
    public LocalDateTime admissionDateAndHour() {
        return admissionDateAndHour;
    }

    @JsonIgnore
    public LocalDate admissionDate() {
        return admissionDate;
    }

    @JsonIgnore
    public LocalDate dischargeDate() {
        return dischargeDate;
    }

    @JsonIgnore
    public LocalTime dischargeTime() {
        return dischargeTime;
    }

    @JsonIgnore
    public String clearinghouseTraceNumber() {
        return clearinghouseTraceNumber;
    }

    @JsonIgnore
    public String admissionTypeCode() {
        return admissionTypeCode;
    }

    @JsonIgnore
    public String admissionSourceCode() {
        return admissionSourceCode;
    }

    @JsonIgnore
    public String patientStatusCode() {
        return patientStatusCode;
    }

    @JsonIgnore
    public String originalReferenceNumber() {
        return originalReferenceNumber;
    }

    @JsonIgnore
    public String claimFillingIndicatorCode() {
        return claimFillingIndicatorCode;
    }

    @JsonIgnore
    public String nonInstitutionalClaimTypeCode() {
        return nonInstitutionalClaimTypeCode;
    }

    @JsonIgnore
    public CodeEntity drg() {
        return drg;
    }

    @JsonIgnore
    public String claimNote() {
        return claimNote;
    }

    @JsonIgnore
    public String billingNote() {
        return billingNote;
    }

    @JsonIgnore
    public OrgOrPerson billingProvider() {
        return billingProvider;
    }

    /**
     * Null until the first provider is added or providers are copied from the transaction.
     */
    @JsonIgnore
    public Set<OrgOrPerson> providers() {
        return providers;
    }

    /**
     * Unlike diags() and procs(), this and the next three accessors return null when no entry was
     * added.
     */
    @JsonIgnore
    public List<CodeEntity> occurrences() {
        return occurrences;
    }

    @JsonIgnore
    public List<CodeEntity> occurrenceSpans() {
        return occurrenceSpans;
    }

    @JsonIgnore
    public List<CodeEntity> conditions() {
        return conditions;
    }

    @JsonIgnore
    public List<CodeEntity> valueInfos() {
        return valueInfos;
    }

    /**
     * Zero until prepForPersistence counts the lines.
     */
    @JsonIgnore
    public int lineCount() {
        return lineCount;
    }

    @JsonIgnore
    public LocalDateTime checkTimestamp() {
        return checkTimestamp;
    }

    @JsonIgnore
    public ClaimTransaction claimTransaction() {
        return claimTransaction;
    }

    @JsonIgnore
    public Set<String> tags() {
        return tags;
    }

    @JsonIgnore
    public Set<String> searchWords() {
        return searchWords;
    }

}
