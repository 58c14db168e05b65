/*
 * Flattens one Payment, together with its transaction header, its parties and its service lines,
 * into a single object that Jackson serializes field by field, because field visibility is set to
 * ANY. The Payment constructor copies scalar values and reduces code entities to plain codes. It
 * passes parties, reference lists and supplemental lists through CsvUtils helpers and turns each
 * ServiceLine into a PaymentLineCsv. The no-argument constructor runs the same path on an empty
 * Payment, which is how SchemaHolder builds the PaymentCsv it stores as a schema's header object.
 * The id does not come from the Payment; it is set afterwards through the fluent id method.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.ServiceLine;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.ClaimStatus;
import hdi.model.payment.Payment;
import hdi.model.payment.PaymentMethodType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PaymentCsv {
    
    private String id;
    /**
     * The value is the same for every instance and is not read from the Payment, yet it is still
     * serialized because Jackson picks up private fields here.
     */
    private final String transactionType = TransactionType.PAYMENT.ediCode();
    private String fileName;
    private String transactionControlNumber;
    private String patientControlNumber;
    private ClaimStatus claimStatus;
    private BigDecimal chargeAmount;
    private BigDecimal paymentAmount;
    private BigDecimal patientResponsibilityAmount;
    private String claimFilingIndicatorCode;
    private String payerControlNumber;
    private String facilityTypeCode;
    private String frequencyTypeCode;
    private BigDecimal totalPaymentAmount;
    private String creditOrDebitFlagCode;
    private PaymentMethodType paymentMethodType;
    private String receiverAccountNumber;
    private LocalDate paymentDate;
    private String checkOrEftTraceNumber;
    private String payerEin;
    private LocalDate productionDate;
    private BigDecimal totalAdjAmount;

    private final List<Adjustment> adjs;
    private final OrgOrPerson payer;
    private final OrgOrPerson payee;
    private OrgOrPerson patient;
    private OrgOrPerson subscriber;
    private OrgOrPerson correctedPatient;
    private final OrgOrPerson serviceProvider;
    private final OrgOrPerson crossoverCarrier;
    private final OrgOrPerson correctedPayer;
    private final OrgOrPerson otherSubscriber;
    private List<Reference> otherClaimRelatedIds;
    private LocalDate serviceDateFrom;
    private LocalDate serviceDateTo;
    private LocalDate statementDateFrom;
    private LocalDate statementDateTo;
    private LocalDate coverageExpirationDate;
    private LocalDate claimReceivedDate;
    private BigDecimal coverageAmount;
    private final List<Amount> supplementalAmts;
    private final List<Quantity> supplementalQties;

    private List<PaymentLineCsv> lines;

    /**
     * Fluent setter that returns this, so the id can be chained onto construction, as in new
     * PaymentCsv(payment).id(value); neither constructor fills this field.
     */
    public PaymentCsv id(String id) {
        this.id = id;
        return this;
    }

    public PaymentCsv() {
        this(new Payment());
    }

    /**
     * Requires payment and payment.transaction() to be non-null, because transaction() is
     * dereferenced without a check. Only fileInfo is guarded, and fileName stays null when it is
     * absent.
     */
    public PaymentCsv(Payment payment) {
        if (payment.transaction().fileInfo() != null)
            this.fileName = payment.transaction().fileInfo().name();
        this.transactionControlNumber = payment.transaction().controlNumber();
        this.payerControlNumber = payment.payerControlNumber();
        this.claimStatus = payment.claimStatus();
        this.chargeAmount = payment.chargeAmount();
        this.paymentAmount = payment.paymentAmount();
        this.patientResponsibilityAmount = payment.patientResponsibilityAmount();
        this.claimFilingIndicatorCode = payment.claimFilingIndicatorCode();
        this.patientControlNumber = payment.patientControlNumber();
        this.frequencyTypeCode = CsvUtils.codeFromCodeEnt(payment.frequencyCode());
        this.facilityTypeCode = CsvUtils.codeFromCodeEnt(payment.facilityCode());
        this.totalPaymentAmount = payment.transaction().totalPaymentAmount();
        this.creditOrDebitFlagCode = payment.transaction().creditOrDebitFlagCode();
        this.paymentMethodType = payment.transaction().paymentMethodType();
        this.receiverAccountNumber = payment.transaction().receiverAccountNumber();
        this.paymentDate = payment.transaction().paymentDate();
        this.checkOrEftTraceNumber = payment.transaction().checkOrEftTraceNumber();
        this.payerEin = payment.transaction().payerIdentifier();
        this.productionDate = payment.transaction().productionDate();

        // Each party goes through CsvUtils.prepOrgOrPerson with the role it plays in this payment.
        // Patient and subscriber use prepOptionalPatSub instead, because they arrive wrapped in a
        // PatientSubscriber.
        this.payer = CsvUtils.prepOrgOrPerson(payment.payer(), EntityRole.PAYER);
        this.payee = CsvUtils.prepOrgOrPerson(payment.payee(), EntityRole.PAYEE);
        this.serviceProvider = CsvUtils.prepOrgOrPerson(payment.serviceProvider(), EntityRole.RENDERING);
        this.crossoverCarrier = CsvUtils.prepOrgOrPerson(payment.crossoverCarrier(), EntityRole.CROSSOVER_CARRIER);
        this.correctedPayer = CsvUtils.prepOrgOrPerson(payment.correctedPayer(), EntityRole.PAYER);
        this.otherSubscriber = CsvUtils.prepOrgOrPerson(payment.otherSubscriber(), EntityRole.OTHER_SUBSCRIBER);
        this.patient = prepOptionalPatSub(payment.patient(), EntityRole.PATIENT);
        this.subscriber = prepOptionalPatSub(payment.subscriber(), EntityRole.SUBSCRIBER);
        this.correctedPatient = CsvUtils.prepOrgOrPerson(payment.correctedInsured(), EntityRole.CORRECTED_INSURED);

        this.lines = prepLines(payment.lines());

        this.otherClaimRelatedIds = CsvUtils.prepReferenceList(payment.otherClaimRelatedIds());

        this.serviceDateFrom = payment.serviceDateFrom();
        this.serviceDateTo = payment.serviceDateTo();
        this.statementDateFrom = payment.statementDateFrom();
        this.statementDateTo = payment.statementDateTo();
        this.coverageExpirationDate = payment.coverageExpirationDate();
        this.claimReceivedDate = payment.claimReceivedDate();
        this.coverageAmount = payment.getCoverageAmount();
        // Each list is handed to CsvUtils.prepList together with a blank element of its type, the
        // same pattern used for adjustments below and throughout PaymentLineCsv.
        this.supplementalAmts = CsvUtils.prepList(payment.supplementalAmounts(), new Amount());
        this.supplementalQties = CsvUtils.prepList(payment.supplementalQuantities(), new Quantity());
        this.totalAdjAmount = payment.getTotalAdjustmentAmount();
        this.adjs = CsvUtils.prepList(payment.adjustments(), new Adjustment());
    }

    /**
     * Converts service lines in their given order. For a null or empty input it does not return an
     * empty list; it passes CsvUtils.prepList a null list and a blank PaymentLineCsv, which is
     * itself built from an empty ServiceLine.
     */
    private List<PaymentLineCsv> prepLines(List<ServiceLine> serviceLines) {
        List<PaymentLineCsv> lines;
        if (serviceLines != null && !serviceLines.isEmpty()) {
            lines = new ArrayList<>();
            for (var serviceLine : serviceLines) {
                var lineCsv = new PaymentLineCsv(serviceLine);
                lines.add(lineCsv);
            }
        } else {
            lines = CsvUtils.prepList(null, new PaymentLineCsv());
        }
        return lines;
    }

    /**
     * Unwraps the person from a PatientSubscriber. If either the wrapper or its person is null, a
     * new empty OrgOrPerson is returned, so patient and subscriber are never null. Otherwise the
     * result is the very object the PatientSubscriber holds, with no copy made here.
     */
    private OrgOrPerson prepOptionalPatSub(PatientSubscriber patientSubscriber, EntityRole entityRole) {
        OrgOrPerson person;
        if (patientSubscriber != null && patientSubscriber.person() != null) {
            person = patientSubscriber.person();
        }
        else {
            person = new OrgOrPerson();
        }
        return person;
    }

}
