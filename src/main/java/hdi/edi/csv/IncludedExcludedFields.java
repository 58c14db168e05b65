/*
 * Builds the set of field-name patterns left out of CSV output for a transaction type, and
 * registers nested-object field lists on a ConversionSchema. getExcludedFields starts from a fixed
 * global pattern set and, for PAYMENT or PROF, adds per-entity lists taken from comma-separated
 * strings, which prefixFields splits, strips and prepends with an entity name. Other transaction
 * types get only the global patterns. The class keeps no state, and each call builds a new set.
 */
package hdi.edi.csv;

import hdi.edi.legacyparser.TransactionType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks which fields should be excluded from CSV output.
 *
 * Included fields are included implicitly by not being excluded.
 */
public class IncludedExcludedFields {
    /**
     * Copied into every result whatever the transaction type; entries are used exactly as written,
     * asterisks included.
     */
    private static final Set<String> globalExcludedFields = Set.of("*provider*gender*",
        "*provider*BirthDate*",
        "*pa*gender*",
        "*pa*BirthDate*",
        "*pa*taxonomy*",
        "*entityRole*",
        "*taxonomyType*",
        "*subType",
        "*desc",
        "fullDesc",
        "*InstructionDesc",
        "*ShortDesc",
        "*StartDate",
        "*EndDate",
        "*FormattedCode",
        "*PresentOnAdmissionIndicator",
        "*OccurrenceDate",
        "*TaxonomyAmount",
        "*DescFromClaim",
        "*IssuingOrg",
        "*TaxonomyModifiers",
        "*EditsHolder",
        "*Categories",
        "*Procedure*Type",
        "*Procedure*Amount",
        "*ProcedureModifier*Modifiers",
        "*Adj*Reason"
    );

    /**
     * Applied only for PROF, under the BillingProvider prefix.
     */
    private static final String billingProvExcludedFields = "EntityType, CommunicationNumber";

    /**
     * The prefixing is done in the code.
     */
    private static final String payerPayeeExcludedFields = "EntityType, TaxId, FirstName, MiddleName";
    /**
     * Used in PAYMENT for Patient, Subscriber, CorrectedPatient and OtherSubscriber, and as part
     * of the crossover list; spaces after commas are stripped on split, so " Address" becomes
     * "Address".
     */
    private static final String paymentPatSubProvExcludedFields = "EntityType,AdditionalIds,TaxId,ContactName,CommunicationNumber,Address, ProviderTaxonomy,BirthDate,Gender, contacts";

    /**
     * Both parts contain EntityType and TaxId, but the set built from them keeps each only once,
     * so CrossoverCarrierTaxId appears a single time.
     */
    private static final String paymentCrossoverExcludedFields = payerPayeeExcludedFields + "," + paymentPatSubProvExcludedFields;
    /**
     * Applied in PAYMENT under the ServiceProvider prefix.
     */
    private static final String paymentRenderingProvExcludedFields = "EntityType,TaxId,ContactName,CommunicationNumber, Address, ProviderTaxonomy,BirthDate,Gender";

    /**
     * Prefixed with the patterns Diag* and Condition* in PROF, giving entries such as Diag*Type
     * and Condition*Modifiers.
     */
    private static final String codeEntAllExcluded = "Type,Amount,Modifiers";
    private static final String subscriberExcluded = "insurancePlanType, PayerContact*, Contacts, payerPaidAmount, nonCoveredAmount, remainingPatientLiabilityAmount,adjustment*," +
            "provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName," +
            "*ProviderTaxonomy,*EntityType";
    /**
     * Everything the subscriber excludes plus the patient-only items; the trailing space after
     * ClaimFilingIndicatorCode is stripped on split.
     */
    private static final String patientExcluded = subscriberExcluded + ",IdentificationType,Identifier,payer*,*taxId, GroupOrPolicyNumber, GroupName,ClaimFilingIndicatorCode ";

    /**
     * Applied in PROF under the OtherSubscriber prefix.
     */
    private static final String otherSubExcluded = "insurancePlanType, PayerContact*, Contacts, provider*,AdditionalIds,PayerFirstName, PayerMiddleName," +
            "*CommunicationNumber,*ContactName,EntityType,*ProviderTaxonomy,*EntityType,*BirthDate,*Gender,*DeathDate,*Weight,Adjustment*Reason";

    /**
     * Returns a Set<String> of the fields to exclude for the given transaction type.
     * This method may return a combination of fields for all entities that need to have a prefixed field.
     */
    public static Set<String> getExcludedFields(TransactionType transactionType)
    {
        // A mutable copy, since Set.of is immutable; the global part follows Set.of iteration
        // order, which is unspecified, while entries added below keep their insertion order.
        Set<String> fields = new LinkedHashSet<>(globalExcludedFields);

        // For example, prefixFields("Payer", payerPayeeExcludedFields) adds PayerEntityType,
        // PayerTaxId, PayerFirstName and PayerMiddleName.
        if (transactionType == TransactionType.PAYMENT) {
            fields.addAll(prefixFields("Payer", payerPayeeExcludedFields));
            fields.addAll(prefixFields("Payee", payerPayeeExcludedFields));
            fields.addAll(prefixFields("CrossoverCarrier", paymentCrossoverExcludedFields));
            fields.addAll(prefixFields("CorrectedPayer", paymentCrossoverExcludedFields));
            fields.addAll(prefixFields("Patient", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("Subscriber", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("CorrectedPatient", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("OtherSubscriber", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("ServiceProvider", paymentRenderingProvExcludedFields));
        }

        // The checks are on one value, so at most one of the PAYMENT and PROF blocks runs.
        if (transactionType == TransactionType.PROF) {
            fields.addAll(prefixFields("BillingProvider", billingProvExcludedFields));
            fields.addAll(prefixFields("Diag*", codeEntAllExcluded));
            fields.addAll(prefixFields("Condition*", codeEntAllExcluded));
            fields.addAll(prefixFields("Subscriber", subscriberExcluded));
            fields.addAll(prefixFields("OtherSubscriber", otherSubExcluded));
            fields.addAll(prefixFields("Patient", patientExcluded));
        }

        return fields;
    }

    /**
     * Adds fields names to the schema that have object properties.
     * @param conversionSchema the schema to populate
     * @param transactionType the transaction type to use
     */
    public static void populateObjectSchemas(ConversionSchema conversionSchema, TransactionType transactionType)
    {
        // Shared base list; the PROF entries append properties such as providerTaxonomy or
        // additionalIds to it.
        String providerNameFields = "identifier,lastNameOrOrgName,firstName,middleName";

        // Only PROF registers object schemas; any other type leaves the schema unchanged.
        if (transactionType == TransactionType.PROF) {
            conversionSchema.addObjectSchema("renderingProvider", providerNameFields + ",providerTaxonomy,additionalIds");
            conversionSchema.addObjectSchema("referringProvider", providerNameFields + ",additionalIds");
            conversionSchema.addObjectSchema("supervisingProvider", providerNameFields + ",additionalIds");
            conversionSchema.addObjectSchema("serviceFacility", "identifier,lastNameOrOrgName,additionalIds,address,contacts");
            conversionSchema.addObjectSchema("orderingProvider", providerNameFields + ",additionalIds,address,contacts");
            conversionSchema.addObjectSchema("ambulancePickUp", "address");
            conversionSchema.addObjectSchema("ambulanceDropOff", "lastNameOrOrgName,address");
            conversionSchema.addObjectSchema("purchasedServiceProvider", "identifier,additionalIds");
        }
    }

    static Set<String> prefixFields(String prefix, String fieldsList)
    {
        // An empty string yields no fields; CsvUtils.stringListToSet splits on commas and strips
        // surrounding whitespace from each field.
        return prefixFields(prefix, CsvUtils.stringListToSet(fieldsList));
    }

    static Set<String> prefixFields(String prefix, Collection<String> fields)
    {
        // LinkedHashSet keeps the input order and drops any duplicates after prefixing.
        Set<String> prefixedFields = new LinkedHashSet<>();
        for (String f : fields) {
            prefixedFields.add(prefixField(prefix, f));
        }
        return prefixedFields;
    }

    static String prefixField(String prefix, String field)
    {
        // Plain concatenation with no separator, and the field's own case is kept: Subscriber plus
        // insurancePlanType gives SubscriberinsurancePlanType.
        return prefix + field;
    }
}
