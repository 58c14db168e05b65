/*
 * Flattens one ServiceLine into a record that Jackson serializes by reading its private fields
 * directly, for CSV output. The constructor copies amounts, units, place of service, dates, notes
 * and reference numbers. It prepares the procedure code through CsvUtils and looks up eight
 * providers on the line by role. Diagnosis pointers pass through CsvUtils.prepList, and toString
 * prints every field.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Any-visibility field detection lets Jackson read these private fields, as there are no getters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClaimLineCsv {

    /**
     * Filled from the line's source line id.
     */
    private String controlNumber;
    private CodeEntity procedure;
    private BigDecimal chargeAmount;
    private UnitType unitType;
    private BigDecimal unitCount;
    private PlaceOfServiceType placeOfService;
    private List<Integer> diagPointers;
    private LocalDate serviceDateFrom;
    private LocalDate serviceDateTo;

    private LocalDate prescriptionDate;
    private LocalDate beginTherapyDate;
    private LocalDate lastSeenDate;
    private LocalDate testPerformedDate;
    private LocalDate lastXRayDate;
    private LocalDate initialTreatmentDate;

    private String priorAuthorization;
    private String referralNumber;
    private String repricedReferenceNumber;
    private String adjustedRepricedReferenceNumber;
    private String note;
    private String thirdPartyNote;

    private OrgOrPerson renderingProvider;
    private OrgOrPerson purchasedServiceProvider;
    private OrgOrPerson serviceFacility;
    private OrgOrPerson supervisingProvider;
    private OrgOrPerson referringProvider;
    private OrgOrPerson orderingProvider;
    private OrgOrPerson ambulancePickUp;
    private OrgOrPerson ambulanceDropOff;

    /**
     * Runs the mapping on an empty ServiceLine; ClaimCsv passes such a blank line to prepList when
     * a claim has no lines.
     */
    public ClaimLineCsv() {
        this(new ServiceLine());
    }
    /**
     * The line must not be null, because its accessors are called with no check.
     */
    public ClaimLineCsv(ServiceLine line) {
        chargeAmount = line.chargeAmount();
        unitCount = line.unitCount();
        unitType = line.unitType();
        placeOfService = line.placeOfServiceType();
        serviceDateFrom = line.serviceDateFrom();
        serviceDateTo = line.serviceDateTo();
        prescriptionDate = line.prescriptionDate();
        beginTherapyDate = line.beginTherapyDate();
        lastSeenDate = line.lastSeenDate();
        lastXRayDate = line.lastXRayDate();
        testPerformedDate = line.testPerformedDate();
        initialTreatmentDate = line.initialTreatmentDate();
        // The procedure is prepared with the PROCEDURE primary code type.
        procedure = CsvUtils.prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);

        controlNumber = line.sourceLineId();

        // Unlike the claim-level record, the line also carries purchased-service and ordering
        // providers.
        renderingProvider = CsvUtils.prepProvider(line, EntityRole.RENDERING);
        purchasedServiceProvider = CsvUtils.prepProvider(line, EntityRole.PURCHASE_SERVICE);
        serviceFacility = CsvUtils.prepProvider(line, EntityRole.SERVICE_FACILITY);
        supervisingProvider = CsvUtils.prepProvider(line, EntityRole.SUPERVISING);
        referringProvider = CsvUtils.prepProvider(line, EntityRole.REFERRING);
        orderingProvider = CsvUtils.prepProvider(line, EntityRole.ORDERING);

        ambulancePickUp = CsvUtils.prepProvider(line, EntityRole.PICKUP_ADDRESS);
        ambulanceDropOff = CsvUtils.prepProvider(line, EntityRole.DROP_OFF_LOCATION);

        // Passed through prepList with a null template, unlike the object templates used for
        // adjustments and lines.
        diagPointers = CsvUtils.prepList(line.diagPointers(), null);

        priorAuthorization = line.priorAuthorization();
        referralNumber = line.referralNumber();
        repricedReferenceNumber = line.repricedReferenceNumber();
        adjustedRepricedReferenceNumber = line.adjustedRepricedReferenceNumber();
        note = line.lineNote();
        thirdPartyNote = line.thirdPartyNote();
    }

    /**
     * Prints all 29 fields in declaration order; a new field has to be added here by hand to
     * appear.
     */
    @Override
    public String toString() {
        return "ClaimLineCsv(controlNumber=" + controlNumber + ", procedure=" + procedure + ", chargeAmount=" + chargeAmount + ", unitType=" + unitType + ", unitCount=" + unitCount + ", placeOfService=" + placeOfService + ", diagPointers=" + diagPointers + ", serviceDateFrom=" + serviceDateFrom + ", serviceDateTo=" + serviceDateTo + ", prescriptionDate=" + prescriptionDate + ", beginTherapyDate=" + beginTherapyDate + ", lastSeenDate=" + lastSeenDate + ", testPerformedDate=" + testPerformedDate + ", lastXRayDate=" + lastXRayDate + ", initialTreatmentDate=" + initialTreatmentDate + ", priorAuthorization=" + priorAuthorization + ", referralNumber=" + referralNumber + ", repricedReferenceNumber=" + repricedReferenceNumber + ", adjustedRepricedReferenceNumber=" + adjustedRepricedReferenceNumber + ", note=" + note + ", thirdPartyNote=" + thirdPartyNote + ", renderingProvider=" + renderingProvider + ", purchasedServiceProvider=" + purchasedServiceProvider + ", serviceFacility=" + serviceFacility + ", supervisingProvider=" + supervisingProvider + ", referringProvider=" + referringProvider + ", orderingProvider=" + orderingProvider + ", ambulancePickUp=" + ambulancePickUp + ", ambulanceDropOff=" + ambulanceDropOff + ")";
    }
}
