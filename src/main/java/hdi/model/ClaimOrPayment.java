package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.model.enumtype.UbCodeType;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * What a claim (CLM) and a payment (CLP) share: the patient control number, the charge and paid
 * amounts, patient and subscribers, the service lines, the facility and frequency codes and the
 * dates. Fields not marked EdiElt.Exclude are filled by the subclass's mapper from element names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public abstract class ClaimOrPayment implements EdiEntity {

    @EdiElt.Exclude
    @EqualsAndHashCode.Include
    protected String id;

    @EdiElt.Exclude
    @EqualsAndHashCode.Include
    protected ObjectType objectType;

    /** id of the transaction the claim or payment came from */
    @EdiElt.Exclude
    @EqualsAndHashCode.Include
    protected String transactionId;

    @EdiElt.Exclude
    @ToString.Exclude
    protected EdiTransaction transaction;

    // CLM01, CLP01
    @EqualsAndHashCode.Include
    protected String patientControlNumber;

    // CLM02, CLP03
    protected BigDecimal chargeAmount;

    // CLP04
    protected BigDecimal paymentAmount;

    // AMT*F5 of the 837, renamed by NameUtils
    @EdiElt("patient_amount_paid")
    protected BigDecimal patientPaidAmount;

    /** facility type code (CLM05-1, CLP08), from CodeEntityCollector */
    @EdiElt.Exclude
    protected CodeEntity facilityCode;

    /** claim frequency type code (CLM05-3, CLP09), from CodeEntityCollector */
    @EdiElt.Exclude
    protected CodeEntity frequencyCode;

    @EdiElt.Exclude
    protected PatientSubscriber patient;

    @EdiElt.Exclude
    protected PatientSubscriber subscriber;

    @EdiElt.Exclude
    protected List<PatientSubscriber> otherSubscribers;

    @EdiElt.Exclude
    protected List<ServiceLine> lines;

    /** range of the lines' service dates */
    @EdiElt.Exclude
    protected LocalDate serviceDateFrom;
    @EdiElt.Exclude
    protected LocalDate serviceDateTo;

    // DTP*434 of the 837I (an RD8 period gives "statement_date" and "statement_date_to"), DTM*232/233 of the 835
    @EdiElt({"statement_date", "statement_from_date", "claim_statement_period_start"})
    protected LocalDate statementDateFrom;
    @EdiElt({"statement_to_date", "claim_statement_period_end"})
    protected LocalDate statementDateTo;

    /** earliest and latest date of the claim or payment, see populateEarliestAndLatestDates */
    @EdiElt.Exclude
    protected LocalDate dateFrom;
    @EdiElt.Exclude
    protected LocalDate dateTo;

    /** normalized codes for persistence, see prepNormalizedCodeEnts */
    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    protected List<NormalizedCodeEntity> codeEnts;

    public abstract void prepForApi();

    public void generateId() {
        id = ObjectId.get().toHexString();
    }

    public void addLine(ServiceLine line) {
        if (lines == null) {
            lines = new ArrayList<>();
        }
        lines.add(line);
    }

    /**
     * Facility type and frequency codes of the claim or payment segment itself.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        if (codeEntity.subType() == UbCodeType.FACILITY_TYPE) {
            facilityCode = codeEntity;
        } else if (codeEntity.subType() == UbCodeType.FREQUENCY_CODE) {
            frequencyCode = codeEntity;
        }
    }

    /**
     * For professional and dental claims the facility code is the place of service; institutional
     * claims carry a type-of-bill facility code instead, which gives null.
     */
    public PlaceOfServiceType placeOfServiceType() {
        if (facilityCode == null || (transaction != null && transaction.transactionType() == TransactionType.INST)) {
            return null;
        }
        return PlaceOfServiceType.fromEdi(facilityCode.code());
    }

    /**
     * Dates that depend on parsed values; called by EdiParser after each parse, so repeated calls
     * give the same result.
     */
    public void prepDerived() {
        preparePeriods();
        populateEarliestAndLatestDates();
    }

    /**
     * A period given by its start only ends on the same day.
     */
    public void preparePeriods() {
        if (statementDateTo == null) {
            statementDateTo = statementDateFrom;
        }
    }

    /**
     * The service date range of the lines: the earliest start and the latest end, a line without
     * an end counting with its start. Without line dates the range is left as it is.
     */
    public void populateServiceDatesRange() {
        if (lines == null) {
            return;
        }
        for (ServiceLine line : lines) {
            LocalDate from = line.serviceDateFrom();
            LocalDate to = line.serviceDateTo() != null ? line.serviceDateTo() : from;
            if (from != null && (serviceDateFrom == null || from.isBefore(serviceDateFrom))) {
                serviceDateFrom = from;
            }
            if (to != null && (serviceDateTo == null || to.isAfter(serviceDateTo))) {
                serviceDateTo = to;
            }
        }
    }

    /**
     * The service date range, or the statement period when the lines have no dates.
     */
    public void populateEarliestAndLatestDates() {
        populateServiceDatesRange();
        dateFrom = serviceDateFrom != null ? serviceDateFrom : statementDateFrom;
        dateTo = serviceDateTo != null ? serviceDateTo : statementDateTo;
    }

    /**
     * One normalized entry per distinct type and code, in the order first found.
     */
    protected void prepNormalizedCodeEnts(List<CodeEntity> codeEntities) {
        Map<NormalizedCodeEntity, NormalizedCodeEntity> normalized = new LinkedHashMap<>();
        for (CodeEntity codeEntity : codeEntities) {
            NormalizedCodeEntity normalizedCodeEntity = new NormalizedCodeEntity(codeEntity);
            normalized.putIfAbsent(normalizedCodeEntity, normalizedCodeEntity);
        }
        codeEnts = new ArrayList<>(normalized.values());
    }

    /**
     * The lines share the claim's diagnosis entities; they are trimmed like the other codes.
     */
    protected void prepLineDiagsForApi() {
        if (lines != null) {
            for (ServiceLine line : lines) {
                if (line.diags() != null) {
                    line.diags().forEach(CodeEntity::trimNiceToHave);
                }
            }
        }
    }

    public void prepForPersistence() {
        populateEarliestAndLatestDates();
        if (patient != null) {
            patient.prepForPersistence();
        }
        if (subscriber != null) {
            subscriber.prepForPersistence();
        }
    }

    /**
     * The raw words; the set may hold nulls, which the tokenizing callers drop.
     */
    protected Set<String> prepSearchWords() {
        Set<String> tokens = new HashSet<>();
        tokens.add(patientControlNumber);
        if (patient != null) {
            SearchWordsUtils.prepPersonSearchWords(tokens, patient.person());
        }
        if (subscriber != null) {
            SearchWordsUtils.prepPersonSearchWords(tokens, subscriber.person());
        }
        return tokens;
    }

    @Override
    public String summaryString() {
        String s = FormattingUtils.concat("", patientControlNumber, "");
        if (chargeAmount != null) {
            s = FormattingUtils.concat(s, "Charge: " + FormattingUtils.formatAmountAsCurrency(chargeAmount), " ");
        }
        if (paymentAmount != null) {
            s = FormattingUtils.concat(s, "Paid: " + FormattingUtils.formatAmountAsCurrency(paymentAmount), " ");
        }
        return s;
    }
}
