/*
 * Builds one CodeEditRule for code 97110 by merging rows from PTP, MUE, age and gender tables,
 * then checks how the merged rule answers for each claim type. Each row is converted by Jackson
 * into a CodeEditRuleCsv keyed by column name, tagged with a claim type and turned into a rule
 * with fromCsv. The first rule then absorbs the rest through merge. Further tests cover a rule
 * with no PTP rows and a restriction made without a claim type.
 */
package hdi.codeedit;

import static hdi.codeedit.EditsClaimType.DME;
import static hdi.codeedit.EditsClaimType.INSTITUTIONAL;
import static hdi.codeedit.EditsClaimType.PROFESSIONAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.util.UiField;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CodeEditRuleTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A rule from one row of a code edit table, keyed by the table's column names. */
    private static CodeEditRule fromRow(EditsClaimType claimType, Map<String, String> row) {
        // convertValue fills only the CSV properties whose column names appear in the map. The
        // claim type is set afterwards because the rows do not hold it.
        return CodeEditRule.fromCsv(MAPPER.convertValue(row, CodeEditRuleCsv.class).claimType(claimType));
    }

    /** The rule of code 97110 merged from PTP, MUE, age and gender rows. */
    private static CodeEditRule mergedRule() {
        List<CodeEditRule> rules = List.of(
                fromRow(PROFESSIONAL, Map.of("Column 1", "97110", "Column 2", "97530", "Modifier", "1",
                        "PTP Edit Rationale", "Mutually exclusive procedures")),
                fromRow(INSTITUTIONAL, Map.of("Column 1", "97110", "Column 2", "97530", "Modifier", "1")),
                fromRow(INSTITUTIONAL, Map.of("Column 1", "97110", "Column 2", "G0283", "Modifier", "0")),
                fromRow(PROFESSIONAL, Map.of("Column 1", "97110", "Column 2", "97150", "Modifier", "9")),
                fromRow(PROFESSIONAL, Map.of("Code", "97110", "MUE Values", "4", "MUE Rationale", "Clinical: Data")),
                fromRow(INSTITUTIONAL, Map.of("Code", "97110", "MUE Values", "6", "MUE Rationale", "Clinical: Data")),
                fromRow(DME, Map.of("Code", "97110", "MUE Values", "8", "MUE Rationale", "Nature of Equipment")),
                fromRow(PROFESSIONAL, Map.of("Code", "97110", "Low Age", "0", "High Age", "17")),
                fromRow(PROFESSIONAL, Map.of("Code", "97110", "Gender", "F")));
        // The first rule is the base that merge changes in place, taking the later rows in list
        // order. The expected restriction lists below follow that row order.
        CodeEditRule rule = rules.get(0);
        rules.subList(1, rules.size()).forEach(rule::merge);
        return rule;
    }

    private static List<String> restrictedCodes(CodeEditRule rule, EditsClaimType claimType) {
        return rule.codeRestrictionsForClaimType(claimType).stream().map(CodeRestriction::code).collect(Collectors.toList());
    }

    @Test
    void mergedRuleAnswersRestrictionsByClaimType() {
        CodeEditRule rule = mergedRule();

        assertEquals("97110", rule.code());
        assertEquals(List.of("97530"), restrictedCodes(rule, PROFESSIONAL));
        assertEquals(List.of("97530", "G0283"), restrictedCodes(rule, INSTITUTIONAL));
        assertEquals(List.of(), restrictedCodes(rule, DME));
        // Modifier "1" allows a modifier and "0" does not. The lower-case "g0283" lookup shows
        // that code matching ignores case.
        assertTrue(rule.findCodeRestriction("97530", PROFESSIONAL).isModifierAllowed());
        assertFalse(rule.findCodeRestriction("g0283", INSTITUTIONAL).isModifierAllowed());
        // G0283 came only from an institutional row, so a professional lookup finds nothing.
        assertNull(rule.findCodeRestriction("G0283", PROFESSIONAL));
        // Search words mix prefixed words such as "ptp:97530" and "edit:mue" with plain tokens
        // such as "mue" and the maximum age "17".
        assertTrue(rule.prepSearchWordsWithPTPCodes().containsAll(List.of("ptp:97530", "edit:mue", "mue", "17")));
    }

    @Test
    void mergedRuleAnswersMueLimitsAgeAndGender() {
        CodeEditRule rule = mergedRule();

        // Each claim type keeps its own MUE row: 4 for professional, 6 for institutional and 8 for
        // DME.
        assertEquals(4, rule.getMaxUnitsForClaimType(PROFESSIONAL));
        assertEquals(6, rule.getMueLimitForClaimType(INSTITUTIONAL).maxUnits());
        assertEquals("Nature of Equipment", rule.getMueLimitForClaimType(DME).rationale());
        // Even though a professional limit exists, this lookup returns the DME limit.
        assertEquals(DME, rule.getMueLimitForClaimTypeOrDME(PROFESSIONAL).claimType());
        // This is the largest of the three MUE values: max(4, 6, 8) = 8.
        assertEquals(8, rule.getMaxMueValue());
        assertEquals(0, rule.minAge());
        assertEquals(17, rule.maxAge());
        assertEquals("Female", rule.genderString());
        // The check types come out as MUE, the two ages, gender and then PTP, not in row order.
        // typesString joins their names with ", ".
        assertEquals(List.of(CheckType.MUE, CheckType.MIN_AGE, CheckType.MAX_AGE, CheckType.GENDER_EXCLUSION, CheckType.PTP),
                rule.checkTypes());
        assertEquals("MUE, MIN_AGE, MAX_AGE, GENDER_EXCLUSION, PTP", rule.typesString());
    }

    @Test
    void parameterFieldsOfChecks() {
        CodeEditRule rule = mergedRule();

        UiField mue = CheckType.MUE.getParameterField(INSTITUTIONAL, rule);
        assertEquals("Max units", mue.label());
        assertEquals(6, mue.val());
        assertEquals(2, CheckType.PTP.getParameterField(PROFESSIONAL, rule).val());
        // The parameter holds the raw gender code "F", while genderString gives "Female".
        assertEquals("F", CheckType.GENDER_EXCLUSION.getParameterField(PROFESSIONAL, rule).val());
        // INVALID_CODE has no parameter field.
        assertNull(CheckType.INVALID_CODE.getParameterField(PROFESSIONAL, rule));
        // A rule built only from a gender row has no MUE limit, so asking for its MUE field gives
        // null.
        assertNull(CheckType.MUE.getParameterField(DME, fromRow(PROFESSIONAL, Map.of("Code", "97110", "Gender", "M"))));
    }

    @Test
    void ruleWithoutPtpRowsHasNoRestrictions() {
        // A rule built from a single MUE row has no PTP restrictions, so asking for its own code
        // finds none.
        CodeEditRule rule = fromRow(PROFESSIONAL, Map.of("Code", "J1100", "MUE Values", "30"));

        assertEquals(List.of(), rule.codeRestrictionsForClaimType(PROFESSIONAL));
        assertNull(rule.findCodeRestriction("J1100", PROFESSIONAL));
    }

    @Test
    void restrictionWithoutClaimTypeAppliesToEveryClaimType() {
        // The last argument is null, so the claim type is left unset, and the restriction is
        // returned for DME as for any other type.
        CodeEditRule rule = CodeEditRule.fromCodeRestrictionFields("99213", "36415", false, null);

        assertEquals(List.of("36415"), restrictedCodes(rule, DME));
    }
}
