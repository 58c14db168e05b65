/*
 * Turns one parsed field, given by its name and raw value, into a typed qualifier. A run of name
 * tests picks the enum family, enumFromEdiCode looks the stripped value up in it, and an unknown
 * value is wrapped as a generic qualifier. Some tests also depend on the segment type, so the same
 * field name can resolve differently inside and outside CRC or BPR segments.
 */
package hdi.edi.qualifier;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiSeg;
import hdi.model.claim.ambulance.AmbulanceConditionCode;
import hdi.model.claim.ambulance.AmbulanceTransportReason;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.EntityType;
import hdi.model.orgperson.GenderType;
import hdi.model.orgperson.ProviderType;
import hdi.model.patientsubscriber.PayerRespSequenceType;
import hdi.model.patientsubscriber.RelationshipType;
import hdi.model.payment.AccountNumberQualifier;
import hdi.model.payment.AdjustmentGroup;
import hdi.model.payment.DfiQualifier;
import hdi.model.payment.PaymentMethodType;
import hdi.model.payment.TransactionHandlingCode;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class QualifierResolver {
    // maps a field name and its raw value to the matching qualifier enum, or to an EdiQualifierEnt when the code is unknown
    public EdiQualifier resolveEnums(EdiSeg seg,String name, Object rawVal) {
        // Only strings are resolved; any other value, including null, yields null.
        if (!(rawVal instanceof String)) {
            return null;
        }
        // Surrounding whitespace is stripped before any lookup, so " 22 " and "22" resolve alike.
        // The stripped text is also what an EdiQualifierEnt keeps.
        String rawStr = StringUtils.strip(rawVal.toString());
        EdiQualifier q = null;
        // These date and gender tests are separate ifs matched case-sensitively. The else-if chain
        // below still runs after them, so a later matching branch would replace their result.
        if (StringUtils.endsWithAny(name,"date_format","date_time_period_format","date_time_period_format_qualifier") ) {
            q = enumFromEdiCode(rawStr, DateFormatType::fromEdi);
        }
        if (StringUtils.endsWithAny(name,"date_time_qualifier")){
            q = enumFromEdiCode(rawStr,DateType::fromEdi);
        }
        if (StringUtils.endsWith(name, "gender_code")) {
            // patient gender code
            q = enumFromEdiCode(rawStr, GenderType::fromEdi);

        }
        // From here only the first matching branch is taken, so order decides overlaps. For
        // example, "hierarchical_level_code" with "22" yields SUBSCRIBER_HIER, and with "99" an
        // EdiQualifierEnt holding "99".
        if (StringUtils.endsWith(name,"individual_relationship_code")) {
            // pat relationship code
            q = enumFromEdiCode(rawStr,RelationshipType::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase("Identification_Code_Qualifier",name)) {
            // entity id qual
            q= enumFromEdiCode(rawStr,IdentificationType::fromEdi);
        }
        else if(StringUtils.equalsIgnoreCase("Entity_Type_Qualifier",name)) {

            // person or organization qualifier
            q=enumFromEdiCode(rawStr, EntityType::fromEdi);
        }
        else if (StringUtils.equalsAnyIgnoreCase(name,"Entity_Identifier_Code")) {
            // entity identifier code
            q=enumFromEdiCode(rawStr,EntityRole::fromEdi);

        }
        else if (StringUtils.equalsAnyIgnoreCase(name,"Reference_Identification_Qualifier","receiver_id_qualifier","reference_id_qualifier")) {
            // reference id qualifier
            q=enumFromEdiCode(rawStr,ReferenceType::fromEdi);

        }
        else if (StringUtils.equalsIgnoreCase("payer_responsibility_sequence_number_code",name)) {
            q=enumFromEdiCode(rawStr,PayerRespSequenceType::fromEdi);
        }
        else if (StringUtils.containsIgnoreCase(name,"unit_or_basis_for_measurement") ) {
            q=enumFromEdiCode(rawStr,UnitType::fromEdi);
        }
        else if (StringUtils.containsIgnoreCase(name,"adjustment_group_code")) {
            q=enumFromEdiCode(rawStr,AdjustmentGroup::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase("ambulance_transport_reason_code",name)) {
            q=enumFromEdiCode(rawStr,AmbulanceTransportReason::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase("diagnosis_type_code",name)) {
            q=enumFromEdiCode(rawStr,DiagType::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase("hierarchical_level_code",name)) {
            q=enumFromEdiCode(rawStr,HierarchicalLevelType::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase("hierarchical_child_code",name)) {
            q=enumFromEdiCode(rawStr,HierarchicalChildType::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase("provider_code",name)) {
            q=enumFromEdiCode(rawStr,ProviderType::fromEdi);
        }
        else if (StringUtils.equalsIgnoreCase(name,"transaction_set_identifier_code")) {
            q=enumFromEdiCode(rawStr, TransactionSetType::fromEdi);
        }
        else if (StringUtils.equalsAnyIgnoreCase(name,"claim_or_encounter_id","transaction_type_code")) {
            q=enumFromEdiCode(rawStr,ClaimOrEncounterIdentifierType::fromEdi);
        }
        else if(seg.isInType(SegmentType.CRC) && StringUtils.containsIgnoreCase(name,"condition_code")) {
            q=enumFromEdiCode(rawStr,AmbulanceConditionCode::fromEdi);
        }
        else if (seg.isInType(SegmentType.BPR) && StringUtils.equalsIgnoreCase(name,"transaction_handling_code")) {
            q=enumFromEdiCode(rawStr,TransactionHandlingCode::fromEdi);
        }
        else if(seg.isInType(SegmentType.BPR) && StringUtils.startsWithIgnoreCase(name, "dfi_id_number_qualifier")) {
            q = enumFromEdiCode(rawStr, DfiQualifier::fromEdi);
        }
        else if(StringUtils.startsWithIgnoreCase(name,"acct_number_qualifier")) {
            q=enumFromEdiCode(rawStr,AccountNumberQualifier::fromEdi);
        }
        else if (StringUtils.startsWithIgnoreCase(name,"payment_method_code")) {
            q=enumFromEdiCode(rawStr, PaymentMethodType::fromEdi);
        }
        else if(StringUtils.equalsAnyIgnoreCase(name,"qualifier_code","qualifier","code_list_qualifier_code","code_list_qualifier","product_service_id_qualifier")
            || StringUtils.endsWithIgnoreCase(name,"product_or_service_id_qualifier")
        ) {
            // procedure, drug, UB or diagnosis code qualifier
            q= ProcType.fromEdi(rawStr);
            // The generic qualifier names try four families in turn and keep the first hit, so a
            // code known to both ProcType and DiagType resolves as ProcType. These calls skip
            // enumFromEdiCode, so an unknown code here stays null.
            if (q == null) {
                q=DrugIdentificationType.fromEdi(rawStr);
            }
            if (q == null) {
                q=UbCodeType.fromEdi(rawStr);
            }
            if (q == null) {
                q=DiagType.fromEdi(rawStr);
            }
        }

        // Null when no name test matched, or when the qualifier cascade found nothing.
        return q;
    }
    /**
     * The function must return null for an unknown code; that null becomes an EdiQualifierEnt that
     * keeps the stripped raw code as its value.
     */
    private EdiQualifier enumFromEdiCode(String ediCode, Function<String,EdiQualifier> enumFromCodeFun){
        EdiQualifier q=enumFromCodeFun.apply(ediCode);
        if(q==null){
            return new EdiQualifierEnt(ediCode);
        }
        return q;
    }
}
