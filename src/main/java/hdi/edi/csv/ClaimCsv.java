/*
 * Flattens a Claim into a record that Jackson serializes by reading its private fields directly,
 * for CSV output. The constructor copies transaction metadata, claim amounts, dates, reference
 * numbers and notes. CsvUtils prepares the code entities, the orgs/persons and the providers it
 * looks up by role. Missing subscribers, other subscribers and lines are replaced by empty objects
 * or CsvUtils.prepList results, and each service line becomes a ClaimLineCsv. The no-argument
 * constructor runs this same path on an empty Claim.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Any-visibility field detection lets Jackson read the private fields, as the class has no
 * getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClaimCsv {
    /**
     * Not taken from the claim; it is only set through the fluent id(String) method.
     */
    private String id;

    /**
     * The same for every instance: the professional transaction code, whatever type the claim's
     * own transaction has.
     */
    private final String transactionType = TransactionType.PROF.ediCode();
    private String fileName;
    private String transactionControlNumber;
    private String originatorApplicationTransactionId;
    private LocalDateTime transactionCreationDateTime;
    private ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType;
    private String patientControlNumber;
    private BigDecimal chargeAmount;
    private PlaceOfServiceType placeOfService;
    private String frequencyTypeCode;
    private OrgOrPerson billingProvider;
    private PatientSubscriber subscriber;
    private PatientSubscriber patient;
    private LocalDate serviceDateFrom;
    private LocalDate serviceDateTo;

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

    private LocalDate admissionDate;
    private LocalDate dischargeDate;

    private BigDecimal patientPaidAmount;
    private String referralNumber;
    private String priorAuthorizationNumber;
    private String payerClaimControlNum;
    private String clearinghouseTraceNumber;

    private String repricedReferenceNumber;
    private String adjustedRepricedReferenceNumber;

    private String medicalRecordNumber;
    private String note;

    private List<CodeEntity> diags;
    private List<CodeEntity> conditions;
    private OrgOrPerson referringProvider;
    private OrgOrPerson renderingProvider;
    private OrgOrPerson serviceFacility;
    private OrgOrPerson supervisingProvider;
    private OrgOrPerson ambulancePickUp;
    private OrgOrPerson ambulanceDropOff;

    private List<PatientSubscriber> otherSubscribers;

    private List<ClaimLineCsv> lines;

    /**
     * Runs the full mapping on a new, empty Claim, which receives a default professional
     * transaction just below.
     */
    public ClaimCsv() {
        this(new Claim());
    }
    public ClaimCsv(Claim claim) {
        // This changes the caller's claim by attaching a new professional transaction when none
        // exists; every later line reads claim.transaction() without a null check.
        if (claim.transaction() == null) {
            EdiTransaction transaction = new EdiTransaction();
            transaction.transactionType(TransactionType.PROF);
            claim.transaction(transaction);
        }

        // File info is optional; without it fileName stays null.
        if (claim.transaction().fileInfo() != null) {
            fileName = claim.transaction().fileInfo().name();
        }
        transactionControlNumber = claim.transaction().controlNumber();
        originatorApplicationTransactionId = claim.transaction().originatorApplicationTransactionId();
        transactionCreationDateTime = claim.transaction().getCreationDateTime();
        claimOrEncounterIdentifierType = claim.transaction().claimOrEncounterIdentifierType();

        patientControlNumber = claim.patientControlNumber();
        chargeAmount = claim.chargeAmount();
        placeOfService = claim.placeOfServiceType();
        // Only the code text of the frequency entity is kept, taken through CsvUtils.
        frequencyTypeCode = CsvUtils.codeFromCodeEnt(claim.frequencyCode());
        referralNumber = claim.referralNumber();
        billingProvider = CsvUtils.prepOrgOrPerson(claim.billingProvider(), EntityRole.BILLING_PROVIDER);

        // The subscriber and the patient each come back as a new PatientSubscriber with prepared
        // person and payer, even when the claim has none.
        subscriber = prepOptionalSub(claim.subscriber());
        patient = prepOptionalSub(claim.patient());
        otherSubscribers = new ArrayList<>();

        // With no other subscribers, one empty subscriber is added instead, so the list always has
        // at least one entry. Every entry's adjustments pass through prepList with a blank
        // Adjustment as the template.
        if (claim.otherSubscribers() == null || claim.otherSubscribers().isEmpty()) {
            PatientSubscriber otherSubscriber = prepOptionalSub(null);
            otherSubscriber.adjustments(CsvUtils.prepList(otherSubscriber.adjustments(), new Adjustment()));
            otherSubscribers.add(otherSubscriber);
        }
        else {
            for (PatientSubscriber otherSub : claim.otherSubscribers()) {
                PatientSubscriber otherSubscriber = prepOptionalSub(otherSub);
                otherSubscriber.adjustments(CsvUtils.prepList(otherSubscriber.adjustments(), new Adjustment()));
                otherSubscribers.add(otherSubscriber);
            }
        }
        serviceDateFrom = claim.serviceDateFrom();
        serviceDateTo = claim.serviceDateTo();
        // Diagnoses and condition codes are prepared with their expected primary code types.
        diags = CsvUtils.prepCodeEnts(claim.diags(), PrimaryCodeType.DIAGNOSIS);
        conditions = CsvUtils.prepCodeEnts(claim.conditions(), PrimaryCodeType.UB04_CONDITION_CODE);
        patientPaidAmount = claim.patientPaidAmount();

        lines = prepLines(claim.lines());

        // Providers are looked up on the claim by role, including the ambulance pick-up and
        // drop-off locations.
        referringProvider = CsvUtils.prepProvider(claim, EntityRole.REFERRING );
        renderingProvider = CsvUtils.prepProvider(claim, EntityRole.RENDERING);
        serviceFacility = CsvUtils.prepProvider(claim, EntityRole.SERVICE_FACILITY );
        supervisingProvider = CsvUtils.prepProvider(claim, EntityRole.SUPERVISING );

        ambulancePickUp = CsvUtils.prepProvider(claim, EntityRole.PICKUP_ADDRESS);
        ambulanceDropOff = CsvUtils.prepProvider(claim, EntityRole.DROP_OFF_LOCATION);

        onsetOfCurrentIllnessOrInjuryDate = claim.onsetOfCurrentIllnessOrInjuryDate();
        initialTreatmentDate = claim.initialTreatmentDate();
        lastSeenDate = claim.lastSeenDate();
        acuteManifestationDate = claim.acuteManifestationDate();
        accidentDate = claim.accidentDate();
        lastMenstrualPeriodDate = claim.lastMenstrualPeriodDate();
        lastXRayDate = claim.lastXRayDate();
        prescriptionDate = claim.prescriptionDate();
        assumedCareDate = claim.assumedCareDate();
        relinquishedCareDate = claim.relinquishedCareDate();
        admissionDate = claim.admissionDate();
        dischargeDate = claim.dischargeDate();

        priorAuthorizationNumber = claim.priorAuthorizationNumber();

        // The payer claim control number column is filled from the claim's original reference
        // number.
        payerClaimControlNum = claim.originalReferenceNumber();
        clearinghouseTraceNumber = claim.clearinghouseTraceNumber();
        medicalRecordNumber = claim.medicalRecordNumber();
        note = claim.claimNote();
    }

    /**
     * A null or empty list goes to CsvUtils.prepList with a blank ClaimLineCsv as the template.
     * Otherwise each service line becomes one ClaimLineCsv, in order.
     */
    private List<ClaimLineCsv> prepLines(List<ServiceLine> serviceLines) {
        List<ClaimLineCsv> lines;
        if (serviceLines == null || serviceLines.isEmpty()) {
            lines = CsvUtils.prepList(null, new ClaimLineCsv());
        }
        else {
            lines = new ArrayList<>();
            for (ServiceLine serviceLine : serviceLines) {
                ClaimLineCsv lineCsv = new ClaimLineCsv(serviceLine);
                lines.add(lineCsv);
            }
        }
        return lines;
    }

    /**
     * Null gives a new empty subscriber, and anything else gives a new PatientSubscriber built
     * from it. The new object's person is then prepared with the SUBSCRIBER role and its payer
     * with the PAYER role, and this also holds for the patient field.
     */
    private PatientSubscriber prepOptionalSub(PatientSubscriber patientSubscriber) {
        if (patientSubscriber == null) {
            patientSubscriber = new PatientSubscriber();
        }
        else {
            patientSubscriber = new PatientSubscriber(patientSubscriber);
        }
        patientSubscriber.person(CsvUtils.prepOrgOrPerson(patientSubscriber.person(), EntityRole.SUBSCRIBER));
        patientSubscriber.payer(CsvUtils.prepOrgOrPerson(patientSubscriber.payer(), EntityRole.PAYER));

        return patientSubscriber;
    }

    /**
     * Fluent setter that returns this so calls can be chained after construction.
     */
    public ClaimCsv id(String id) {
        this.id = id;
        return this;
    }
}
