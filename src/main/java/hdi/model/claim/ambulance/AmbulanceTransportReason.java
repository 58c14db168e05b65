package hdi.model.claim.ambulance;

import hdi.edi.qualifier.EdiQualifier;

import org.apache.commons.lang3.StringUtils;

/** Codes for Reason Patient Was Transported
 */
public enum AmbulanceTransportReason implements EdiQualifier {
	
	NEAREST_FACILITY("A","Patient was transported to nearest facility for care of symptoms, complaints, or both"),		
	/**
	 * A three-digit code sits among single letters. Matching is whole-string and ignores case, so
	 * "a" finds NEAREST_FACILITY and "61" finds nothing.
	 */
	RESIDENTIAL_FACILITY("618","patient was transferred to a residential facility"),		
	PHYSICIAN("B","Patient was transported for the benefit of a preferred physician"),		
	FAMILY_MEMBER("C","Patient was transported for the nearness of family members"),		
	SPECIALIST("D","Patient was transported for the care of a specialist or for availability of specialized equipment"),
	REHAB("E","Patient Transferred to Rehabilitation Facility");
	
	/** Finds the enum by the edi value string, if it is found.
	 * @param ediCode the qualifier
	 * @return the the code type, if found, else null
	 */
	public static AmbulanceTransportReason fromEdi(String ediCode) {
		// The first match in declaration order is returned. Null or an unknown code gives null.
		for(AmbulanceTransportReason v: values())
			if (StringUtils.equalsIgnoreCase(ediCode,v.ediValue))
				return v;
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String ediValue() {
		return this.ediValue;
	}
	
	/** {@inheritDoc} */
	@Override
	public String desc() {
		return this.desc;
	}
	
	private final String ediValue;
	private final String desc;
	
	AmbulanceTransportReason(final String ediValue, final String desc) {
		this.ediValue = ediValue;  
		this.desc = desc;
	}
}
