/*
 * Lists the kinds of claim checks, each tagged with a category, a search name and short, standard
 * and long descriptions. getParameterField turns a rule into the single UI field that shows a
 * check's limit for the five checks that have one. hasCodeEditList answers from the category plus
 * one named exception. The nested FromBson and ToBson converters store a constant as its name and
 * read it back without regard to case, for Spring Data mapping.
 */
package hdi.codeedit;

import hdi.util.UiField;
import hdi.util.WordStringUtils;

import org.apache.commons.lang3.EnumUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

public enum CheckType {
    MUE(CheckCategory.CODE_EDIT, "MUE", "Medically Unlikely Edit", "MUE",
        "An MUE for a HCPCS/CPT code is the maximum units of service that a provider would report under most circumstances for a single beneficiary on a single date of service\n"),
    MAX_AGE(CheckCategory.CODE_EDIT, "Age", "Max Age Exceeded", "Max Age", ""),
    MIN_AGE(CheckCategory.CODE_EDIT, "Age", "Below Min Age", "Min Age", ""),
    GENDER_EXCLUSION(CheckCategory.CODE_EDIT, "Gender", "Gender Exclusion", "Gender Exclusion",
        "Inconsistencies between a patient’s sex and any diagnosis or procedure on the patient’s record.\n" +
            " For example, a male patient with cervical cancer (diagnosis) or a female patient with a prostatectomy (procedure).\n"),

    PTP(CheckCategory.CODE_EDIT, "PTP", "Procedure-To-Procedure", "PTP",
        "Edits that prevent improper payment when certain codes are \n" +
            "submitted together for Part B-covered services."),

    MANIFESTATION_PRINCIPAL_DIAG_CODE(CheckCategory.DIAG_CODE_EDIT, "PrinDx", "Manifestation Prin. Diag",
        "Manifestation Prin. Diag",
        "Manifestation codes describe the manifestation of an underlying disease, not the disease itself, and therefore should not be used as a principal diagnosis.\n"),
    UNACCEPTABLE_PRINCIPAL_DIAG_CODE(CheckCategory.DIAG_CODE_EDIT, "PrinDx", "Unacceptable Prin. Diag",
        "Unacceptable Prin. Diag.",
        "There are selected codes that describe a circumstance which influences an individual’s health status but not a current illness or injury, or codes that are not specific manifestations but may be due to an underlying cause. These codes are considered unacceptable as a principal diagnosis.\n"),
    QUESTIONABLE_ADMISSION_DIAG_CODE(CheckCategory.DIAG_CODE_EDIT, "Admission", "Questionable Admission",
        "Questionable Admission",
        "Some diagnoses are not usually sufficient justification for admission to an acute care hospital\n"),
    UNSPECIFIED_DIAG_CODE(CheckCategory.DIAG_CODE_EDIT, "UnspecifiedDX", "Unspecified Code", "Unspecified Code",
        "Unspecified codes exist in the ICD-10-CM classification for circumstances when documentation in the medical record does not provide the level of detail needed to support reporting a more specific code. However, in the inpatient setting, there should generally be very limited and rare circumstances for which the laterality (right, left, bilateral) of a condition is unable to be documented and reported\n"),


    INVALID_CODE(CheckCategory.CODE_VALIDITY, "Invalid", "Invalid Code", "Invalid Code", ""),
    INACTIVE_CODE(CheckCategory.CODE_VALIDITY, "Inactive", "Inactive Code", "Inactive Code", ""),


    MISSING_PRIN_DIAG(CheckCategory.MISSING_INFO, "Missing", "Missing Principal Diagnosis", "Missing Prin. Diag.", ""),

    MORBIDITY_CODE(CheckCategory.DIAG_CODE_EDIT, "Morbidity", "External Causes of Morbidity",
        "Ext. Causes of Morbidity",
        "These codes describe the circumstance causing an injury, not the nature of the injury, and therefore should not be used as a principal diagnosis.\n"),

    MISSING_REQUIRED_FIELD(CheckCategory.MISSING_INFO, "Required", "Missing Required Field",
        "Missing Required Field", ""),

    INVALID_VALUE(CheckCategory.INVALID_VALUE, "InvalidVal", "Invalid Value", "Invalid Value", ""),

    /**
     * ALL has no category and null descriptions, so desc() and the other text getters return null
     * for it, and hasCodeEditList is false.
     */
    ALL(null, "All", null, null, null),
    CUSTOM_PROC_CODE_RULE(CheckCategory.CODE_VALIDITY, "Custom", "Custom Proc Rule", "Custom Proc Rule", ""),
    ;

    /**
     * Only MUE, MAX_AGE, MIN_AGE, GENDER_EXCLUSION and PTP read the rule; every other constant
     * returns null without touching codeEditRule, so a null rule only fails for those five. For
     * MUE the claim type picks the limit; the rest ignore claimType.
     */
    public UiField getParameterField(EditsClaimType claimType, CodeEditRule codeEditRule) {
        UiField field;
        switch (this) {

        case ALL:
            field = null;
            break;
        case CUSTOM_PROC_CODE_RULE:
            field = null;
            break;
        case MUE:
            field = createMueUiField(claimType, codeEditRule);
            break;
        case MAX_AGE:
            // Labels the rule's own value; no check is made here that the value is set.
            field = new UiField("Max age", codeEditRule.maxAge());
            break;
        case MIN_AGE:
            field = new UiField("Min age", codeEditRule.minAge());
            break;
        case GENDER_EXCLUSION:
            field = new UiField("Allowed gender", codeEditRule.gender());
            break;
        case PTP:
            field = new UiField("Count", codeEditRule.ptpCount());
            break;
        case MANIFESTATION_PRINCIPAL_DIAG_CODE:
            field = null;
            break;
        case UNACCEPTABLE_PRINCIPAL_DIAG_CODE:
            field = null;
            break;
        case QUESTIONABLE_ADMISSION_DIAG_CODE:
            field = null;
            break;
        case UNSPECIFIED_DIAG_CODE:
            field = null;
            break;

        case INVALID_CODE:
            field = null;
            break;
        case INACTIVE_CODE:
            field = null;
            break;

        case MISSING_PRIN_DIAG:
            field = null;
            break;
        case MORBIDITY_CODE:
            field = null;
            break;
        case MISSING_REQUIRED_FIELD:
            field = null;
            break;

        case INVALID_VALUE:
            field = null;
            break;

        default:
            field = null;
            break;
        }
        return field;
    }

    /**
     * Looks up the MUE limit for this claim type and returns null when the rule has none, so a
     * claim type without a limit gets no field rather than an empty one.
     */
    private UiField createMueUiField(EditsClaimType claimType, CodeEditRule codeEditRule) {
        MueLimit mueLimit = codeEditRule.getMueLimitForClaimType(claimType);
        if (mueLimit == null) {
            return null;
        }
        // The unit count is given both to the label, so the wording of "Max unit" can follow it,
        // and to the field as its value.
        return new UiField(WordStringUtils.pluralize("Max unit", mueLimit.maxUnits()), mueLimit.maxUnits());
    }

    /**
     * Checked case by case, this is true only for CODE_EDIT and DIAG_CODE_EDIT constants other
     * than MORBIDITY_CODE. For example, PTP and UNSPECIFIED_DIAG_CODE give true, while
     * MORBIDITY_CODE, INVALID_CODE and CUSTOM_PROC_CODE_RULE (CODE_VALIDITY), MISSING_PRIN_DIAG,
     * INVALID_VALUE and ALL (null category) give false.
     */
    public boolean hasCodeEditList() {
        return checkCategory != null && checkCategory != CheckCategory.CODE_VALIDITY
            && this != MORBIDITY_CODE
            && checkCategory != CheckCategory.MISSING_INFO
            && checkCategory != CheckCategory.INVALID_VALUE;
    }

    private final CheckCategory checkCategory;
    /**
     * Not unique per constant: MAX_AGE and MIN_AGE share "Age", and the manifestation and
     * unacceptable principal-diagnosis types share "PrinDx".
     */
    private final String nameForSearch;
    private final String desc;
    private final String shortDesc;
    /**
     * Empty for most constants; only the MUE, gender, PTP and diagnosis edit types carry text,
     * some of it ending in a newline.
     */
    private final String longDesc;

    CheckType(final CheckCategory checkCategory, final String nameForSearch, final String desc, final String shortDesc, final String longDesc) {
        this.checkCategory = checkCategory;
        this.nameForSearch = nameForSearch;
        this.desc = desc;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
    }


    public CheckCategory checkCategory() {
        return checkCategory;
    }


    public String nameForSearch() {
        return nameForSearch;
    }

    public String desc() {
        return desc;
    }

    public String shortDesc() {
        return shortDesc;
    }

    public String longDesc() {
        return longDesc;
    }


    /**
     * Reads a stored string back with EnumUtils.getEnumIgnoreCase, so "mue" and "MUE" both give
     * MUE. A string that matches no constant yields null instead of an exception.
     */
    @ReadingConverter
    public static class FromBson implements Converter<String, CheckType> {

        @Override
        public CheckType convert(@NotNull String s) {
            return EnumUtils.getEnumIgnoreCase(CheckType.class, s);
        }
    }

    /**
     * Writes the constant's name(), for example "MAX_AGE", which FromBson turns back into the same
     * constant; a null argument throws here.
     */
    @WritingConverter
    public static class ToBson implements Converter<CheckType, String> {

        @Override
        public String convert(CheckType enm) {
            return enm.name();
        }
    }

}
