/*
 * Builds one patient or subscriber record from EDI segments in stages. populateFromSegInitial maps
 * the opening SBR or PAT segment and keeps a copy of its key info. populateFromSegMaster lets a
 * PAT segment in the subscriber loop add to the same record. populateFromSeg then takes later
 * segments, choosing the person name, amounts, adjustments, providers, payer and the other payer's
 * claim control number by loop and by where the segment sits relative to the opening one.
 * populateFromSeg compares against the stored opening segment, so populateFromSegInitial must run
 * first, and every element mapping goes through the one shared mapper.
 */
package hdi.model.patientsubscriber;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.InsurancePlanType;
import hdi.util.DateUtils;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;

/**
 * Represents either the patient or another insurance subscriber (for the case where the provided subscriber is not the patient)
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PatientSubscriber implements EdiEntity {

   /**
    * Copy of the opening segment's key info, set by populateFromSegInitial. populateFromSeg checks
    * its loop and parentage to decide which later segments belong to this record. It is null
    * before that call and in records made by the copy constructor.
    */
   @EdiElt.Exclude
   @Transient
   @JsonIgnore
   private EdiSeg seg; // the SBR or PAT seg interface

   /**
    * Shared by all instances and used for every element mapping in this class.
    */
   @EdiElt.Exclude
   @Transient
   public final static EdiObjectMapper<PatientSubscriber> mapper = new EdiObjectMapper<>();

   @EdiElt("payer_responsibility_sequence_number_code") private PayerRespSequenceType payerResponsibilitySequence;
   @EdiElt("individual_relationship_code") private RelationshipType relationshipType;
   @EdiElt("insured_group_or_policy_number") private String groupOrPolicyNumber;
   @EdiElt("insured_group_name") private String groupName;
   /**
    * Set through the claimFilingIndicatorCode(String) setter, which also derives insurancePlanType
    * from it.
    */
   private String claimFilingIndicatorCode;
   private InsurancePlanType insurancePlanType;

   @EdiElt.Exclude private OrgOrPerson person = null;
   /**
    * Either element name fills this one field, so it holds the insured's death date or the
    * patient's, depending on the segment mapped.
    */
   @EdiElt({"insured_individual_death_date", "patient_death_date"}) private LocalDate deathDate;
   private Integer weight;
   @EdiElt.Exclude private List<Adjustment> adjustments;
   private BigDecimal payerPaidAmount;
   private BigDecimal nonCoveredAmount;
   private BigDecimal remainingPatientLiabilityAmount;
   @EdiElt("other_payer_claim_control_number") private String payerClaimControlNumber;

   @EdiElt.Exclude private OrgOrPerson payer;
   @EdiElt.Exclude private List<OrgOrPerson> providers;

   /**
    * True only when the opening segment is an SBR. It allows a later PAT segment to be merged in,
    * and it tags the named person with the SUBSCRIBER role.
    */
   @EdiElt.Exclude @JsonIgnore private boolean isSubscriber;
   @EdiElt.Exclude @JsonIgnore	private String loop;

   /**
    * populateFromSeg pairs these loop ids: a record opened in the subscriber, other-subscriber or
    * patient loop takes its person only from the matching name loop.
    */
   public final static String SUBSCRIBER_LOOP = "2000B";
   public final static String SUBSCRIBER_NAME_LOOP = "2010BA";
   public final static String OTHER_SUBSCRIBER_LOOP = "2320";
   public final static String OTHER_SUBSCRIBER_NAME_LOOP = "2330A";
   public final static String OTHER_SUBSCRIBER_CHILD_LOOP_PREFIX = "2330";
   public final static String PATIENT_LOOP = "2000C";
   public final static String PATIENT_NAME_LOOP = "2010CA";

   /**
    * Setting the code here also derives the plan type, which keeps the two fields consistent.
    */
   public void claimFilingIndicatorCode(String claimFilingIndicatorCode) {
      this.claimFilingIndicatorCode = claimFilingIndicatorCode;
      this.insurancePlanType = InsurancePlanType.fromEdi(claimFilingIndicatorCode);
   }

   /**
    * Copy constructor. The person, the payer and both lists are shared with the source, not
    * duplicated, so a change made through one record shows in the other. seg is not copied, so it
    * is null in the copy.
    */
   public PatientSubscriber(PatientSubscriber otherPatientSubscriber) {
      this.payerResponsibilitySequence = otherPatientSubscriber.payerResponsibilitySequence;
      this.relationshipType = otherPatientSubscriber.relationshipType;
      this.groupOrPolicyNumber = otherPatientSubscriber.groupOrPolicyNumber;
      this.groupName = otherPatientSubscriber.groupName;
      this.claimFilingIndicatorCode = otherPatientSubscriber.claimFilingIndicatorCode;
      this.insurancePlanType = otherPatientSubscriber.insurancePlanType;
      this.person = otherPatientSubscriber.person;
      this.deathDate = otherPatientSubscriber.deathDate;
      this.weight = otherPatientSubscriber.weight;
      this.payer = otherPatientSubscriber.payer;
      this.payerPaidAmount = otherPatientSubscriber.payerPaidAmount;
      this.nonCoveredAmount = otherPatientSubscriber.nonCoveredAmount;
      this.remainingPatientLiabilityAmount = otherPatientSubscriber.remainingPatientLiabilityAmount;
      this.adjustments = otherPatientSubscriber.adjustments;
      this.providers = otherPatientSubscriber.providers;
      this.isSubscriber = otherPatientSubscriber.isSubscriber;
      this.payerClaimControlNumber = otherPatientSubscriber.payerClaimControlNumber;
      this.loop = otherPatientSubscriber.loop;
   }

   @Override
   public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
      // Maps the opening segment first, so the SBR default below only fills a relationship that
      // mapping left null.
      mapper.populate(this, seg);

      if (seg.isInType(SegmentType.SBR)) {
         isSubscriber = true;
         // When an SBR yields no relationship, it defaults to SELF, which nameAndRelationship then
         // leaves out of the name.
         if (relationshipType == null) relationshipType = RelationshipType.SELF;
      }
      // Only a clone of the key segment info is kept, for the loop and parentage checks in
      // populateFromSeg.
      this.seg = EdiSeg.cloneKeySegInfo(seg);
   }

   @Override
   public boolean populateFromSegMaster(EdiSeg seg, EdiParsingResults results) {
      // Accepts only a PAT segment in the subscriber loop, and only for a record opened by an SBR.
      // For example, a PAT in the patient loop, or any segment given to a non-subscriber record,
      // returns false and changes nothing.
      if (!isSubscriber || !seg.isInType(SegmentType.PAT) || !seg.isInLoop(SUBSCRIBER_LOOP)) return false;
      mapper.populate(this, seg);
      return true;
   }

   /**
    * Null when no person is set; otherwise DateUtils.age of the person's birth date as of the
    * given date.
    */
   public Integer age(LocalDate onThisDate) {
      Integer age = null;
      if (person != null) {
         age = DateUtils.age(person.birthDate(), onThisDate);
      }
      return age;
   }

   /**
    * Null without a person. When the relationship is set and is not SELF, its description is
    * joined to the full name through FormattingUtils.concat with " (" and ")". For example, a
    * CHILD record yields the name plus the Child description in parentheses.
    */
   public String nameAndRelationship() {
      if (person == null) return (null);
      String nameVal = name();
      if (relationshipType != null && relationshipType != RelationshipType.SELF) {
         nameVal = FormattingUtils.concat(nameVal, relationshipType().desc(), " (", ")");
      }
      return nameVal;
   }

   public String name() {
      if (person == null) return (null);
      return person.fullName();
   }

   @Override
   public String summaryString() {
      return nameAndRelationship();
   }

   @Override
   public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
      // The person is taken once, while still null, and only from an NM1 whose loop pairs with the
      // opening segment's loop. Any later matching NM1 leaves the first person in place.
      if (seg.isInType(SegmentType.NM1) && person == null
         && ((this.seg.isInLoop(SUBSCRIBER_LOOP) && seg.isInLoop(SUBSCRIBER_NAME_LOOP))
         || (this.seg.isInLoop(OTHER_SUBSCRIBER_LOOP) && seg.isInLoop(OTHER_SUBSCRIBER_NAME_LOOP))
         || (this.seg.isInLoop(PATIENT_LOOP) && seg.isInLoop(PATIENT_NAME_LOOP)))
         && seg.entity() instanceof OrgOrPerson) {
         person = (OrgOrPerson) seg.entity();
         // The role is set on the entity object itself, so it shows wherever that entity is
         // referenced.
         if (isSubscriber) person.entityRole(EntityRole.SUBSCRIBER);
      }

      // Only direct children of the opening segment are handled here. The branches are tested in
      // order and are exclusive: AMT fills the amounts, grouped adjustments are appended, provider
      // entities are collected, and a PAYER entity replaces any earlier payer. Entities with any
      // other role are ignored.
      if (this.seg.isParentOf(seg)) {
         if (seg.isInType(SegmentType.AMT)) {
            mapper.populate(this, seg);
         } else if (seg.entity() instanceof GroupedAdjustments) {
            GroupedAdjustments groupedAdjs = (GroupedAdjustments) seg.entity();
            // The lists are created on first use, so adjustments and providers stay null, not
            // empty, when no such child appears.
            if (adjustments == null) adjustments = new ArrayList<>();
            adjustments.addAll(groupedAdjs.adjustments());
         } else if (seg.entity() instanceof OrgOrPerson namedEntity && namedEntity.entityRole().isProvider()) {
            if (providers == null) providers = new ArrayList<>();
            providers.add(namedEntity);
         } else if (seg.entity() instanceof OrgOrPerson namedPayer && namedPayer.entityRole() == EntityRole.PAYER) {
            payer = namedPayer;
         }
      }
      // Unlike the block above, this accepts any descendant, not just a direct child, provided it
      // is a REF in loop 2330B.
      if (this.seg.isAncestorOf(seg) && seg.isInType(SegmentType.REF) && seg.isInLoop("2330B")) { // other payer's claim control number
         mapper.populate(this, seg);
      }
   }

   /**
    * Only the person is prepared; the payer and providers are left as they are.
    */
   public void prepForPersistence() {
      if (person != null) {
         person.prepForPersistence();
      }
   }

   @Override
   public void loop(String loop) {
      this.loop = loop;
   }

   @Override
   public String loop() {
      return loop;
   }

   @JsonIgnore
   public EdiSeg seg() {
      return this.seg;
   }

   @JsonIgnore
   public PayerRespSequenceType payerResponsibilitySequence() {
      return this.payerResponsibilitySequence;
   }

   @JsonIgnore
   public RelationshipType relationshipType() {
      return this.relationshipType;
   }

   @JsonIgnore
   public String groupOrPolicyNumber() {
      return this.groupOrPolicyNumber;
   }

   @JsonIgnore
   public String groupName() {
      return this.groupName;
   }

   @JsonIgnore
   public String claimFilingIndicatorCode() {
      return this.claimFilingIndicatorCode;
   }

   @JsonIgnore
   public InsurancePlanType insurancePlanType() {
      return this.insurancePlanType;
   }

   @JsonIgnore
   public OrgOrPerson person() {
      return this.person;
   }

   @JsonIgnore
   public LocalDate deathDate() {
      return this.deathDate;
   }

   @JsonIgnore
   public Integer weight() {
      return this.weight;
   }

   @JsonIgnore
   public List<Adjustment> adjustments() {
      return this.adjustments;
   }

   @JsonIgnore
   public BigDecimal payerPaidAmount() {
      return this.payerPaidAmount;
   }

   @JsonIgnore
   public BigDecimal nonCoveredAmount() {
      return this.nonCoveredAmount;
   }

   @JsonIgnore
   public BigDecimal remainingPatientLiabilityAmount() {
      return this.remainingPatientLiabilityAmount;
   }

   @JsonIgnore
   public String payerClaimControlNumber() {
      return this.payerClaimControlNumber;
   }

   @JsonIgnore
   public OrgOrPerson payer() {
      return this.payer;
   }

   @JsonIgnore
   public List<OrgOrPerson> providers() {
      return this.providers;
   }

   @JsonIgnore
   public boolean isSubscriber() {
      return this.isSubscriber;
   }

   @Override
   public String toString() {
      // Leaves out seg and loop.
      return "PatientSubscriber(payerResponsibilitySequence=" + this.payerResponsibilitySequence() + ", relationshipType=" + this.relationshipType() + ", groupOrPolicyNumber=" + this.groupOrPolicyNumber() + ", groupName=" + this.groupName() + ", claimFilingIndicatorCode=" + this.claimFilingIndicatorCode() + ", insurancePlanType=" + this.insurancePlanType() + ", person=" + this.person() + ", deathDate=" + this.deathDate() + ", weight=" + this.weight() + ", adjustments=" + this.adjustments() + ", payerPaidAmount=" + this.payerPaidAmount() + ", nonCoveredAmount=" + this.nonCoveredAmount() + ", remainingPatientLiabilityAmount=" + this.remainingPatientLiabilityAmount() + ", payerClaimControlNumber=" + this.payerClaimControlNumber() + ", payer=" + this.payer() + ", providers=" + this.providers() + ", isSubscriber=" + this.isSubscriber() + ")";
   }

   public PatientSubscriber() {
   }

   /**
    * Fluent setters return this for chaining and store the given object or list as is.
    */
   public PatientSubscriber person(OrgOrPerson person) {
      this.person = person;
      return this;
   }

   public PatientSubscriber adjustments(List<Adjustment> adjustments) {
      this.adjustments = adjustments;
      return this;
   }

   public PatientSubscriber payer(OrgOrPerson payer) {
      this.payer = payer;
      return this;
   }
}
