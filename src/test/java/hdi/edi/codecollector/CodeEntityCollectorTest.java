/*
 * Checks that CodeEntityCollector gathers the codes of parsed 837I and 835 files, grouped by
 * qualifier type. It also checks that EdiParser, given a CodeEntityResolver, attaches the resolved
 * code entities to claims, payments and service lines. The resolver used here writes "desc of "
 * plus the code into each entity, so a description shows that the entity passed through it.
 */
package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.edi.parser.EdiParser;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ModifierType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.payment.Payment;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CodeEntityCollectorTest {

    /**
     * These fixtures come from the model resource folder, not from the edi samples.
     */
    private static EdiParser parser(String fileName) {
        return new EdiParser(new File("src/test/resources/model/" + fileName));
    }

    private static List<String> codes(CodeEntityHolder holder, Class<? extends EdiQualifier> type) {
        return holder.getByType(type).stream().map(CodeEntity::code).toList();
    }

    private static List<String> codes(List<CodeEntity> codeEntities) {
        return codeEntities.stream().map(CodeEntity::code).toList();
    }

    @Test
    void processEdiCollectsEveryKindOfCode() {
        CodeEntityCollector collector = new CodeEntityCollector();

        CodeEntityHolder claimCodes = collector.processEdi(parser("837I_codes.edi").parseAllSegs());
        assertEquals(List.of("I214"), codes(claimCodes, DiagType.class));
        assertEquals(List.of("02703ZZ", "J1100"), codes(claimCodes, ProcType.class));
        assertEquals(List.of("JA"), codes(claimCodes, ModifierType.class));
        // facility and frequency (CLM05), occurrence, value, condition, DRG, then the revenue codes
        assertEquals(List.of("11", "1", "11", "80", "17", "280", "0250", "0120"), codes(claimCodes, UbCodeType.class));
        assertEquals(List.of("00409487103"), codes(claimCodes, DrugIdentificationType.class));
        assertEquals(List.of("282N00000X"), codes(claimCodes, ReferenceType.class));
        // findBy takes the sub type as well as the code, which tells DRG "280" apart from other
        // UbCodeType codes.
        CodeEntity drg = claimCodes.findBy(UbCodeType.DRG, "280");
        assertEquals(UbCodeType.DRG, drg.subType());

        CodeEntityHolder paymentCodes = collector.processEdi(parser("835_line_details.edi").parseAllSegs());
        // Copying into a list allows reading by index; "N130", at index 2, is the one typed RARC.
        List<CodeEntity> carcRarc = new ArrayList<>(paymentCodes.getByType(CarcRarcType.class));
        assertEquals(List.of("45", "253", "N130", "29"), codes(carcRarc));
        assertEquals(CarcRarcType.RARC, carcRarc.get(2).subType());
    }

    @Test
    void parserHandsTheResolvedCodesToClaimsAndLines() {
        // The resolver changes entities in place and returns nothing, so the claim must hold the
        // same entities the resolver saw.
        CodeEntityResolver resolver = holder -> holder.codes().forEach(code -> code.desc("desc of " + code.code()));

        Claim claim = parser("837I_codes.edi").codeResolver(resolver).parse837(-1).get(0);
        // Only "02703ZZ" is a claim procedure; "J1100" appears below as the drug line's procedure.
        assertEquals(List.of("02703ZZ"), codes(claim.procs()));
        assertEquals(LocalDate.of(2024, 1, 2), claim.procs().get(0).startDate());
        assertEquals(List.of("11"), codes(claim.occurrences()));
        assertEquals(LocalDate.of(2023, 12, 30), claim.occurrences().get(0).startDate());
        assertEquals(List.of("80"), codes(claim.valueInfos()));
        // compareTo ignores BigDecimal scale, so the check passes whatever scale the amount was
        // parsed with.
        assertEquals(0, new BigDecimal("3").compareTo(claim.valueInfos().get(0).amount()));
        assertEquals(List.of("17"), codes(claim.conditions()));
        // the resolver sees the codes before the claim gets them
        assertEquals("desc of 280", claim.drg().desc());
        assertEquals("282N00000X", claim.billingProvider().providerTaxonomy().code());

        ServiceLine drugLine = claim.lines().get(0);
        assertEquals("J1100", drugLine.procedure().code());
        assertEquals(List.of("JA"), codes(drugLine.procedure().modifiers()));
        assertEquals("0250", drugLine.revenueCode().code());
        assertEquals("00409487103", drugLine.drug().code());
        ServiceLine roomLine = claim.lines().get(1);
        assertEquals("0120", roomLine.revenueCode().code());
        // The room line has only a revenue code, so its procedure is null.
        assertNull(roomLine.procedure());

        Payment payment = parser("835_line_details.edi").codeResolver(resolver).parse835(-1).get(0);
        ServiceLine paidLine = payment.lines().get(0);
        // Adjustment reasons also pass through the resolver, so they carry its description.
        assertEquals("desc of 45", paidLine.adjustments().get(0).reason().desc());
        assertEquals("253", paidLine.adjustments().get(1).reason().code());
        assertEquals(List.of("N130"), paidLine.remarkCodes());
        assertEquals("0510", paidLine.revenueCode().code());
        // Only the first two code entities of the line are checked.
        assertEquals(List.of("99214", "99215"), codes(paidLine.allCodeEntities()).subList(0, 2));
    }
}
