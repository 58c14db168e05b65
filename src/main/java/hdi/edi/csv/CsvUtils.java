package hdi.edi.csv;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Reference;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.ContactNumber;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Fills in empty placeholder objects so the CSV column layout stays the same whether or not values
 * are present.
 */
public class CsvUtils {
    static OrgOrPerson prepProvider(@NotNull ProviderHolder providerHolder, @NotNull EntityRole entityRole)
    {
        return prepOrgOrPerson(providerHolder.getProvider(entityRole), entityRole);
    }

    /**
     * Works on new OrgOrPerson(orgOrPerson) instead of the argument itself. entityRole must not be
     * null when the object has no role, or role.oneOf below fails.
     */
    static OrgOrPerson prepOrgOrPerson(OrgOrPerson orgOrPerson, EntityRole entityRole)
    {
        if (orgOrPerson == null) {
            orgOrPerson = new OrgOrPerson();
            orgOrPerson.entityRole(entityRole);
        } else {
            orgOrPerson = new OrgOrPerson(orgOrPerson);

            if (orgOrPerson.entityRole() == null) {
                // Set the entity role if necessary
                orgOrPerson.entityRole(entityRole);
            }
        }

        if (orgOrPerson.address() == null) {
            // Ensure that an Address object is always present
            orgOrPerson.address(new Address());
        }

        EntityRole role = orgOrPerson.entityRole();

        // Only these roles get a placeholder additional id.
        if (role.oneOf(EntityRole.PAYER, EntityRole.PAYEE, EntityRole.RENDERING, EntityRole.BILLING_PROVIDER, EntityRole.REFERRING,
                EntityRole.SERVICE_FACILITY, EntityRole.SUPERVISING, EntityRole.PURCHASE_SERVICE, EntityRole.ORDERING)) {
            CsvUtils.prepOrgOrPersonWithAdditionalIds(orgOrPerson);
        }

        if (role.oneOf(EntityRole.PAYER, EntityRole.BILLING_PROVIDER, EntityRole.SERVICE_FACILITY, EntityRole.ORDERING)) {
            CsvUtils.prepContactInfo(orgOrPerson);
        }

        // Taxonomy is prepared only for billing and rendering providers.
        if (role.oneOf(EntityRole.BILLING_PROVIDER, EntityRole.RENDERING)) {
            CodeEntity taxonomy = CsvUtils.prepCodeEnt(orgOrPerson.providerTaxonomy(), PrimaryCodeType.PROVIDER_TAXONOMY);
            orgOrPerson.providerTaxonomy(taxonomy);
        }

        return orgOrPerson;
    }

    /**
     * Adds a single ContactInfo object to orgOrPerson if there is no contact present. Also, adds a single
     * ContactNumber to the first ContactInfo if it has none.
     * This ensures that the columns there are printed, even if there are no values.
     */
    private static void prepContactInfo(@NotNull OrgOrPerson orgOrPerson)
    {
        orgOrPerson.contacts(prepList(orgOrPerson.contacts(), new ContactInfo()));

        // get(0) cannot fail here, because prepList never returns an empty list.
        ContactInfo contact = orgOrPerson.contacts().get(0);
        contact.contactNumbers(prepList(contact.contactNumbers(), new ContactNumber()));
    }

    private static void prepOrgOrPersonWithAdditionalIds(@NotNull OrgOrPerson orgOrPerson)
    {
        orgOrPerson.additionalIds(prepReferenceList(orgOrPerson.additionalIds()));
    }

    public static List<Reference> prepReferenceList(List<Reference> references)
    {
        // A new Reference is created on each call, so placeholders are never shared between lists.
        return prepList(references, new Reference());
    }

    /**
     * Prepares a list for output by copying it, or creating it, and adding obj if the list is empty.
     * @param list The existing list to prepare
     * @param obj The object that will be added to the list if it is empty
     * @return a new list, containing obj if the original list was null or empty
     */
    public static <T> List<T> prepList(List<T> list, T obj)
    {
        // This always returns a new list, even when the input already has elements. obj is added
        // only when the result is empty.
        if (list == null)
            list = new ArrayList<>();
        else
            list = new ArrayList<>(list);

        if (list.isEmpty()) {
            list.add(obj);
        }

        return list;
    }


    static String codeFromCodeEnt(CodeEntity codeEnt)
    {
        return codeEnt != null ? codeEnt.code() : null;
    }

    public static List<CodeEntity> prepCodeEnts(List<CodeEntity> inputCodeEnts, PrimaryCodeType type)
    {
        CodeEntity codeEnt = prepCodeEnt(null, type); // template to use if inputCodeEnts is null or empty
        return prepList(inputCodeEnts, codeEnt);
    }

    public static CodeEntity prepCodeEnt(CodeEntity codeEnt, PrimaryCodeType type)
    {
        if (codeEnt == null) {
            codeEnt = new CodeEntity(type);
        } else {
            codeEnt = new CodeEntity(codeEnt);
        }

        if (codeEnt.type() == null)
            codeEnt.type(type);

        // Codes asked for as procedures get one empty modifier when they have none.
        if (type == PrimaryCodeType.PROCEDURE) {
            codeEnt.modifiers(CsvUtils.prepList(codeEnt.modifiers(), new CodeEntity()));
        }

        return codeEnt;
    }

    /**
     * Converts a comma-separated list of fields into a Set<String> of field names
     */
    public static Set<String> stringListToSet(String stringList)
    {
        // Empty tokens are dropped and each name is stripped, so " a ,,b " becomes the ordered set
        // [a, b]. Duplicates collapse.
        String[] fields = StringUtils.split(stringList, ',');
        Set<String> fieldSet = new LinkedHashSet<>();
        for (String f : fields) {
            fieldSet.add(StringUtils.strip(f));
        }
        return fieldSet;
    }
}
