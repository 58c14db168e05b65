/*
 * Tests EdiParser on the sample transactions. parse() builds a tree of named, typed segments per
 * transaction, and parse837 and parse835 map that tree to Claim and Payment models. The batch
 * calls read onward from where the last call stopped and return an empty list when the input is
 * exhausted, so the tests loop until empty. parse(n), parseAll, parseAllSegs, strict mode and
 * fragment mode are each checked on their own input.
 */
package hdi.edi.parser;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.Adjustment;
import hdi.model.payment.Payment;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EdiParserTest {
    private static final String EDI_DIR = "src/test/resources/edi/";

    /**
     * Each call returns a new parser, because a parser keeps its read position between calls.
     */
    private static EdiParser parser(String fileName) {
        return new EdiParser(new File(EDI_DIR + fileName));
    }

    /**
     * Depth-first walk: each segment is added, then its children, to the caller's list.
     */
    private static List<EdiSeg> flatten(List<EdiSeg> segs, List<EdiSeg> flat) {
        for (EdiSeg seg : segs) {
            flat.add(seg);
            flatten(seg.childSegs(), flat);
        }
        return flat;
    }

    /**
     * Amounts are checked with compareTo so that, for example, 70 and 70.00 count as equal;
     * BigDecimal.equals would also compare scale.
     */
    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    /**
     * Each row gives a sample file, the expected transaction type and the number of segments
     * excluding loop nodes.
     */
    @ParameterizedTest
    @CsvSource({"837P_claims.edi, PROF, 78", "837I_claims.edi, INST, 48", "837D_claims.edi, DENTAL, 41",
            "835_payments.edi, PAYMENT, 56"})
    void parseGivesNamedTypedSegments(String fileName, TransactionType type, int segCount) {
        EdiParsingResults results = parser(fileName).isStrictMode(true).parse();

        // parse() returns one transaction node at the root for each sample, with no ISA or GS
        // nodes.
        assertEquals(1, results.segs().size());
        EdiTransactionSeg tran = (EdiTransactionSeg) results.segs().get(0);
        assertEquals(type, tran.transactionType());
        List<EdiSeg> segs = flatten(results.segs(), new ArrayList<>());
        // LOOP nodes only group segments and have no text in the file, so they are removed before
        // counting.
        segs.removeIf(seg -> seg.type() == SegmentType.LOOP);
        assertEquals(segCount, segs.size());
        for (EdiSeg seg : segs) {
            assertFalse(seg.isUnknown(), seg::toString);
            assertTrue(seg.name() != null && !seg.name().isBlank(), seg::toString);
        }
        // typed values: the SE count is a number, and so is the claim or payment charge
        assertEquals(segCount, segs.get(segs.size() - 1).eltSet().eltVal("number_of_included_segments"));
        EdiSeg claimSeg = segs.stream().filter(s -> s.isInType(SegmentType.CLM, SegmentType.CLP)).findFirst().orElseThrow();
        // In the raw segment tree, amounts come back as Double, while the models use BigDecimal.
        assertInstanceOf(Double.class, claimSeg.eltSet().eltVal("total_claim_charge_amount"));
    }

    @Test
    void parse837InBatchesOfOneAndOfAll() {
        // A batch size of -1 reads all claims in one call.
        List<Claim> all = parser("837P_claims.edi").parse837(-1);
        assertEquals(List.of("26463774", "PCN20002", "PCN20003"), all.stream().map(Claim::patientControlNumber).toList());
        // All three claims share the one transaction's id.
        assertEquals(List.of(all.get(0).transaction().id()), all.stream().map(Claim::transactionId).distinct().toList());

        EdiParser batchParser = parser("837P_claims.edi");
        List<String> ids = new ArrayList<>();
        // With batches of one, each call returns the next claim until an empty list marks the end.
        for (List<Claim> batch = batchParser.parse837(1); !batch.isEmpty(); batch = batchParser.parse837(1)) {
            assertEquals(1, batch.size());
            assertEquals(batch.get(0).transaction().id(), batch.get(0).transactionId());
            ids.add(batch.get(0).patientControlNumber());
            // The second claim is checked from both the batch path and the full parse, so both
            // paths must give the same details.
            if (ids.size() == 2) {
                assertSecondClaim(batch.get(0));
            }
        }
        assertEquals(List.of("26463774", "PCN20002", "PCN20003"), ids);
        assertSecondClaim(all.get(1));

        Claim first = all.get(0);
        assertEquals(TransactionType.PROF, first.transactionType());
        assertEquals(0, dec("70").compareTo(first.chargeAmount()));
        assertNull(first.patient());
        assertEquals("SMITH", first.subscriber().person().lastNameOrOrgName());
        assertEquals("999996666", first.subscriber().payer().identifier());
        OrgOrPerson billing = first.billingProvider();
        assertEquals("1234567893", billing.identifier());
        assertEquals("CENTERVILLE", billing.address().city());
        assertEquals("123456789", billing.taxId());
        assertEquals(List.of("J020", "Z1159"), first.diags().stream().map(d -> d.code()).toList());
        ServiceLine line = first.lines().get(0);
        assertEquals("99213", line.procedure().code());
        assertEquals("25", line.procedure().modifiers().get(0).code());
        assertEquals(0, dec("40").compareTo(line.chargeAmount()));
        assertEquals(0, BigDecimal.ONE.compareTo(line.unitCount()));
        assertEquals(LocalDate.of(2024, 1, 3), line.serviceDateFrom());
        // Diagnosis pointers come back as the integers 1 and 2.
        assertEquals(List.of(1, 2), line.diagPointers());
        assertEquals(LocalDate.of(2023, 12, 1), first.onsetOfCurrentIllnessOrInjuryDate());
        // The facility is picked by its entity role name, not by its position in providers.
        OrgOrPerson facility = first.providers().stream().filter(p -> p.entityRole().name().equals("SERVICE_FACILITY"))
                .findFirst().orElseThrow();
        assertEquals("1122334455", facility.identifier());
        assertEquals("2345 OCEAN BLVD", facility.address().line());
    }

    @Test
    void parse837OfInstitutionalClaimsReadsPeriodsAndRevenueCodes() {
        // Only the first batch of one claim is read.
        Claim claim = parser("837I_claims.edi").parse837(1).get(0);
        assertEquals(TransactionType.INST, claim.transactionType());
        assertEquals(LocalDate.of(2024, 1, 1), claim.statementDateFrom());
        assertEquals(LocalDate.of(2024, 1, 3), claim.statementDateTo());
        // Admission date and hour are combined into one LocalDateTime, here 10:30.
        assertEquals(LocalDateTime.of(2024, 1, 1, 10, 30), claim.admissionDateAndHour());
        assertEquals("01", claim.patientStatusCode());
        assertEquals(List.of("I214", "R079", "E119", "E785"), claim.diags().stream().map(d -> d.code()).toList());
        assertEquals("ATTENDING", claim.providers().iterator().next().entityRole().name());
        // Each institutional line carries a revenue code, in file order.
        assertEquals(List.of("0300", "0450"), claim.lines().stream().map(l -> l.revenueCode().code()).toList());
    }

    /**
     * Shared checks for the second claim from both parse paths: a patient distinct from the
     * subscriber, another subscriber with a paid amount, providers in the order REFERRING then
     * RENDERING, and the second line's modifiers and diagnoses.
     */
    private static void assertSecondClaim(Claim claim) {
        assertEquals("EMILY", claim.patient().person().firstName());
        assertEquals("JOHN", claim.subscriber().person().firstName());
        assertEquals("MARY", claim.otherSubscribers().get(0).person().firstName());
        assertEquals(0, dec("80").compareTo(claim.otherSubscribers().get(0).payerPaidAmount()));
        assertEquals("AUTH7788", claim.priorAuthorizationNumber());
        assertEquals(List.of("REFERRING", "RENDERING"), claim.providers().stream().map(p -> p.entityRole().name()).toList());
        // iterator().next() takes the first provider, the referring one.
        assertEquals("1669876543", claim.providers().iterator().next().identifier());
        ServiceLine line = claim.lines().get(1);
        assertEquals(List.of("RT", "LT"), line.procedure().modifiers().stream().map(m -> m.code()).toList());
        assertEquals(List.of("S93401A", "W010XXA"), line.diags().stream().map(d -> d.code()).toList());
    }

    @Test
    void parse837KeepsTheSubscriberOfALaterClaimOutsideSplitMode() {
        // the other subscriber (2320) of claim PCN20002 is not the subscriber of PCN20003
        List<Claim> claims = parser("837P_claims.edi").parse().claims();
        assertEquals("PCN20003", claims.get(2).patientControlNumber());
        // The third claim's subscriber is JOHN, not MARY from the earlier claim's other subscriber
        // loop.
        assertEquals("JOHN", claims.get(2).subscriber().person().firstName());
    }

    @Test
    void parse835InBatchesOfOneAndOfAll() {
        List<String> resolvedCodes = new ArrayList<>();
        List<Payment> all = parser("835_payments.edi")
                .codeResolver(holder -> holder.codes().forEach(c -> resolvedCodes.add(c.code()))).parse835(-1);
        assertEquals(3, all.size());
        assertTrue(resolvedCodes.containsAll(List.of("87070", "45", "N130", "29")), resolvedCodes::toString);
        EdiParser batchParser = parser("835_payments.edi");
        int count = 0;
        // Batches of one must return the payments in the same order as the full parse; count ends
        // at 3.
        for (List<Payment> batch = batchParser.parse835(1); !batch.isEmpty(); batch = batchParser.parse835(1)) {
            assertEquals(1, batch.size());
            assertEquals(all.get(count++).patientControlNumber(), batch.get(0).patientControlNumber());
        }
        assertEquals(3, count);

        Payment first = all.get(0);
        assertEquals(TransactionType.PAYMENT, first.transaction().transactionType());
        assertEquals("KEY INSURANCE COMPANY", first.payer().lastNameOrOrgName());
        assertEquals("1234567893", first.payee().identifier());
        assertEquals("1", first.claimStatusCode());
        assertEquals(0, dec("70").compareTo(first.chargeAmount()));
        assertEquals(0, dec("50").compareTo(first.paymentAmount()));
        assertEquals("SMITH", first.patient().person().lastNameOrOrgName());
        ServiceLine line = first.lines().get(1);
        assertEquals("87070", line.procedure().code());
        // The second line's paid amount, remark and adjustment are read from its service segments.
        assertEquals(0, dec("10").compareTo(line.paidAmount()));
        assertEquals(List.of("N130"), line.remarkCodes());
        Adjustment lineAdj = line.adjustments().get(0);
        assertEquals("45", lineAdj.reasonCode());
        assertEquals(0, dec("5").compareTo(lineAdj.amount()));

        Payment denied = all.get(2);
        assertEquals("4", denied.claimStatusCode());
        // The denied payment has status 4 and a claim-level adjustment with reason 29 of 60.
        assertEquals("29", denied.adjustments().get(0).reasonCode());
        assertEquals(0, dec("60").compareTo(denied.adjustments().get(0).amount()));
    }

    @Test
    void parseInBatchesOfTransactions() throws Exception {
        String edi = Files.readString(Path.of(EDI_DIR + "837P_claims.edi"));
        // Cuts one ST..SE transaction from the sample.
        String tran = edi.substring(edi.indexOf("ST*"), edi.indexOf("GE*"));
        // Appends a copy whose "*0001" values become "*0002", giving the copy its own control
        // numbers, so the group holds two transactions.
        EdiParser parser = new EdiParser(new StringReader(edi.replace(tran, tran + tran.replace("*0001", "*0002"))));
        EdiParsingResults first = parser.parse(1);
        assertEquals(List.of("0001"), first.ediTransactions().stream().map(t -> t.controlNumber()).toList());
        // After the first transaction, more input remains, so isDone is false.
        assertFalse(first.isDone());
        assertEquals(List.of("0002"), parser.parse(1).ediTransactions().stream().map(t -> t.controlNumber()).toList());
        // The third call finds no transaction left: it returns no segments and is done.
        EdiParsingResults last = parser.parse(1);
        assertTrue(last.segs().isEmpty());
        assertTrue(last.isDone());
    }

    @Test
    void parseAllKeepsTheEnvelope() {
        List<EdiSeg> segs = parser("835_payments.edi").parseAll().segs();
        // ISA, ST, GE and IEA sit at the top level; GS is the first child of ISA.
        assertEquals(List.of("ISA", "ST", "GE", "IEA"), segs.stream().map(EdiSeg::tag).toList());
        EdiSeg gs = segs.get(0).childSegs().get(0);
        assertEquals("GS", gs.tag());
        assertEquals(LocalDate.of(2024, 1, 15), gs.eltSet().eltVal("date"));
        // Both the GS date and the ISA date come back as LocalDate values.
        assertEquals(LocalDate.of(2024, 1, 15), segs.get(0).eltSet().eltVal("interchange_date"));
    }

    @Test
    void parseAllSegsGivesTheTransactions() {
        // parseAllSegs returns only the transaction nodes, here a single ST.
        List<EdiSeg> segs = parser("837I_claims.edi").parseAllSegs();
        assertEquals(1, segs.size());
        assertEquals(SegmentType.ST, segs.get(0).type());
    }

    @Test
    void strictModeThrowsOnAnUnknownSegment() {
        // ZZZ is a tag no schema knows.
        String edi = "ST*837*0001*005010X222A1~BHT*0019*00*1*20240115*1230*CH~ZZZ*1~SE*4*0001~";
        // Strict mode stops with EdiParserException on the unknown segment.
        assertThrows(EdiParserException.class, () -> new EdiParser(new StringReader(edi)).isStrictMode(true).parse());
        // without strict mode the segment is kept as unknown
        List<EdiSeg> segs = flatten(new EdiParser(new StringReader(edi)).parse().segs(), new ArrayList<>());
        assertTrue(segs.stream().anyMatch(s -> "ZZZ".equals(s.tag()) && s.isUnknown()));
    }

    @Test
    void fragmentModeParsesSegmentsWithoutEnvelope() {
        // Three segments with no ST or ISA around them.
        String edi = "NM1*85*2*RIVERSIDE FAMILY CLINIC*****XX*1234567893~N3*225 MAIN STREET~N4*CENTERVILLE*PA*17111~";
        // Fragment mode parses the bare segments; strict mode is also on, so none may be unknown.
        List<EdiSeg> segs = new EdiParser(new StringReader(edi)).isFragmentMode(true).isStrictMode(true).parseAll().segs();
        // N3 and N4 become children of NM1, leaving one root segment.
        assertEquals(1, segs.size());
        EdiSeg nm1 = segs.get(0);
        assertEquals("billing_provider_name", nm1.name());
        assertEquals("1234567893", nm1.eltSet().eltVal("identification_code"));
        assertEquals(List.of("N3", "N4"), nm1.childSegs().stream().map(EdiSeg::tag).toList());
        // The NM1 segment also carries an entity object.
        assertNotNull(nm1.entity());
    }
}
