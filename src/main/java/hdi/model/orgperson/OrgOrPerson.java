/*
 * Models an organization or person taken from EDI segments. populateFromSegInitial fills fields
 * from the name segment through the shared mapper and keeps a key-info clone of that segment in
 * seg. For a billing provider, it also takes the taxonomy from earlier PRV segments.
 * populateFromSeg handles later segments and attaches contacts, references, tax id, demographics
 * and address only when they sit under the stored segment, so it needs populateFromSegInitial to
 * have run first. prepForPersistence must run before storage to fill idName, idNameRole and
 * searchWords. Equality uses only role, identifier and last or organization name.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.edient.Reference;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ReferenceType;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@Accessors(fluent = true)
public class OrgOrPerson implements EdiEntity {
    public static EdiObjectMapper<OrgOrPerson> mapper = new EdiObjectMapper<>();
    @EdiElt("entity_identifier_code")
    @EqualsAndHashCode.Include
    private EntityRole entityRole;

    @EdiElt("entity_type_qualifier")
    private EntityType entityType;

    @EdiElt("identification_code_qualifier")
    private IdentificationType identificationType;

    /**
     * Any of these element names fills identifier, so different segment layouts land in one field.
     */
    @EdiElt({"identification_code", "identifier", "id_code", "Payer_Identifier", "corrected_priority_payer_id",
            "cob_carrier_identifier", "corrected_insurer_identifier"})
    @EqualsAndHashCode.Include
    private String identifier;

    /**
     * Set only from a REF of type TAX_ID, EIN or SSN in populateFromSeg; a later such REF
     * overwrites an earlier one.
     */
    @EdiElt.Exclude /* populated in code */
    private String taxId;

    // the order is somewhat important here; this will "map" any of these in this order.  So the first N1 name which is going to be the "main" org/person
    // name will be used, regardless of type.
    @EdiElt({"last_or_organizational_name", "last_or_organization_name", "last_name", "pay_to_address_name", "receiver_name", "payer_name",
            "payee_name", "subscriber_name", "laboratory_or_facility_name", "cob_carrier_name", "corrected_priority_payer_name"})
    @EqualsAndHashCode.Include
    private String lastNameOrOrgName;

    private String firstName;

    @EdiElt({"middle_name", "middle_name_or_initial"})
    private String middleName;

    private LocalDate birthDate;

    @EdiElt("gender_code")
    private GenderType gender;

    private Address address;
    // e.g., 363LP0400X
    @JsonIgnore
    private String taxonomyCode;
    @EdiElt.Exclude /* populated in code */
    @ToString.Exclude
    private CodeEntity providerTaxonomy;

    private List<ContactInfo> contacts;

    private List<Reference> additionalIds;

    /**
     * Both this and idNameRole are derived values written by prepForPersistence; they are kept for
     * storage but left out of JSON.
     */
    @JsonIgnore
    @ToString.Exclude
    private String idName;
    @JsonIgnore
    @ToString.Exclude
    private String idNameRole;
    /**
     * Replaced wholesale by createSearchWords during prepForPersistence.
     */
    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    private Set<String> searchWords = new HashSet<>();
    @EdiElt.Exclude
    @JsonIgnore
    private int lineCount = 0;

    /**
     * Key-info clone of the segment that started this entity; populateFromSeg compares its loop
     * and parentage against each later segment and dereferences it, as does summaryStringAsParent.
     */
    @EdiElt.Exclude /* populated in  code */
    @Transient // used by object mapper, but we don't store this
    @JsonIgnore
    @ToString.Exclude
    private EdiSeg seg;
    @EdiElt.Exclude /* populated in code */
    @Transient // we do not store this (yet)
    @JsonIgnore
    @ToString.Exclude
    private String loop;

    public static final String BILLING_PROV_LOOP = "2000A";

    /**
     * Field-by-field copy in which address, providerTaxonomy, contacts and additionalIds are
     * shared by reference, so adding to a list through one copy shows in the other; seg is not
     * copied and searchWords starts empty.
     */
    public OrgOrPerson(OrgOrPerson anotherOrgOrPerson) {
        this.entityRole = anotherOrgOrPerson.entityRole;
        this.entityType = anotherOrgOrPerson.entityType;
        this.identificationType = anotherOrgOrPerson.identificationType;
        this.identifier = anotherOrgOrPerson.identifier;
        this.taxId = anotherOrgOrPerson.taxId;
        this.lastNameOrOrgName = anotherOrgOrPerson.lastNameOrOrgName;
        this.firstName = anotherOrgOrPerson.firstName;
        this.middleName = anotherOrgOrPerson.middleName;
        this.birthDate = anotherOrgOrPerson.birthDate;
        this.gender = anotherOrgOrPerson.gender;
        this.address = anotherOrgOrPerson.address;
        this.taxonomyCode = anotherOrgOrPerson.taxonomyCode;
        this.providerTaxonomy = anotherOrgOrPerson.providerTaxonomy;
        this.contacts = anotherOrgOrPerson.contacts;
        this.additionalIds = anotherOrgOrPerson.additionalIds;
        this.idName = anotherOrgOrPerson.idName;
        this.idNameRole = anotherOrgOrPerson.idNameRole;
        this.lineCount = anotherOrgOrPerson.lineCount;
        this.loop = anotherOrgOrPerson.loop;
    }



    /**
     * Falls back to the first additional reference's identification when no identifier was mapped;
     * methods that read the field directly, such as getIdAndName and createSearchWords, do not see
     * this fallback.
     */
    public String identifier() {
        if (identifier == null && additionalIds != null && !additionalIds.isEmpty()) {
            return additionalIds.get(0).identification();
        }
        return identifier;
    }

    /**
     * Returns the identification type's short description, which may itself be null, or "ID" when
     * no type is set; friendlyIdType also falls back when that description is null.
     */
    public String idLabel() {
        String idLabel = "ID";

        if (identificationType != null) {
            idLabel = identificationType().shortDesc();
        }

        return idLabel;
    }

    /**
     * Joins the identifier and the name, with " - " as the separator before the name.
     */
    @JsonIgnore
    public String getIdAndName() {
        String nm = "";
        nm = FormattingUtils.concat(nm, identifier, "");
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, " - ");
        return nm;
    }

    /**
     * Like getIdAndName, plus the role's short description in parentheses; entityRole must be
     * non-null or this throws NullPointerException.
     */
    private String prepIdAndNameAndRole() {
        String nm = "";
        nm = FormattingUtils.concat(nm, identifier, "");
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, " - ");
        nm = FormattingUtils.concat(nm, entityRole.shortDesc(), " (", ")");
        return nm;
    }

    /**
     * Same as prepIdAndNameAndRole but with the role's long description.
     */
    @JsonIgnore
    public String getIdAndNameAndRoleDesc() {
        String nm = "";
        nm = FormattingUtils.concat(nm, identifier, "");
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, " - ");
        nm = FormattingUtils.concat(nm, entityRole.desc(), " (", ")");
        return nm;
    }

    /**
     * Builds "last, first middle" from whichever parts are set.
     */
    public String fullName() {
        String nm = "";
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, "");
        nm = FormattingUtils.concat(nm, firstName, ", ");
        nm = FormattingUtils.concat(nm, middleName, " ");
        return nm;
    }

    /**
     * Prefixes the summary with the segment's friendly name minus a trailing "Name", so a friendly
     * name "PayerName" gives "Payer: " followed by the summary; needs seg to be set.
     */
    @Override
    public String summaryStringAsParent() {
        String s = summaryString();
        String pref = seg.friendlyName();
        // drop the trailing "Name" from the segment's friendly name
        pref = StringUtils.removeEnd(pref, "Name");
        if (StringUtils.isNotBlank(pref)) {
            s = pref + ": " + s;
        }
        return s;
    }

    /**
     * Runs once on the entity's opening segment; later segments go to populateFromSeg.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {

        // TODO: combine the two maps into single method
        mapper.populate(this, seg);

        // note: currently this doesn't check for lists; in that case, we would add to each
        // but really for these guys, only one should be present at a time
        if (seg.isInType(SegmentType.N1)) {
            // Assigned after the mapper runs, so an N1 segment is always treated as a business
            // whatever the mapper set.
            entityType = EntityType.BUSINESS;
        }

        // A generic "name" element, when present, overrides any name the mapper already set.
        Elt nameElt = seg.eltSet().eltByName("name");
        if (nameElt != null) { // NOTE: this can come w/ qualifier i.e., %2%name so it looks like "identifier"
            lastNameOrOrgName = nameElt.valAsStr();
        }

        // need to populate provider taxonomy code for the billing provider
        if (entityRole == EntityRole.BILLING_PROVIDER) {
            // Sibling PRV segments are found through the parent, and only those earlier in the
            // transaction count; addCodeEntityForSeg keeps the last taxonomy it is given.
            EdiSeg parent = seg.parentSeg();
            if (parent != null) {

                List<EdiSeg> prvSegs = parent.findChildSegs(SegmentType.PRV);
                for (EdiSeg prvSeg : prvSegs) {
                    // only PRV segments that come before this one
                    if (seg.indexWithinTran() > prvSeg.indexWithinTran()) {
                        prvSeg.codeEntityConsumer(this::addCodeEntityForSeg);
                    }
                }
            }
        }

        // Stored last, after all fields are mapped; populateFromSeg relies on it for loop and
        // parent checks.
        this.seg = EdiSeg.cloneKeySegInfo(seg);

    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Accepts DMG, PRV, REF and PER only from the same loop as the stored segment, only when
        // that loop does not end in "00" (so "2000A" is rejected and "2010AA" passes), and only
        // when the stored segment is the parent.
        if (seg.isInType(SegmentType.DMG, SegmentType.PRV, SegmentType.REF, SegmentType.PER) && StringUtils.equals(seg.loop(), this.seg.loop()) && !StringUtils.endsWith(seg.loop(), "00") && this.seg.isParentOf(seg)) {
            if (seg.entity() instanceof ContactInfo) {
                ContactInfo contactInfo = (ContactInfo) seg.entity();
                if (contacts == null) {
                    contacts = new ArrayList<>();
                }
                contacts.add(contactInfo);
            } else if (seg.entity() instanceof Reference && StringUtils.endsWithAny(seg.name(), "additional_identification", "additional_payer_identification", "additional_identification", "tax_identification", "upin_license_information", "secondary_identification", "secondary_identifier")) {
                // REF
                Reference reference = (Reference) seg.entity();
                // Tax-type references fill taxId and are kept out of additionalIds.
                if (reference.type() == ReferenceType.TAX_ID || reference.type() == ReferenceType.EIN || reference.type() == ReferenceType.SSN) {
                    taxId = reference.identification();
                } else {
                    if (additionalIds == null) {
                        additionalIds = new ArrayList<>();
                    }
                    // Kept in arrival order; the first one is what identifier() falls back to.
                    additionalIds.add(reference);
                }
            } else {
                // DMG and anything not caught above are mapped onto the fields directly.
                mapper.populate(this, seg);

                // Rendering and attending providers take their taxonomy from their own PRV,
                // whereas a billing provider gets it in populateFromSegInitial.
                if (seg.isInType(SegmentType.PRV)
                        && (entityRole == EntityRole.RENDERING || entityRole == EntityRole.ATTENDING)) {

                    seg.codeEntityConsumer(this::addCodeEntityForSeg);
                }

            }
        } else if (seg.isInType(SegmentType.N3, SegmentType.N4)) {
            // only populate address where addrs are expected; for patient, everything is always woven into single patient "loop"
            if (this.seg.isParentOf(seg)) {
                // The cast requires an N3/N4 entity to be an Address; both segments merge into one
                // Address so street and city/state end up together.
                Address addr = (Address) seg.entity();
                if (addr != null) {
                    if (address == null) {
                        address = new Address();
                    }
                    address.populate(addr);
                }
            }
        }
    }

    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        // Ignores code entities of any other subtype.
        if (codeEntity.subType().equals(ReferenceType.PROVIDER_TAXONOMY)) {
            providerTaxonomy = codeEntity; // though we set this also during the initial population, it's going to be the same
        }
    }

    /**
     * Falls back to "ID" when there is no type or when the type has no short description.
     */
    public String friendlyIdType() {
        String idTypeS = "ID";
        if (identificationType() != null && identificationType().shortDesc() != null) {
            idTypeS = identificationType().shortDesc();
        }
        return idTypeS;
    }

    public CodeEntity providerTaxonomy() {
        return providerTaxonomy;
    }

    /**
     * Needs entityRole set, since both the role string and the search words read it.
     */
    public void prepForPersistence() {
        idName = getIdAndName();
        idNameRole = prepIdAndNameAndRole();
        searchWords = createSearchWords();
    }

    /**
     * Tokenizes the text fields, adds the identifier under an NPI or ID prefix, then adds words
     * from the address, taxonomy, contacts and the raw additional ids, which get no prefix; the
     * local set shadows the field and is only stored by prepForPersistence.
     */
    public Set<String> createSearchWords() {
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(lastNameOrOrgName, firstName, identifier,
                entityRole.desc(), entityRole.shortDesc(), taxonomyCode, taxId,
                gender != null ? gender.desc() : null);

        if (identifier != null) {
            SearchWordsPrefix prefix = SearchWordsPrefix.ID;
            if (identificationType == IdentificationType.NPI) {
                prefix = SearchWordsPrefix.NPI;
            }
            SearchWordsUtils.addWordWithPrefix(searchWords, prefix, identifier);
        }

        if (address != null) {
            searchWords.addAll(address.prepSearchWords());
        }

        if (providerTaxonomy != null) {
            searchWords.addAll(providerTaxonomy.prepSearchWords());
        }

        if (additionalIds != null) {
            searchWords.addAll(additionalIds.stream().map(Reference::identification).collect(Collectors.toSet()));
        }

        if (contacts != null) {
            for (ContactInfo contactInfo : contacts) {
                searchWords.addAll(contactInfo.prepSearchWords());
            }
        }

        return searchWords;

    }

    @Override
    public void loop(String loop) {
        this.loop = loop;
    }

    @Override
    public String loop() {
        return loop;
    }
}
