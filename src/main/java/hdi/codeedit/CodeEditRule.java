/*
 * Holds the edit rules for one primary code: MUE unit limits per claim type, an age range, a
 * gender, diagnosis-code edits and procedure-to-procedure restrictions. Rules are built one CSV
 * row at a time through fromCsv, or read from storage and then finished by postRead. Rules for the
 * same code are then folded together with merge. Restrictions are kept in two structures that
 * mergeRestriction updates together: the disallowedCodes list and the restrictionsByCode index.
 * Derived values (maxMueValue, ptpCount, checkTypes) are cached in fields, so they change only
 * when the create, merge and postRead paths recompute them. The remaining methods answer
 * per-claim-type lookups and build search-word sets from the current state.
 */
package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.model.enumtype.ProcType;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

/**
 * An edit rule for a primary code, which can hold restricted code rules
 * (procedure-to-procedure), medically unlikely edit limits, age range edits, gender
 * edits and diagnosis code edits.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CodeEditRule implements CodeEntityHolder {

    private static final Logger log = LoggerFactory.getLogger(CodeEditRule.class);

    /**
     * A negative maxUnits in the row means it carries no MUE, so no limit is created; a maxUnits
     * of 0 still creates one. The checkTypes field is not set here, so checkTypes() derives the
     * list afresh on each call until merge or postRead caches it.
     */
    public static CodeEditRule fromCsv(CodeEditRuleCsv csvRecord) {

        CodeEditRule codeEditRule = new CodeEditRule();

        // firstCode, when present, is written back into the caller's record, so the record itself
        // changes and its own code is lost.
        if (csvRecord.firstCode() != null) {
            csvRecord.code(csvRecord.firstCode());
        }

        // stripToNull turns an all-blank code into null, not an empty string.
        codeEditRule.code = StringUtils.stripToNull(csvRecord.code());

        codeEditRule.minAge = csvRecord.minAge();
        codeEditRule.maxAge = csvRecord.maxAge();
        codeEditRule.gender = csvRecord.gender();

        if (csvRecord.maxUnits() >= 0) {
            codeEditRule.createMue(csvRecord);
        }

        CodeRestriction codeRestriction = CodeRestriction.fromCsv(csvRecord);
        if (codeRestriction != null) {
            codeEditRule.mergeRestriction(codeRestriction);
        }

        return codeEditRule;
    }

    /**
     * Creates the object from code values
     *
     * @param codeForTheRule    the code for the rule
     * @param restrictedCode    the code restricted by the former
     * @param isModifierAllowed if the modifier is allowed
     * @param claimType         the claim type for the rule
     * @return the created code edit rule
     */
    public static CodeEditRule fromCodeRestrictionFields(String codeForTheRule,
                                                         String restrictedCode,
                                                         boolean isModifierAllowed,
                                                         EditsClaimType claimType) {
        // Builds a throwaway CSV record so that restrictions made from plain values pass through
        // the same fromCsv path as rows read from a file. The boolean flag becomes 1 or 0.
        CodeEditRuleCsv csvRecord = new CodeEditRuleCsv();

        csvRecord.code(codeForTheRule)
                .secondCode(restrictedCode)
                .modifierAllowedCode(isModifierAllowed ? 1 : 0)
                .claimType(claimType);

        return fromCsv(csvRecord);
    }

    /**
     * Returns the code restrictions applicable to the claim type; restrictions
     * without claim types apply to every claim type
     *
     * @param claimType the claim type, to get the applicable code restrictions
     */
    public List<CodeRestriction> codeRestrictionsForClaimType(EditsClaimType claimType) {
        // Returns a new list, but the restriction objects in it are the ones this rule holds. For
        // example, a restriction listing only DME is left out for any other claim type, while one
        // with a null or empty set is included for all.
        List<CodeRestriction> restrictions = new ArrayList<>();
        // disallowedCodes stays null until the first restriction is merged.
        for (CodeRestriction restriction : ListUtils.emptyIfNull(disallowedCodes)) {
            if (restriction.claimTypes() == null ||
                    restriction.claimTypes().isEmpty() ||
                    restriction.claimTypes().contains(claimType)) {
                restrictions.add(restriction);
            }
        }
        return restrictions;
    }

    /**
     * Must run after the rule is read from storage, because the diagnosis fields can stand in for
     * the code. The fallback order is manifestation, unacceptable, questionable admission, then
     * unspecified, and it applies only while code is null. Stripping happens after the fallback,
     * so a code of "  " is not replaced by a diagnosis field; it just becomes null.
     */
    public void postRead() {
        if (manifestationPrinDiag != null && code == null) {
            code = manifestationPrinDiag;
        } else if (unacceptablePrinDiag != null && code == null) {
            code = unacceptablePrinDiag;
        } else if (questionableAdmissionDiag != null && code == null) {
            code = questionableAdmissionDiag;
        } else if (unspecifiedDiag != null && code == null) {
            code = unspecifiedDiag;
        }

        code = StringUtils.stripToNull(code);

        updateEditTypes();
    }

    /**
     * The set is created on first use as a LinkedHashSet, so lookups below see the limits in the
     * order they were added. The cached maximum is refreshed after every add.
     */
    private void createMue(CodeEditRuleCsv csvRecord) {
        MueLimit mueLimit = new MueLimit(
                csvRecord.claimType(), csvRecord.maxUnits(), csvRecord.mueRationale()
        );
        if (mueLimits == null) {
            mueLimits = new LinkedHashSet<>();
        }
        mueLimits.add(mueLimit);
        this.maxMueValue = getMaxMueValue();
    }

    /**
     * Each instance gets a fresh hex ObjectId that is not written to JSON. Because equals compares
     * id, two separately built rules with the same content are not equal.
     */
    @JsonIgnore
    private String id = ObjectId.get().toHexString();

    private String code;

    /**
     * Defaults to PROCEDURE; merge overwrites it with the other rule's value without checking for
     * null.
     */
    @JsonIgnore
    private PrimaryCodeType codeType = PrimaryCodeType.PROCEDURE;
    /**
     * Diagnosis code fields; postRead uses the first one set as the "code" when the
     * "code" field is missing.
     */
    @Transient
    private String manifestationPrinDiag;
    @Transient
    private String unacceptablePrinDiag;
    @Transient
    private String questionableAdmissionDiag;
    @Transient
    private String unspecifiedDiag;
    private String fileName;
    /**
     * Null until the first MUE limit is added; deriveCheckTypes reports MUE only when it is
     * non-empty.
     */
    private Set<MueLimit> mueLimits;
    /**
     * Cached maximum of maxUnits over mueLimits, or -1 when there is none. Only createMue and
     * mergeMues refresh it, and it is not written to JSON.
     */
    @JsonIgnore
    private int maxMueValue = -1;
    /**
     * The valid age range for the procedure code; -1 when not set
     **/
    @JsonIgnore
    private int minAge = -1;
    /**
     * Both ages use -1 as "not set". merge and deriveCheckTypes treat any value >= 0, including 0,
     * as set.
     */
    @JsonIgnore
    private int maxAge = -1;
    /**
     * The gender of patients valid for a procedure: M (male) or F (female)
     */
    private String gender;
    /**
     * Cached result of deriveCheckTypes; null until updateEditTypes runs.
     */
    private List<CheckType> checkTypes;
    private CodeEntity codeEntity;
    private List<CodeRestriction> disallowedCodes;

    /**
     * Equals disallowedCodes.size() as of the last mergeRestriction call; nothing else recomputes
     * it.
     */
    @JsonIgnore
    private int ptpCount;

    /**
     * Index of disallowedCodes keyed by the exact restriction code (case-sensitive), while
     * findCodeRestriction compares codes ignoring case. It is excluded from JSON and persistence,
     * so every new instance starts with it empty.
     */
    @JsonIgnore
    @Transient
    private final Map<String, CodeRestriction> restrictionsByCode = new HashMap<>();


    /**
     * Only the setter fills this; the prepSearchWords methods return their sets without storing
     * them here.
     */
    @JsonIgnore
    private Set<String> searchWords;

    private LocalDateTime createTimestamp;

    /**
     * Merges restrictions one by one, so a code already present only gains the other rule's claim
     * types. Ages count only when >= 0, and gender and the diagnosis fields only when non-null, so
     * unset values in anotherEdit never erase set ones here. Code, fileName, codeEntity and
     * createTimestamp are not taken from anotherEdit. The check types are recomputed last, after
     * every field is in place.
     */
    public void merge(CodeEditRule anotherEdit) {
        if (anotherEdit.disallowedCodes != null) {
            for (CodeRestriction cr : anotherEdit.disallowedCodes) {
                mergeRestriction(cr);
            }
        }

        this.codeType = anotherEdit.codeType;

        if ((anotherEdit.mueLimits != null) && !anotherEdit.mueLimits.isEmpty()) {
            mergeMues(anotherEdit);
        }
        if (anotherEdit.minAge() >= 0) {
            this.minAge = anotherEdit.minAge();
        }
        if (anotherEdit.maxAge() >= 0) {
            this.maxAge = anotherEdit.maxAge();
        }
        if (anotherEdit.gender != null) {
            this.gender = anotherEdit.gender;
        }
        if (anotherEdit.unacceptablePrinDiag != null) {
            this.unacceptablePrinDiag = anotherEdit.unacceptablePrinDiag;
        }
        if (anotherEdit.manifestationPrinDiag != null) {
            this.manifestationPrinDiag = anotherEdit.manifestationPrinDiag;
        }
        if (anotherEdit.questionableAdmissionDiag != null) {
            this.questionableAdmissionDiag = anotherEdit.questionableAdmissionDiag;
        }
        if (anotherEdit.unspecifiedDiag != null) {
            this.unspecifiedDiag = anotherEdit.unspecifiedDiag;
        }

        updateEditTypes();
    }

    /**
     * When this rule has no limits yet, it adopts anotherEdit's set itself, not a copy. Later
     * additions through either rule then show up in both.
     */
    private void mergeMues(CodeEditRule anotherEdit) {
        if (mueLimits == null) {
            mueLimits = anotherEdit.mueLimits;
        } else {
            mueLimits.addAll(anotherEdit.mueLimits);
        }
        maxMueValue = getMaxMueValue();
    }

    private Set<MueLimit> getMueWithDiffValues() {
        Set<MueLimit> mueLimitsWithDiffValues = new LinkedHashSet<>();
        Set<Integer> vals = new HashSet<>();
        for (MueLimit mueLimit : mueLimits) {
            vals.add(mueLimit.maxUnits());
            if (vals.size() > 1) {
                mueLimitsWithDiffValues.add(mueLimit);
            }
        }
        return mueLimitsWithDiffValues;
    }

    /**
     * Starts from -1, so an empty set or limits that are all negative both give -1. For example,
     * limits of 2 and 6 units give 6.
     */
    public int getMaxMueValue() {
        if ((mueLimits == null) || mueLimits.isEmpty()) {
            return -1;
        }
        int maxVal = -1;
        for (MueLimit mueLimit : mueLimits) {
            if (mueLimit.maxUnits() > maxVal) {
                maxVal = mueLimit.maxUnits();
            }
        }
        return maxVal;
    }

    /**
     * Returns the first matching limit in iteration order, whereas getMueLimitForClaimType returns
     * the last match. The two can differ only when several limits share a claim type.
     */
    public int getMaxUnitsForClaimType(EditsClaimType claimType) {
        if ((mueLimits == null) || mueLimits.isEmpty()) {
            return -1;
        }
        for (MueLimit mueLimit : mueLimits) {
            if (mueLimit.claimType() == claimType) {
                return mueLimit.maxUnits();
            }
        }
        return -1;
    }

    /**
     * Picks the larger of the limit for claimType and the DME limit, and keeps the claimType limit
     * on a tie. For example, claim 4 and DME 10 gives DME; claim 10 and DME 10 gives the claim
     * limit; no claim limit with DME 3 gives DME. Within each type the last match in iteration
     * order wins.
     */
    public MueLimit getMueLimitForClaimTypeOrDME(EditsClaimType claimType) {
        if ((mueLimits == null) || mueLimits.isEmpty()) {
            return null;
        }
        MueLimit profOrInstLimit = null;
        MueLimit dmeLimit = null;
        for (MueLimit mueLimit : mueLimits) {
            if (mueLimit.claimType() == claimType) {
                profOrInstLimit = mueLimit;
            }
            if (mueLimit.claimType() == EditsClaimType.DME) {
                dmeLimit = mueLimit;
            }
        }
        if (dmeLimit == null) {
            // just return Prof or Inst limit, maybe null
            return profOrInstLimit;
        }
        if ((profOrInstLimit == null) || (dmeLimit.maxUnits() > profOrInstLimit.maxUnits())) {
            return dmeLimit;
        }
        return profOrInstLimit;
    }

    /**
     * When several limits share the claim type, the last one in iteration order is returned; null
     * when none matches.
     */
    public MueLimit getMueLimitForClaimType(EditsClaimType claimType) {
        if ((mueLimits == null) || mueLimits.isEmpty()) {
            return null;
        }
        MueLimit profOrInstLimit = null;
        for (MueLimit mueLimit : mueLimits) {
            if (mueLimit.claimType() == claimType) {
                profOrInstLimit = mueLimit;
            }
        }
        return profOrInstLimit;
    }


    /**
     * A code not seen before is indexed and appended, so disallowedCodes keeps first-seen order. A
     * repeated code only unions the new claim types into the stored restriction's own set, which
     * changes that object in place. All other fields of the repeated restriction are dropped.
     */
    private void mergeRestriction(CodeRestriction newRestriction) {
        CodeRestriction restriction = this.restrictionsByCode.get(newRestriction.code());
        if (restriction == null) {
            restrictionsByCode().put(newRestriction.code(), newRestriction);

            if (this.disallowedCodes == null) {
                this.disallowedCodes = new ArrayList<>();
            }
            this.disallowedCodes.add(newRestriction);
        } else {
            restriction.claimTypes().addAll(newRestriction.claimTypes());
        }
        this.ptpCount = disallowedCodes.size();
    }

    public void setCodeEntity(CodeEntity codeEntity) {
        this.codeEntity = codeEntity;
    }

    @Override
    @JsonIgnore
    public CodeEntity getCodeEntity() {
        // Builds an HCPCS procedure entity from the code at the moment of the first call and
        // caches it, so later changes to code do not reach it. The plain codeEntity() accessor
        // returns the field as is, which may be null.
        if (this.codeEntity == null) {
            this.codeEntity = new CodeEntity(PrimaryCodeType.PROCEDURE, ProcType.HCPCS, this.code);
        }
        return this.codeEntity;
    }

    /**
     * Compares without case, so "f" also gives "Female". Null or any other value gives an empty
     * string.
     */
    public String genderString() {
        if (StringUtils.equalsIgnoreCase(gender, "F")) {
            return "Female";
        }
        if (StringUtils.equalsIgnoreCase(gender, "M")) {
            return "Male";
        }
        return "";
    }

    private void updateEditTypes() {
        this.checkTypes = deriveCheckTypes();
    }

    /**
     * The list order is fixed by the order of these checks. For example, a rule with minAge 18,
     * gender "F" and one restriction yields [MIN_AGE, GENDER_EXCLUSION, PTP]. A minAge of 0 still
     * counts as set.
     */
    public List<CheckType> deriveCheckTypes() {
        List<CheckType> types = new ArrayList<>();

        if ((mueLimits() != null) && !mueLimits().isEmpty()) {
            types.add(CheckType.MUE);
        }
        if (minAge >= 0) {
            types.add(CheckType.MIN_AGE);
        }
        if (maxAge >= 0) {
            types.add(CheckType.MAX_AGE);
        }
        if (gender != null) {
            types.add(CheckType.GENDER_EXCLUSION);
        }
        if (manifestationPrinDiag != null) {
            types.add(CheckType.MANIFESTATION_PRINCIPAL_DIAG_CODE);
        }
        if (unacceptablePrinDiag != null) {
            types.add(CheckType.UNACCEPTABLE_PRINCIPAL_DIAG_CODE);
        }
        if (questionableAdmissionDiag != null) {
            types.add(CheckType.QUESTIONABLE_ADMISSION_DIAG_CODE);
        }
        if (unspecifiedDiag != null) {
            types.add(CheckType.UNSPECIFIED_DIAG_CODE);
        }

        if ((disallowedCodes != null) && !disallowedCodes.isEmpty()) {
            types.add(CheckType.PTP);
        }

        return types;
    }

    /**
     * When the cache is null, the list is derived afresh on each call and not stored. When the
     * cache is set, it is returned as is, even if setters such as gender have changed fields since
     * it was computed.
     */
    public List<CheckType> checkTypes() {
        if (checkTypes == null) {
            return deriveCheckTypes();
        }
        return checkTypes;
    }

    /**
     * Unlike codeRestrictionsForClaimType, a restriction matches only if it lists the claim type
     * explicitly; an empty claim type set matches nothing here. The code comparison ignores case.
     */
    public CodeRestriction findCodeRestriction(String code, EditsClaimType claimType) {
        // Returns the first match in list order, or null.
        for (CodeRestriction cr : ListUtils.emptyIfNull(disallowedCodes)) {
            if (StringUtils.equalsIgnoreCase(code, cr.code()) &&
                    cr.claimTypes().contains(claimType)) {
                return cr;
            }
        }
        return null;
    }

    /**
     * Joins the check types with ", "; a rule with no check types gives an empty string.
     */
    public String typesString() {
        return StringUtils.join(checkTypes(), ", ");
    }

    /**
     * Unlike prepSearchWordsWithPTPCodes, this adds each restriction's own search tokens as free
     * text rather than PTP-prefixed codes. They are gathered from every restriction first and
     * tokenized in a single pass.
     */
    public Set<String> prepSearchWords() {
        Set<String> tokens = prepSearchWordsWithoutPTP();
        HashSet<String> ptpTokens = new HashSet<>();
        if (disallowedCodes != null) {
            for (CodeRestriction dc : disallowedCodes) {
                ptpTokens.addAll(dc.prepSearchTokens());
            }
            tokens.addAll(SearchWordsUtils.tokenizeTextFields(ptpTokens));
        }

        return tokens;
    }

    public Set<String> prepSearchWordsWithPTPCodes() {
        Set<String> tokens = prepSearchWordsWithoutPTP();
        Set<String> ptpTokens = prepPtpCodeSearchWords();
        tokens.addAll(ptpTokens);
        return tokens;
    }

    /**
     * The code entity's words are included only when the codeEntity field is already set;
     * getCodeEntity is not called here. Ages and the MUE maximum are added as numbers only when >=
     * 0. Every token, the entity words included, then goes through one tokenization pass.
     */
    public Set<String> prepSearchWordsWithoutPTP() {
        Set<String> tokens = new HashSet<>();
        if (codeEntity != null) {
            tokens.addAll(codeEntity.prepSearchWords());
        }
        addToSearchTokens(tokens, maxMueValue);
        addToSearchTokens(tokens, minAge);
        addToSearchTokens(tokens, maxAge);

        // Insertion order keeps the EDIT-prefixed names in the same order as checkTypes().
        LinkedHashSet<String> checkTypeNamesForPrefixedSearch = new LinkedHashSet<>();
        for (CheckType ct : checkTypes()) {
            tokens.add(ct.desc());
            tokens.add(ct.shortDesc());
            tokens.add(ct.checkCategory().desc());
            tokens.add(ct.nameForSearch());

            checkTypeNamesForPrefixedSearch.add(ct.nameForSearch());
        }

        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(tokens);

        // EDIT-prefixed words are added only when the rule has at least one check type.
        if (!checkTypes().isEmpty()) {
            SearchWordsUtils.addWordsWithPrefix(searchWords, SearchWordsPrefix.EDIT, checkTypeNamesForPrefixedSearch);
        }

        return searchWords;
    }

    private Set<String> prepPtpCodeSearchWords() {
        Set<String> tokens = new HashSet<>();
        if ((disallowedCodes != null) && !disallowedCodes.isEmpty()) {
            for (CodeRestriction ptp : disallowedCodes) {
                // Each restriction code is added once with the PTP prefix, without further
                // tokenization.
                SearchWordsUtils.addWordWithPrefix(tokens, SearchWordsPrefix.PTP, ptp.code());
            }
        }
        return tokens;
    }

    /**
     * Skips the -1 "not set" sentinel and any other negative value; 0 is still added as "0".
     */
    private void addToSearchTokens(Set<String> tokens, int val) {
        if (val >= 0) {
            tokens.add(Integer.toString(val));
        }
    }

    /**
     * Stores both values without checking them or refreshing the cached check types.
     */
    public void setAgeRange(int minAge, int maxAge) {
        this.minAge = minAge;
        this.maxAge = maxAge;
    }

    /**
     * Maps the negative "not set" value to null, so the age is left out under NON_NULL inclusion.
     */
    @JsonGetter
    public Integer getMinAge() {
        if (minAge < 0) {
            return null;
        }
        return minAge;
    }

    @JsonGetter
    public Integer getMaxAge() {
        if (maxAge < 0) {
            return null;
        }
        return maxAge;
    }

    public String id() {
        return id;
    }

    @Override
    public String code() {
        return code;
    }

    public PrimaryCodeType codeType() {
        return codeType;
    }

    public String manifestationPrinDiag() {
        return manifestationPrinDiag;
    }

    public String unacceptablePrinDiag() {
        return unacceptablePrinDiag;
    }

    public String questionableAdmissionDiag() {
        return questionableAdmissionDiag;
    }

    public String unspecifiedDiag() {
        return unspecifiedDiag;
    }

    public String fileName() {
        return fileName;
    }

    public Set<MueLimit> mueLimits() {
        return mueLimits;
    }

    public int maxMueValue() {
        return maxMueValue;
    }

    public int minAge() {
        return minAge;
    }

    public int maxAge() {
        return maxAge;
    }

    public String gender() {
        return gender;
    }

    public CodeEntity codeEntity() {
        return codeEntity;
    }

    public List<CodeRestriction> disallowedCodes() {
        return disallowedCodes;
    }

    public int ptpCount() {
        return ptpCount;
    }

    public Map<String, CodeRestriction> restrictionsByCode() {
        return restrictionsByCode;
    }

    public Set<String> searchWords() {
        return searchWords;
    }

    public LocalDateTime createTimestamp() {
        return createTimestamp;
    }

    @Override
    public String toString() {
        return "CodeEditRule(id=" + id() + ", code=" + code() + ", codeType=" + codeType()
                + ", manifestationPrinDiag=" + manifestationPrinDiag()
                + ", unacceptablePrinDiag=" + unacceptablePrinDiag()
                + ", questionableAdmissionDiag=" + questionableAdmissionDiag()
                + ", unspecifiedDiag=" + unspecifiedDiag()
                + ", mueLimits=" + mueLimits() + ", maxMueValue=" + maxMueValue()
                + ", minAge=" + minAge() + ", maxAge=" + maxAge() + ", gender=" + gender()
                + ", checkTypes=" + checkTypes()
                + ", disallowedCodes=" + disallowedCodes() + ", ptpCount=" + ptpCount() + ")";
    }

    /**
     * Compares every field, including id, searchWords and the transient index. checkTypes() is
     * compared through its accessor, so an uncached list is compared by its derived value.
     * canEqual keeps the result symmetric when a subclass overrides it.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CodeEditRule other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        return maxMueValue() == other.maxMueValue()
                && minAge() == other.minAge()
                && maxAge() == other.maxAge()
                && ptpCount() == other.ptpCount()
                && Objects.equals(id(), other.id())
                && Objects.equals(code(), other.code())
                && Objects.equals(codeType(), other.codeType())
                && Objects.equals(manifestationPrinDiag(), other.manifestationPrinDiag())
                && Objects.equals(unacceptablePrinDiag(), other.unacceptablePrinDiag())
                && Objects.equals(questionableAdmissionDiag(), other.questionableAdmissionDiag())
                && Objects.equals(unspecifiedDiag(), other.unspecifiedDiag())
                && Objects.equals(fileName(), other.fileName())
                && Objects.equals(mueLimits(), other.mueLimits())
                && Objects.equals(gender(), other.gender())
                && Objects.equals(checkTypes(), other.checkTypes())
                && Objects.equals(codeEntity(), other.codeEntity())
                && Objects.equals(disallowedCodes(), other.disallowedCodes())
                && Objects.equals(restrictionsByCode(), other.restrictionsByCode())
                && Objects.equals(searchWords(), other.searchWords())
                && Objects.equals(createTimestamp(), other.createTimestamp());
    }

    protected boolean canEqual(Object other) {
        return other instanceof CodeEditRule;
    }

    /**
     * Uses the same fields as equals, multiplying by 59 at each step with int overflow wrapping.
     * Since merge and the setters change these fields, the hash changes with them.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + maxMueValue();
        result = result * 59 + minAge();
        result = result * 59 + maxAge();
        result = result * 59 + ptpCount();
        result = result * 59 + hashOf(id());
        result = result * 59 + hashOf(code());
        result = result * 59 + hashOf(codeType());
        result = result * 59 + hashOf(manifestationPrinDiag());
        result = result * 59 + hashOf(unacceptablePrinDiag());
        result = result * 59 + hashOf(questionableAdmissionDiag());
        result = result * 59 + hashOf(unspecifiedDiag());
        result = result * 59 + hashOf(fileName());
        result = result * 59 + hashOf(mueLimits());
        result = result * 59 + hashOf(gender());
        result = result * 59 + hashOf(checkTypes());
        result = result * 59 + hashOf(codeEntity());
        result = result * 59 + hashOf(disallowedCodes());
        result = result * 59 + hashOf(restrictionsByCode());
        result = result * 59 + hashOf(searchWords());
        result = result * 59 + hashOf(createTimestamp());
        return result;
    }

    // null values hash to 43
    private static int hashOf(Object value) {
        return value == null ? 43 : value.hashCode();
    }

    @JsonIgnore
    public CodeEditRule id(String id) {
        this.id = id;
        return this;
    }

    public CodeEditRule code(String code) {
        this.code = code;
        return this;
    }

    @JsonIgnore
    public CodeEditRule codeType(PrimaryCodeType codeType) {
        this.codeType = codeType;
        return this;
    }

    public CodeEditRule manifestationPrinDiag(String manifestationPrinDiag) {
        this.manifestationPrinDiag = manifestationPrinDiag;
        return this;
    }

    public CodeEditRule unacceptablePrinDiag(String unacceptablePrinDiag) {
        this.unacceptablePrinDiag = unacceptablePrinDiag;
        return this;
    }

    public CodeEditRule questionableAdmissionDiag(String questionableAdmissionDiag) {
        this.questionableAdmissionDiag = questionableAdmissionDiag;
        return this;
    }

    public CodeEditRule unspecifiedDiag(String unspecifiedDiag) {
        this.unspecifiedDiag = unspecifiedDiag;
        return this;
    }

    public CodeEditRule fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * Does not refresh the cached check types; checkTypes() keeps the old list until merge or
     * postRead recomputes it.
     */
    public CodeEditRule gender(String gender) {
        this.gender = gender;
        return this;
    }

    public CodeEditRule codeEntity(CodeEntity codeEntity) {
        this.codeEntity = codeEntity;
        return this;
    }

    @JsonIgnore
    public CodeEditRule searchWords(Set<String> searchWords) {
        this.searchWords = searchWords;
        return this;
    }

    public CodeEditRule createTimestamp(LocalDateTime createTimestamp) {
        this.createTimestamp = createTimestamp;
        return this;
    }
}
