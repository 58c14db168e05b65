package hdi.codeent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.Elt;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ModifierType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * A medical code found in EDI (diagnosis, procedure, modifier, UB, DRG, drug, CARC/RARC, taxonomy):
 * its primary type, the qualifier it came with (subType) and the code. The element set holding the
 * code fills amount, present-on-admission indicator and dates through the EDI object mapper; code,
 * types and modifiers are set in code only.
 */
@Getter
@Setter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CodeEntity {

    @EdiElt.Exclude
    private PrimaryCodeType type;
    @EdiElt.Exclude
    private EdiQualifier subType;
    @EdiElt.Exclude
    private String code;
    /**
     * Set by a CodeEntityResolver; the parser leaves it null.
     */
    @EdiElt.Exclude
    private String desc;
    @EdiElt.Exclude
    private List<CodeEntity> modifiers;

    @EdiElt("monetary_amount")
    private BigDecimal amount;
    @EdiElt({"present_on_admission_indicator", "yes_no_condition_or_response_code"})
    private String presentOnAdmissionIndicator;
    /**
     * The date of an occurrence code, or the start of an occurrence span.
     */
    @EdiElt("date_time_period")
    private LocalDate startDate;
    @EdiElt("date_time_period_to")
    private LocalDate endDate;

    @JsonIgnore
    @EdiElt.Exclude
    private boolean isModifiersAllowed;

    public CodeEntity(PrimaryCodeType type) {
        this.type = type;
    }

    public CodeEntity(PrimaryCodeType type, EdiQualifier subType, String code) {
        this.type = type;
        this.subType = subType;
        this.code = code;
    }

    /**
     * The primary type follows from the qualifier's kind, e.g. DiagType gives DIAGNOSIS and
     * UbCodeType.OCCURRENCE gives UB04_OCCURRENCE_CODE.
     */
    public CodeEntity(EdiQualifier subType, String code) {
        this(primaryCodeTypeOf(subType), subType, code);
    }

    /**
     * A copy; the modifiers list is copied, the modifiers themselves are shared.
     */
    public CodeEntity(CodeEntity another) {
        this.type = another.type;
        this.subType = another.subType;
        this.code = another.code;
        this.desc = another.desc;
        this.modifiers = another.modifiers != null ? new ArrayList<>(another.modifiers) : null;
        this.amount = another.amount;
        this.presentOnAdmissionIndicator = another.presentOnAdmissionIndicator;
        this.startDate = another.startDate;
        this.endDate = another.endDate;
        this.isModifiersAllowed = another.isModifiersAllowed;
    }

    /**
     * The id is the qualifier's class and name plus the code, e.g. "DiagType.ICD_10:J45909"; a null
     * qualifier gives the code alone.
     */
    public static String createId(EdiQualifier qualifier, String code) {
        if (qualifier == null) {
            return code;
        }
        return qualifier.qualifierShortType() + "." + qualifier.name() + ":" + code;
    }

    public String id() {
        return createId(subType, code);
    }

    private static PrimaryCodeType primaryCodeTypeOf(EdiQualifier qualifier) {
        if (qualifier instanceof ProcType) {
            return PrimaryCodeType.PROCEDURE;
        } else if (qualifier instanceof ModifierType) {
            return PrimaryCodeType.MODIFIER;
        } else if (qualifier instanceof DiagType) {
            return PrimaryCodeType.DIAGNOSIS;
        } else if (qualifier instanceof DrugIdentificationType) {
            return PrimaryCodeType.DRUG;
        } else if (qualifier instanceof CarcRarcType) {
            return PrimaryCodeType.CARC_RARC;
        } else if (qualifier == ReferenceType.PROVIDER_TAXONOMY) {
            return PrimaryCodeType.PROVIDER_TAXONOMY;
        } else if (qualifier == UbCodeType.DRG) {
            return PrimaryCodeType.DRG;
        } else if (qualifier == UbCodeType.REVENUE_CODE) {
            return PrimaryCodeType.UB04_REVENUE_CODE;
        } else if (qualifier == UbCodeType.OCCURRENCE) {
            return PrimaryCodeType.UB04_OCCURRENCE_CODE;
        } else if (qualifier == UbCodeType.OCCURRENCE_SPAN) {
            return PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE;
        } else if (qualifier == UbCodeType.VALUE) {
            return PrimaryCodeType.UB04_VALUE_CODE;
        } else if (qualifier == UbCodeType.CONDITION) {
            return PrimaryCodeType.UB04_CONDITION_CODE;
        } else if (qualifier == UbCodeType.FACILITY_TYPE) {
            return PrimaryCodeType.FACILITY_TYPE;
        } else if (qualifier == UbCodeType.FREQUENCY_CODE) {
            return PrimaryCodeType.FREQUENCY_CODE;
        }
        return null;
    }

    /**
     * Takes the procedure modifiers from the elements of the procedure's composite: every non-blank
     * string element whose name contains "modifier", in element order.
     */
    public void mapFromEdi(List<Elt> elts) {
        for (Elt elt : elts) {
            if (elt.dataType() == DataType.STR && StringUtils.containsIgnoreCase(elt.name(), "modifier")) {
                String modifierCode = StringUtils.stripToNull(elt.valAsStr());
                if (modifierCode != null) {
                    if (modifiers == null) {
                        modifiers = new ArrayList<>();
                    }
                    modifiers.add(new CodeEntity(PrimaryCodeType.MODIFIER, ModifierType.HCPCS_MODIFIER, modifierCode));
                }
            }
        }
    }

    /**
     * Words to find this code by: the code, its description and the code with the CODE prefix.
     */
    public Set<String> prepSearchWords() {
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(code, desc);
        if (code != null) {
            SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.CODE, code);
        }
        return searchWords;
    }

    /**
     * Drops what an API client does not need: an empty modifiers list, also in the modifiers.
     */
    public void trimNiceToHave() {
        if (modifiers != null) {
            if (modifiers.isEmpty()) {
                modifiers = null;
            } else {
                modifiers.forEach(CodeEntity::trimNiceToHave);
            }
        }
    }
}
