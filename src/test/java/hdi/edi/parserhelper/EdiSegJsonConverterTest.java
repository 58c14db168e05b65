/*
 * Converts the single transaction segment parsed from the 835 sample into a JSON tree with
 * EdiSegJsonConverter. Keys are snake-case segment and element names, and loops appear as
 * loop_NNNN objects. Coded values become code/desc objects, amounts become numbers and dates
 * become ISO text.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdiSegJsonConverterTest {
    @Test
    void transactionToJsonWithLoopsNamesAndTypedValues() {
        List<EdiSeg> segs = new EdiParser(new File("src/test/resources/edi/835_payments.edi")).parse().segs();
        // parse() returns just one top-level segment, the transaction, with everything else nested
        // below it.
        assertEquals(1, segs.size());

        JsonNode tran = new EdiSegJsonConverter().convertSeg(segs.get(0));

        assertEquals("{\"code\":\"835\",\"desc\":\"Health Care Claim Payment/Advice\"}",
                tran.get("transaction_set_identifier_code").toString());
        JsonNode bpr = tran.get("financial_information");
        assertTrue(bpr.get("total_actual_provider_payment_amt").isNumber());
        assertEquals(132.5, bpr.get("total_actual_provider_payment_amt").doubleValue());
        assertEquals("2024-01-20", bpr.get("check_issue_or_eft_effective_date").textValue());

        // Claims sit under loop_2000, then header_number, then loop_2100; the sample has three of
        // them.
        JsonNode claims = tran.at("/loop_2000/header_number/loop_2100/claim_payment_information");
        assertEquals(3, claims.size());
        // Index 0 shows that service_payment_information is an array even for a claim's first
        // line. The composite procedure becomes a nested object whose qualifier is itself a
        // code/desc pair.
        JsonNode line = claims.get(0).at("/loop_2110/service_payment_information/0");
        assertEquals("{\"product_or_service_id_qualifier\":{\"code\":\"HC\",\"desc\":\"HCPCS Procedure\"},"
                + "\"procedure_code\":\"99213\",\"procedure_modifier\":\"25\"}",
                line.get("composite_medical_procedure_identifier").toString());
        assertEquals(2, line.get("service_adjustment").size());
        assertEquals("PR", line.at("/service_adjustment/1/adjustment_group_code/code").textValue());
        assertEquals(5.0, line.at("/service_adjustment/1/adjustment_amount").doubleValue());
        // service_payment_information is an array for the second claim, while the third claim's
        // claim_adjustment is a single object.
        assertTrue(claims.get(1).at("/loop_2110/service_payment_information").isArray());
        assertTrue(claims.get(2).get("claim_adjustment").isObject());
    }
}
