package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.model.enumtype.ProcType;

import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A companion (column 2) code restriction taken from a PTP edit record.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
public class CodeRestriction implements CodeEntityHolder {

    private static final Logger log = LoggerFactory.getLogger(CodeRestriction.class);

    /**
     * Returns null when the row has no Column 2 code or its Modifier is 9, so callers must handle
     * null. Otherwise the flag becomes true only for 1: a Modifier of 0 gives false silently, and
     * an unknown value such as 5 or the default -1 also gives false but logs a warning.
     */
    public static CodeRestriction fromCsv(final CodeEditRuleCsv csvRecord) {
            if (csvRecord.secondCode() == null || csvRecord.modifierAllowedCode() == 9) {
                return null;
            }

            CodeRestriction codeRestriction = new CodeRestriction();
            codeRestriction.code = csvRecord.secondCode();
            if (csvRecord.modifierAllowedCode() == 1) {
                codeRestriction.isModifierAllowed = true;
            } else if (csvRecord.modifierAllowedCode() != 0) { // 0 - not allowed; 9 - N/A
                log.warn("Unknown value for modifiers in PTP: {}", csvRecord);
            }
            codeRestriction.rationale = csvRecord.ptpRationale();
            // A new restriction holds the row's claim type, or none (every claim type) when the
            // row has none. Rationale and claimTypes are left out of equals and hashCode, so
            // restrictions from different claim types with the same code and flag compare equal.
            if (csvRecord.claimType() != null) {
                codeRestriction.claimTypes.add(csvRecord.claimType());
            }

        return codeRestriction;
    }

    /**
     * Together with isModifierAllowed, the only state equals and hashCode compare.
     */
    private String code;

    @Setter
    @JsonProperty("modifierAllowed")
    private boolean isModifierAllowed = false;

    @EqualsAndHashCode.Exclude
    private String rationale;

    @JsonIgnore
    @Setter
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private CodeEntity codeEntity;

    @EqualsAndHashCode.Exclude
    private Set<EditsClaimType> claimTypes = new HashSet<>();

    /**
     * Replaces the cached entity; getCodeEntity still overwrites its modifier flag with this
     * restriction's flag.
     */
    public void setCodeEntity(CodeEntity codeEntity) {
        this.codeEntity = codeEntity;
    }

    /**
     * Builds a PROCEDURE/HCPCS entity from code on first use and reuses it afterwards. It copies
     * isModifierAllowed onto the entity on each call, so a later flag change shows up on the next
     * call.
     */
    @Override
    public CodeEntity getCodeEntity() {
        if (codeEntity == null) {
            codeEntity = new CodeEntity(PrimaryCodeType.PROCEDURE, ProcType.HCPCS, code);
        }
        codeEntity.isModifiersAllowed(isModifierAllowed);
        return codeEntity;
    }

    /**
     * Collects the non-null rationale and code, plus the marker "[M]" when a modifier is allowed.
     * For example, code "A1" with the flag set and no rationale gives {"A1", "[M]"}, and a
     * rationale equal to the code collapses into one token.
     */
    public Set<String> prepSearchTokens() {
        Set<String> tokens = new HashSet<>();
        if (rationale != null) {
            tokens.add(rationale);
        }
        if (code != null) {
            tokens.add(code);
        }
        if (isModifierAllowed) {
            tokens.add("[M]");
        }
        return tokens;
    }
}
