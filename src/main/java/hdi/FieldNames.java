/*
 * Holds the dotted field-path names used to address nested document fields as string constants,
 * plus static helpers that build such paths. Plain names are literals, while nested paths are
 * assembled by fieldPath from earlier constants, so renaming a segment such as billingProvider
 * changes every path built from it. The set helpers apply fieldPath to each name of a collection
 * and return ordered results without duplicates.
 */
package hdi;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface FieldNames {
  String DATA_SET = "dataSetName";
  String SEARCH_WORDS = "searchWords";
  String SEARCH_TEXT = "searchText";
  String CODE = "code";
  String FORMATTED_CODE = "formattedCode";
  String ID = "id";
  String NAME = "name";
  String TYPE = "type";

  String PERIOD_NAME = "period";

  String LAST_OR_ORG = "lastNameOrOrgName";
  String ID_AND_NAME = "idName";
  String ID_NAME_ROLE = "idNameRole";
  String DESC = "description";
  String QUALIFIER = "subType";
  /**
   * QUAL_VAL becomes "subType.val". Constants built by a method call are not compile-time
   * constants, so unlike the plain literals they cannot serve as switch case labels or annotation
   * values.
   */
  String QUAL_VAL = fieldPath(QUALIFIER, "val");
  String QUAL_TYPE = fieldPath(QUALIFIER, "class");

  String IDENTIFIER = "identifier";
  String ENTITY_ROLE = "entityRole";

  String BILLING_PROVIDER = "billingProvider";
  String BILLING_ID = fieldPath(BILLING_PROVIDER, IDENTIFIER);
  String BILLING_NAME = fieldPath(BILLING_PROVIDER, LAST_OR_ORG);
  String BILLING_SEARCH = fieldPath(BILLING_PROVIDER, SEARCH_WORDS);
  String BILLING_ID_NAME = fieldPath(BILLING_PROVIDER, ID_AND_NAME);
  /**
   * Already a dotted path, so paths built on it get more segments: CLAIM_PAYER_ID_NAME is
   * "claim.subscriber.payer.idName".
   */
  String CLAIM_PAYER = "claim.subscriber.payer";
  String CLAIM_PAYER_ID_NAME = fieldPath(CLAIM_PAYER, ID_AND_NAME);

  String PROVIDERS = "providers";
  String PATIENTS = "patients";
  String CODE_ENTITIES = "codeEnts";
  String CODE_ENTITIES_SEARCH = fieldPath(CODE_ENTITIES, SEARCH_WORDS);
  String CODE_ENTITIES_CODE = fieldPath(CODE_ENTITIES, CODE);

  String CHARGE_AMOUNT = "chargeAmount";
  String PAYMENT_AMOUNT = "paymentAmount";
  String CODE_ENTITY_CHARGE_AMOUNT = fieldPath(CODE_ENTITIES, CHARGE_AMOUNT);

  String CREATION_DATE = "creationDate";
  String CREATION_TIME = "creationTime";

  String COUNT = "count";
  String TOTAL = "total";
  String STD_DEV = "stdDev";
  String AVG = "avg";
  String MIN = "min";
  String MAX = "max";

  String CLAIM = "claim";
  String LINE_COUNT = "lineCount";
  String CLAIM_SOURCE_ID = "claim.sourceClaimId";
  String PAYMENT_SOURCE_ID = "payerControlNumber";
  String PCN = "patientControlNumber";
  String CLAIM_PREFIX = CLAIM;
  String CLAIM_PCN = fieldPath(CLAIM_PREFIX, PCN);
  String CLAIM_LINE_COUNT = fieldPath(CLAIM_PREFIX, LINE_COUNT);
  String CLAIM_DATE_FROM = "claim.dateFrom";
  String CLAIM_DATE_TO = "claim.dateTo";
  String QUALITY_ISSUES = "claim.issues";
  String QUALITY_SCORE = "claim.qualityScore";
  String QUALITY_SCORE_VALUE = fieldPath(QUALITY_SCORE, "score");
  String ISSUE_SUMMARIES = "claim.issueSummaries";
  String CHECK_TIMESTAMP = "claim.checkTimestamp";
  String PROC_RULE_RESTRICTED_CODES = "disallowedCodes";
  String PAYER_ID_NAME = fieldPath("payer", ID_AND_NAME);
  String PAYEE_ID_NAME = fieldPath("payee", ID_AND_NAME);

  String INDEX = "index";
  String CLAIM_ID = fieldPath(CLAIM, "_id");
  String USER_ID = "userId";

  String UPDATE_TIMESTAMP = "updateTimestamp";
  String CREATE_TIMESTAMP = "createTimestamp";
  String END_TIMESTAMP = "endTimestamp";

  String CODE_ENTITY = "codeEntity";
  /**
   * Three parts give three segments: "codeEnts.categories.code".
   */
  String CODE_ENT_CATEGORY_CODE = fieldPath(CODE_ENTITIES, "categories", "code");
  String TRANSACTION_TYPE = "claim.transactionType";

  String TOP_PROVIDERS_TAXONOMY_FIELD = "provider.providerTaxonomy";
  String FILE_INFO = "fileInfo";

  // Joins the non-blank parts with '.'
  static String fieldPath(String... fields) {
    StringBuilder buf = new StringBuilder();
    for (String field : fields) {
      // A null, empty or whitespace-only part is skipped entirely, so fieldPath("claim", null,
      // "_id") gives "claim._id", and input where every part is blank gives an empty string.
      if (StringUtils.isNotBlank(field)) {
        // The separator goes before every kept part except the first, so the result never has a
        // leading or trailing dot.
        if (!buf.isEmpty()) {
          buf.append('.');
        }
        buf.append(field);
      }
    }
    return buf.toString();
  }

  static Set<String> prefixFields(String prefix, String... fields) {
    // List.of throws NullPointerException on a null element, so every name passed here must be
    // non-null, whereas the collection overload would turn a null name into the bare prefix.
    return prefixFields(prefix, List.of(fields));
  }

  static Set<String> prefixFields(String prefix, Collection<String> fields) {
    // LinkedHashSet keeps input order and drops repeats: prefix "claim" with "a", "a", "b" yields
    // {"claim.a", "claim.b"}. A blank prefix leaves each name as it was.
    Set<String> prefixedFields = new LinkedHashSet<>();
    for (String f : fields) {
      prefixedFields.add(fieldPath(prefix, f));
    }
    return prefixedFields;
  }


  static Set<String> appendSuffixToFields(String suffix, Collection<String> fieldNamesToModify) {
    Set<String> fields = new LinkedHashSet<>();
    for (String f : fieldNamesToModify) {
      // The suffix goes after each name, so "billingProvider" with suffix "searchWords" gives
      // "billingProvider.searchWords". A blank suffix returns the names unchanged, with duplicates
      // removed.
      fields.add(fieldPath(f, suffix));
    }
    return fields;
  }

}
