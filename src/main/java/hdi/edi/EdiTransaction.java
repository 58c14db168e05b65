/*
 * Models one X12 transaction set, filled in from parsed segments in two phases.
 * populateFromSegInitial must run first, with the opening segment: it maps that segment's elements
 * onto fields through the shared EdiObjectMapper, derives transactionType when it is an ST
 * segment, copies the file info and keeps a key-info clone of the segment. Each later
 * populateFromSeg call uses that clone to map only child DTM, BHT, BPR, TRN and GS segments, and
 * takes sender and receiver from NM1/N1 entities in loops 1000A and 1000B. Equality and hashing
 * rest on id, control number and transaction type alone.
 */
package hdi.edi;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static hdi.edi.legacyparser.SegmentType.BHT;
import static hdi.edi.legacyparser.SegmentType.BPR;
import static hdi.edi.legacyparser.SegmentType.DTM;
import static hdi.edi.legacyparser.SegmentType.GS;
import static hdi.edi.legacyparser.SegmentType.N1;
import static hdi.edi.legacyparser.SegmentType.NM1;
import static hdi.edi.legacyparser.SegmentType.ST;
import static hdi.edi.legacyparser.SegmentType.TRN;
import static hdi.util.FormattingUtils.concat;
import static org.apache.commons.lang3.StringUtils.startsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.substringBefore;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.TransactionType;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.PaymentMethodType;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

/**
 * Represents an x12 Transaction
 */
@JsonAutoDetect(fieldVisibility = ANY)
public class EdiTransaction implements EdiEntity {
	private static final Logger log = LoggerFactory.getLogger(EdiTransaction.class);

	/**
	 * Defaults to a fresh ObjectId's 24-character hex string, so each new transaction has its own
	 * id until id(String) replaces it.
	 */
	@EdiElt.Exclude
	private String id = ObjectId.get().toHexString();
	/**
	 * Excluded from persistence, from JSON and from element mapping; a setter below can swap in a
	 * different list.
	 */
	@Transient
	@EdiElt.Exclude
	@JsonIgnore
	private List<EdiSeg> ediSegs = new ArrayList<>();

	/**
	 * A single static mapper is shared by every transaction; populate uses the EdiElt names on the
	 * fields to place segment element values.
	 */
	@Transient
	@EdiElt.Exclude
	public static final EdiObjectMapper<EdiTransaction> mapper = new EdiObjectMapper<>();

	// ST02:
	private String controlNumber;

	// GS06:
	private String groupControlNumber;

	/**
	 * Set from ST01 and ST03 by populateFromSegInitial, or directly through the fluent setter.
	 */
	private TransactionType transactionType;

	// GS04:
	@EdiElt("production_date")
	private LocalDate productionDate;
	// BHT03
	private String originatorApplicationTransactionId;

	// BHT04:
	@EdiElt({"transaction_set_creation_date", "creation_date", "creationDate"})
	private LocalDate creationDate;
	// BHT05
	@EdiElt("transaction_set_creation_time")
	private LocalTime creationTime;
	// BHT06
	@EdiElt("transaction_type_code")
	private ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType;

	// For 835
	// BPR02
	@EdiElt("total_actual_provider_payment_amt")
	private BigDecimal totalPaymentAmount;
	// BPR03:
	private String creditOrDebitFlagCode;
	// BPR04:
	@EdiElt("payment_method_code")
	private PaymentMethodType paymentMethodType;
	@EdiElt("receiver_or_provider_acct_number")
	private String receiverAccountNumber;
	// BPR16:
	@EdiElt("check_issue_or_eft_effective_date")
	private LocalDate paymentDate;
	// TRN02:
	private String checkOrEftTraceNumber;
	// TRN03:
	private String payerIdentifier;


	// When we were created
	@JsonIgnore
	private LocalDateTime createTimestamp = LocalDateTime.now();

	// ST01: e.g. 837, 835
	private String transactionSetIdentifierCode;
	// ST03: Determines implementation version
	private String implementationConventionReference;

	/**
	 * Key-info clone of the opening segment; populateFromSeg tests later segments against it, so
	 * it must be set before any populateFromSeg call.
	 */
	@EdiElt.Exclude
	@Transient
	@JsonIgnore
	private EdiSeg seg;

	/**
	 * A copy of the parsing results' file info with its source and id cleared; it stays null when
	 * populateFromSegInitial gets null results.
	 */
	private FileInfo fileInfo;

	/**
	 * Set only from an OrgOrPerson entity of an NM1 or N1 segment in a loop starting with 1000A,
	 * or through the setter.
	 */
	@EdiElt.Exclude
	private OrgOrPerson sender;
	@EdiElt.Exclude
	private OrgOrPerson receiver;

	/**
	 * Returns null when there is no creation date; a date with no BHT05 time is taken at midnight,
	 * 00:00:00.
	 */
	public LocalDateTime getCreationDateTime() {
		if (creationDate == null) return null;
		LocalTime timeToUse = creationTime;
		if (timeToUse == null) timeToUse = LocalTime.of(0,0,0);
		return LocalDateTime.of(creationDate, timeToUse);
	}

	/**
	 * Set pojo object properties for properties at top level
	 * @param seg Segment extracted from input edi file.
	 * @param results Parsing results with file info
	 */
	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		// Mapping runs before the ST check because fromStElements reads
		// transactionSetIdentifierCode and implementationConventionReference after this populate
		// call.
		mapper.populate(this, seg);
		if (seg.type() == ST) {
			transactionType = TransactionType.fromStElements(transactionSetIdentifierCode, implementationConventionReference);
		}
		// Copying into a new FileInfo before clearing fileSource and id leaves the results' own
		// file info object untouched.
		if (results != null) {
			fileInfo = new FileInfo(results.fileInfo());
			fileInfo.fileSource(null);
			fileInfo.id(null);
		}
		this.seg = EdiSeg.cloneKeySegInfo(seg);
	}
	@Override
	public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
		// A DTM, BHT, BPR, TRN or GS segment that is not a child of the opening segment is
		// ignored. An NM1 or N1 segment fails the type test here and falls through to the branch
		// below.
		if (this.seg.isParentOf(seg) && seg.isInType(DTM, BHT, BPR, TRN, GS)) {
			mapper.populate(this, seg);
		} else if (seg.isInType(NM1, N1)) {
			EdiEntity ent = seg.entity();
			if (ent instanceof OrgOrPerson namedEntity) {
				// The loop match is case-insensitive and by prefix, so both "1000A" and "1000a"
				// qualify. Entities in any other loop, and entities that are not OrgOrPerson, are
				// dropped.
				if (startsWithIgnoreCase(seg.loop(), "1000A")) {
					this.sender = namedEntity;
				} else if (startsWithIgnoreCase(seg.loop(), "1000B")) {
					this.receiver = namedEntity;
				}
			}
		}
	}

	/**
	 * Get standard code type field, e.g., 005010 from version 005010X221A1
	 */
	public String ediVersion() {
		// substringBefore cuts at the first "X" and returns the whole string when there is none,
		// so "005010" stays "005010".
		if (this.implementationConventionReference != null) {
			return substringBefore(this.implementationConventionReference, "X");
		}
		return null;
	}

	@Override
	public String summaryStringAsParent() {
		// Produces text such as "Transaction 0001 Type: <description>", with "Created: <time>"
		// appended only when the formatted creation time is non-null.
		String s = "Transaction";
		s = concat(s, controlNumber, " ");
		s = concat(s, "Type:", " ");
		s = concat(s, transactionType.description(), " ");
		String tranCreateTime = FormattingUtils.formatDateTimeShort(getCreationDateTime());
		if (tranCreateTime != null) {
			s = concat(s, "Created:", " ");
			s = concat(s, tranCreateTime, " ");
		}
		return s;
	}

	public String id() {
		return id;
	}

	public List<EdiSeg> ediSegs() {
		return ediSegs;
	}

	public String controlNumber() {
		return controlNumber;
	}

	public String groupControlNumber() {
		return groupControlNumber;
	}

	public TransactionType transactionType() {
		return transactionType;
	}

	public LocalDate productionDate() {
		return productionDate;
	}

	public String originatorApplicationTransactionId() {
		return originatorApplicationTransactionId;
	}

	public LocalDate creationDate() {
		return creationDate;
	}

	public LocalTime creationTime() {
		return creationTime;
	}

	public ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType() {
		return claimOrEncounterIdentifierType;
	}

	public BigDecimal totalPaymentAmount() {
		return totalPaymentAmount;
	}

	public String creditOrDebitFlagCode() {
		return creditOrDebitFlagCode;
	}

	public PaymentMethodType paymentMethodType() {
		return paymentMethodType;
	}

	public String receiverAccountNumber() {
		return receiverAccountNumber;
	}

	public LocalDate paymentDate() {
		return paymentDate;
	}

	public String checkOrEftTraceNumber() {
		return checkOrEftTraceNumber;
	}

	public String payerIdentifier() {
		return payerIdentifier;
	}

	public LocalDateTime createTimestamp() {
		return createTimestamp;
	}

	public String transactionSetIdentifierCode() {
		return transactionSetIdentifierCode;
	}

	public String implementationConventionReference() {
		return implementationConventionReference;
	}

	public EdiSeg seg() {
		return seg;
	}

	public FileInfo fileInfo() {
		return fileInfo;
	}

	public OrgOrPerson sender() {
		return sender;
	}

	public OrgOrPerson receiver() {
		return receiver;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only id, controlNumber and transactionType, so two transactions with different
		// payment or date fields can still be equal.
		if (o == this) {
			return true;
		}
		if (!(o instanceof EdiTransaction other)) {
			return false;
		}
		// canEqual lets a subclass refuse equality with this class, keeping equals symmetric when
		// a subclass overrides it.
		if (!other.canEqual(this)) {
			return false;
		}
		Object thisId = id();
		Object otherId = other.id();
		if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
			return false;
		}
		Object thisControlNumber = controlNumber();
		Object otherControlNumber = other.controlNumber();
		if (thisControlNumber == null ? otherControlNumber != null : !thisControlNumber.equals(otherControlNumber)) {
			return false;
		}
		Object thisTransactionType = transactionType();
		Object otherTransactionType = other.transactionType();
		if (thisTransactionType == null ? otherTransactionType != null
				: !thisTransactionType.equals(otherTransactionType)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof EdiTransaction;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, using 59 as the multiplier and 43 for a null
		// field, so equal transactions hash alike.
		final int PRIME = 59;
		int result = 1;
		Object id = id();
		result = result * PRIME + (id == null ? 43 : id.hashCode());
		Object controlNumber = controlNumber();
		result = result * PRIME + (controlNumber == null ? 43 : controlNumber.hashCode());
		Object transactionType = transactionType();
		result = result * PRIME + (transactionType == null ? 43 : transactionType.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "EdiTransaction(id=" + id() + ", controlNumber=" + controlNumber() + ", groupControlNumber="
				+ groupControlNumber() + ", transactionType=" + transactionType() + ", productionDate="
				+ productionDate() + ", originatorApplicationTransactionId=" + originatorApplicationTransactionId()
				+ ", claimOrEncounterIdentifierType=" + claimOrEncounterIdentifierType() + ", totalPaymentAmount="
				+ totalPaymentAmount() + ", creditOrDebitFlagCode=" + creditOrDebitFlagCode() + ", paymentMethodType="
				+ paymentMethodType() + ", receiverAccountNumber=" + receiverAccountNumber() + ", paymentDate="
				+ paymentDate() + ", checkOrEftTraceNumber=" + checkOrEftTraceNumber() + ", payerIdentifier="
				+ payerIdentifier() + ", createTimestamp=" + createTimestamp() + ", transactionSetIdentifierCode="
				+ transactionSetIdentifierCode() + ", implementationConventionReference="
				+ implementationConventionReference() + ", fileInfo=" + fileInfo() + ", sender=" + sender()
				+ ", receiver=" + receiver() + ", getCreationDateTime=" + getCreationDateTime() + ")";
	}

	/**
	 * The id feeds equals and hashCode, so changing it while the transaction sits in a hash-based
	 * collection makes it unfindable there.
	 */
	public EdiTransaction id(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Keeps the segment list out of JSON through the setter as well, matching the field
	 * annotation.
	 */
	@JsonIgnore
	public EdiTransaction ediSegs(List<EdiSeg> ediSegs) {
		this.ediSegs = ediSegs;
		return this;
	}

	/**
	 * A later populateFromSegInitial call with an ST segment overwrites a value set here.
	 */
	public EdiTransaction transactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
		return this;
	}

	public EdiTransaction transactionSetIdentifierCode(String transactionSetIdentifierCode) {
		this.transactionSetIdentifierCode = transactionSetIdentifierCode;
		return this;
	}

	public EdiTransaction implementationConventionReference(String implementationConventionReference) {
		this.implementationConventionReference = implementationConventionReference;
		return this;
	}

	public EdiTransaction fileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
		return this;
	}

	public EdiTransaction sender(OrgOrPerson sender) {
		this.sender = sender;
		return this;
	}

	public EdiTransaction receiver(OrgOrPerson receiver) {
		this.receiver = receiver;
		return this;
	}
}
