/*
 * Flattens one service line of a payment into a row object that Jackson serializes by field. It
 * holds amounts, dates, the chosen procedure code and the line's lists of adjustments, identifiers
 * and supplemental values. The one-argument constructor does all the work. The no-argument form
 * applies it to an empty ServiceLine, and PaymentCsv uses that form when a payment has no lines.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Amount;
import hdi.edi.edient.Quantity;
import hdi.edi.edient.Reference;
import hdi.model.ServiceLine;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.ToString;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@ToString
public class PaymentLineCsv {
    
    // line items
    private String controlNumber;
    private CodeEntity procedure; // use revenue code if present
    private BigDecimal chargeAmount;
    private BigDecimal paidAmount;
    private String revenueCode;
    private BigDecimal unitCount;
    private CodeEntity originalProcedure;
    private BigDecimal originalUnitCount;
    private LocalDate serviceDateFrom;
    private LocalDate serviceDateTo;
    private BigDecimal totalAdjAmount;
    private List<Adjustment> adjs;
    private List<Reference> serviceIds;
    private String healthcarePolicyId;
    private List<Reference> renderingProviderIds;
    private BigDecimal allowedAmount;
    private List<Amount> supplementalAmts;
    private List<Quantity> supplementalQties;
    private List<String> remarkCodes;

    public PaymentLineCsv() {
        this(new ServiceLine());
    }

    /**
     * Dereferences line without a null check, so callers must pass a ServiceLine; both callers
     * shown here do.
     */
    public PaymentLineCsv(ServiceLine line) {
        this.chargeAmount = line.chargeAmount();
        this.paidAmount = line.paidAmount();
        this.unitCount = line.unitCount();
        this.originalUnitCount = line.originalUnitCount();
        this.serviceDateFrom = line.serviceDateFrom();
        this.serviceDateTo = line.serviceDateTo();
        this.healthcarePolicyId = line.healthcarePolicyId();
        // Procedure falls back in this order: the line's procedure, then its revenue code, then
        // its drug. The drug check runs last, so when procedure is null and both revenue code and
        // drug are present, the drug wins. Every fallback keeps its own type and gets the
        // procedure's modifier columns.
        this.procedure = CsvUtils.prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);
        // The revenue code is also kept as its own plain code column, whether or not it ends up as
        // the procedure below.
        this.revenueCode = CsvUtils.codeFromCodeEnt(line.revenueCode());
        if (line.revenueCode() != null && line.procedure() == null) {
            this.procedure = CsvUtils.prepCodeEnt(line.revenueCode(), PrimaryCodeType.PROCEDURE);
        }
        if (line.procedure() == null && line.drug() != null) {
            this.procedure = CsvUtils.prepCodeEnt(line.drug(), PrimaryCodeType.PROCEDURE);
        }
        // The original procedure has no fallback chain; only the line's originalProcedure value is
        // used.
        this.originalProcedure = CsvUtils.prepCodeEnt(line.originalProcedure(), PrimaryCodeType.PROCEDURE);
        this.totalAdjAmount = line.getTotalAdjustmentAmount();
        this.allowedAmount = line.getAllowedAmount();
        this.adjs = CsvUtils.prepList(line.adjustments(), new Adjustment());
        // The line's source identifier is exported under the name controlNumber.
        this.controlNumber = line.sourceLineId();

        this.serviceIds = CsvUtils.prepList(line.serviceIds(), new Reference());
        this.renderingProviderIds = CsvUtils.prepList(line.renderingProviderIds(), new Reference());

        this.supplementalAmts = CsvUtils.prepList(line.supplementalAmounts(), new Amount());
        this.supplementalQties = CsvUtils.prepList(line.supplementalQuantities(), new Quantity());

        // Remark codes are plain strings, so null is passed where the other lists pass a blank
        // element.
        this.remarkCodes = CsvUtils.prepList(line.remarkCodes(), null);
    }
}
