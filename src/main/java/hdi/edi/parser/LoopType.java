/*
 * Maps each loop role to its loop number string, read through loopNumber(); isPrefix() marks only
 * CLAIM_PROVIDERS and LINE_PREFIX.
 */
package hdi.edi.parser;

public enum LoopType {
	SUBSCRIBER("2000B"), PATIENT("2000C"), SUBSCRIBER_NAME("2010BA"),
	PATIENT_NAME("2010CA"), OTHER_SUBSCRIBER_NAME("2330A"), OTHER_SUBSCRIBER("2320"), CLAIM("2300"),
	BILLING_PROVIDER("2000A"), BILLING_PROVIDER_NAME("2010AA"), CLAIM_PROVIDERS("2310"),
	LINE_PREFIX("24");

	/**
	 * True just for the two constants with the shorter numbers "2310" and "24".
	 */
	public boolean isPrefix() {
		return this == CLAIM_PROVIDERS || this == LINE_PREFIX;
	}

	private LoopType(final String loopNumber) {
		this.loopNumber = loopNumber;
	}


	private final String loopNumber;

	public String loopNumber() {
		return loopNumber;
	}
}
