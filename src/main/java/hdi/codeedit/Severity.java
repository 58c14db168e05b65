/*
 * Ranks issue severity by an integer weight used for scoring and comparison.
 */
package hdi.codeedit;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum Severity {
	CRITICAL(10),
	HIGH(9),
	MEDIUM(5),
	LOW(3),
	INFO(1),
	ALL(-1);

	public String desc() {
		// Lowercases then capitalizes, so HIGH becomes "High".
		return StringUtils.capitalize(name().toLowerCase(Locale.ROOT));
	}

	private final int weight;

	public int weight() {
		return weight;
	}

	Severity(final int weight) {
		this.weight = weight;
	}
}
