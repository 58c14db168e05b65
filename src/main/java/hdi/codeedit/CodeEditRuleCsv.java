/*
 * Holds one row of a code-edit CSV, with columns mapped by header name through Jackson. It covers
 * PTP pairs (Column 1, Column 2, Modifier, rationale), MUE values and age and gender limits.
 * Columns the class does not name are skipped. Each hand-written setter repeats its column name,
 * so Jackson binds the header to that fluent method and it returns this for chaining.
 * CodeRestriction.fromCsv reads the PTP fields from it.
 */
package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

@Data
@NoArgsConstructor
@Accessors(fluent = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeEditRuleCsv {

    /**
     * Has no column mapping, so it is not filled from the row; a caller sets it through
     * claimType(...).
     */
    private EditsClaimType claimType;
    @JsonProperty("Code")
    private String code;

    /**
     * Fields marked Transient are left out by Spring Data persistence but are still read from the
     * CSV through their setters.
     */
    @JsonProperty("Column 1")
    @Transient
    @ToString.Exclude
    private String firstCode;

    @JsonProperty("Column 2")
    @Transient
    @ToString.Exclude
    private String secondCode;

    @JsonProperty("Modifier")
    @Transient
    private int modifierAllowedCode = -1;

    @JsonProperty("PTP Edit Rationale")
    @Transient
    @ToString.Exclude
    private String ptpRationale;


    /**
     * Integer columns default to -1, so a row without the column can be told apart from a real
     * zero limit.
     */
    @JsonProperty("MUE Values")
    private int maxUnits = -1;
    @JsonProperty("MUE Rationale")
    @ToString.Exclude
    private String mueRationale;

    @JsonProperty("Low Age")
    private int minAge = -1;

    @JsonProperty("High Age")
    private int maxAge = -1;

    @JsonProperty("Gender")
    private String gender;

    public CodeEditRuleCsv claimType(EditsClaimType claimType) {
        this.claimType = claimType;
        return this;
    }

    @JsonProperty("Column 1")
    public CodeEditRuleCsv firstCode(String firstCode) {
        this.firstCode = firstCode;
        return this;
    }

    @JsonProperty("Column 2")
    public CodeEditRuleCsv secondCode(String secondCode) {
        this.secondCode = secondCode;
        return this;
    }

    @JsonProperty("Modifier")
    public CodeEditRuleCsv modifierAllowedCode(int modifierAllowedCode) {
        this.modifierAllowedCode = modifierAllowedCode;
        return this;
    }

    @JsonProperty("PTP Edit Rationale")
    public CodeEditRuleCsv ptpRationale(String ptpRationale) {
        this.ptpRationale = ptpRationale;
        return this;
    }

    @JsonProperty("MUE Values")
    public CodeEditRuleCsv maxUnits(int maxUnits) {
        this.maxUnits = maxUnits;
        return this;
    }

    @JsonProperty("MUE Rationale")
    public CodeEditRuleCsv mueRationale(String mueRationale) {
        this.mueRationale = mueRationale;
        return this;
    }

    @JsonProperty("Low Age")
    public CodeEditRuleCsv minAge(int minAge) {
        this.minAge = minAge;
        return this;
    }

    @JsonProperty("High Age")
    public CodeEditRuleCsv maxAge(int maxAge) {
        this.maxAge = maxAge;
        return this;
    }
}
