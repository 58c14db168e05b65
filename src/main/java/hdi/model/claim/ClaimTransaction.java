package hdi.model.claim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;

/** Claim transaction entity.
 * 
 */
@lombok.extern.slf4j.Slf4j
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@ToString
@JsonAutoDetect( fieldVisibility = JsonAutoDetect.Visibility.ANY )
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClaimTransaction implements EdiEntity {
	
	/** Unique ID for the transaction in the db */
	@Getter
	@EqualsAndHashCode.Include
	@Accessors(fluent = true)
	@EdiElt.Exclude
	@JsonIgnore
	private String id;
	
	/** all the code entities for codes used in the transaction */
	@Getter
	@Setter
	@ToString.Exclude
	@Accessors(fluent = true)
	@EdiElt.Exclude
	@JsonIgnore
	private List<NormalizedCodeEntity> codeEnts = new ArrayList<NormalizedCodeEntity>();
	
	/**
	 * The default has scale 1, so new BigDecimal("0.0").equals(BigDecimal.ZERO) is false while
	 * compareTo returns 0. Compare amounts with compareTo, not equals.
	 */
	@Getter
	@Setter
	@Accessors(fluent = true)
	@JsonIgnore
	private BigDecimal chargeAmount = new BigDecimal("0.0");
	
	/**
	 * There is no Lombok getter. Reads go through claim(), which also sets this transaction as the
	 * claim's back-reference.
	 */
	@EdiElt.Exclude
	@JsonIgnore
	@Accessors(fluent = true)
	@Setter
	private Claim claim;
	
	/** all the providers (billing, referring, performing, etc.) recorded in the transaction associated with this entity */
	@EdiElt.Exclude
	@JsonIgnore
	@Accessors(fluent = true)
	@Getter
	private Set<OrgOrPerson> providers = new LinkedHashSet<OrgOrPerson>();	
	
	/** explicitly set billing provider; when null it is looked up among the claim providers */
	@JsonIgnore
	@Accessors(fluent = true)
	@Setter
	private OrgOrPerson billingProvider;

	/**
	 * Because providers is a LinkedHashSet, a provider equal to one already added is dropped, and
	 * the first-added order is kept.
	 */
	public void addProvider(OrgOrPerson prov) {
		this.providers.add(prov);
	}
	
	/** the claim of the transaction, with its back-reference to this transaction set */
	public Claim claim() {
		// The back-reference is set again on every access, so a claim attached with the setter is
		// linked before it is handed out.
		if(claim!= null)
			claim.claimTransaction(this);
		return claim;
	} 
	
	/** service lines of the claim, empty if there is no claim */
	public List<ServiceLine> lines() {
		// When there is no claim this is an immutable empty list, so callers must not add to the
		// result.
		List<ServiceLine> lines = List.of();
		if(claim()!=null)
			lines = claim().lines();
		return lines;
	}
	
	// do nothing
	@Override
	public void populateFromSegInitial(EdiSeg seg,
			EdiParsingResults ediParsingResults) {
	}

	@Override
	public String summaryString() {
		// This requires a claim. It reads the field directly, with no null check as in the other
		// accessors.
		return claim.summaryString();
	}
	
	/** set the id and persistence timestamp */
	public void prepForPersistence() {
		// equals and hashCode use only id. Before this runs, all unsaved transactions compare
		// equal, and after it the hash changes. Each call also makes a fresh id and overwrites
		// createTimestamp.
		id = ObjectId.get().toHexString();
		createTimestamp = LocalDateTime.now();
		// Line counts are stamped on the providers before each provider's own prepForPersistence
		// runs.
		populateProvidersPatientsLineCount();
		for(OrgOrPerson prov : providers)
			prov.prepForPersistence();
	}
	
	/** the billing provider, either set explicitly or found among the claim providers */
	public OrgOrPerson billingProvider() {
		// An explicitly set provider always wins. Otherwise the claim-level lookup runs, and its
		// result can be null when no billing provider is recorded.
		if (billingProvider!=null) return billingProvider;
		return findBillingProvider();
	}
	
	private OrgOrPerson findBillingProvider() {
		return ProvidersUtils.findClaimProvider(EntityRole.BILLING_PROVIDER,this);
	}
	
	/** return if there is a provider of this type anywhere in the transaction. If there are service lines,
	 * check there, otherwise check claim level
	 * @param entityRole the role to check for
	 * @return true if there is a provider of the entity role
	 */
	public boolean hasClaimOrLineProvider(EntityRole entityRole) {
		// With no claim, or no or empty service lines, only the claim level is checked.
		if(claim()==null || claim().lines() == null || claim().lines().isEmpty())
			return ProvidersUtils.findClaimProvider(entityRole, this) != null;
		
		else {
			// Each line is checked, with the claim level as fallback. The method returns true on
			// the first line that has the role.
			for(ServiceLine line : claim().lines())
				if(ProvidersUtils.findLineOrClaimProvider(entityRole, line, this) != null) 
					return true;
			return false;
		}
	}
	
	/** set the line count of the transaction on every provider */
	private void populateProvidersPatientsLineCount() {
		// This is 0 when there is no claim, because lines() returns an empty list.
		int count = lines().size();
		for(OrgOrPerson orgOrPerson : providers) {
			orgOrPerson.lineCount(count);
		}
	}

	/** the fileInfo of the transaction this claim came from. Note - if the service lines came from 
	 * different transactions than this claim came from, than this is not the transaction they came from 
	 */
	public FileInfo fileInfo() {
	
		if(claim()==null)
			return null;
		else
			return claim().transaction().fileInfo();
	}
	
	/**
	 * Like fileInfo, this returns null without a claim and reads from the claim's own transaction.
	 */
	public LocalDateTime getCreationDateTime() {
		if(claim()==null)
			return null;
		else
			return claim().transaction().getCreationDateTime();
	}
	
	public LocalTime creationTime() {
		if(claim()==null)
			return null;
		else
			return claim().transaction().creationTime();
	}
	
	/**
	 * There is no setter here. It is filled in by Spring Data auditing on save.
	 */
	@Getter
	@Accessors(fluent = true)
	@LastModifiedDate
	private LocalDateTime updateTimestamp;
		
	/**
	 * Marked for Spring Data auditing, but prepForPersistence also sets it explicitly.
	 */
	@Getter
	@Accessors(fluent = true)
	@CreatedDate
	private LocalDateTime createTimestamp;

}
