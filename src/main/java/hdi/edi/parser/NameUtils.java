package hdi.edi.parser;

import hdi.edi.legacyparser.SegmentType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

/**
 * A utility class used to generate human readable names out of element definitions
 */
public final class NameUtils {

	/**
	 * Capitalize the String. Underscores are transformed into spaces.
	 */
	public static String capitalize(String name) {
		// replace underscores with spaces
		var nm = StringUtils.replace(name, "_", " ");
		// capitalize each word of the name
		return WordUtils.capitalizeFully(nm);
	}

	/**
	 * The EDI format appears to have comments, newlines and attributes that we're not interested in.
	 * We only want the actual EDI bean name.
	 *
	 * @param nm the name to clean
	 * @return cleaned up String
	 */
	public static String cleanName(String nm) {
		nm = StringUtils.remove(nm, '\n');
		nm = StringUtils.remove(nm, '\r');
		// Line breaks are removed anywhere in the name, but quotes and spaces only at both ends.
		return StringUtils.strip(nm, "\"' ");
	}

	/**
	 * Let's say we have two instances of NM1_01 loaded into the same map. 1st instance is named NM1_01 and the 2nd one is
	 * named NM1_01_2
	 *
	 * @param nm the name to clean
	 * @return the name with index if necessary
	 */
	public static String nameWithIndex(String nm, int i) {
		// Any i of 1 or below, including 0 or negatives, keeps the name unchanged. Example:
		// ("NM1_01", 2) gives "NM1_01_2".
		if (i <= 1) {
			return nm;
		}
		return nm + "_" + i;
	}

	/**
	 * Clean any improperly formatted or irrelevant name chars from name if taken from segment text line.
	 * This will only be invoked on segments so we can expect the 1st word top be something like "date" and if so
	 * strip "date_" from a name ending in "date", "dates" or "date_hour".
	 *
	 * @param nm the name to clean
	 * @return cleaned up name
	 */
	public static String cleanSegmentName(String nm) {
		nm = cleanName(nm);
		// Both conditions must hold. "date_service_date" becomes "service_date", while
		// "date_of_birth" is left alone.
		if (StringUtils.startsWith(nm, "date_") &&
				StringUtils.endsWithAny(nm, "date", "dates", "date_hour")) {
			nm = StringUtils.removeStart(nm, "date_");
		}
		return nm;
	}

	/**
	 * Fix up the names loaded from legacy base txt table
	 *
	 * @param seg     the current segment
	 * @param eltName the original elt name to which we will apply various transformations
	 * @return the transformed name
	 */
	static String fixupLegacyName(EdiSeg seg, String eltName) {
		// The first matching branch wins. The qualifier rename applies to any segment type that
		// the earlier branches did not match.
		if (seg.type() == SegmentType.NTE && eltName.endsWith("note_text")) {
			eltName = seg.name();
		} else if (seg.type() == SegmentType.REF && eltName.endsWith("referral_number")) {
			eltName = seg.name();
		} else if (seg.type() == SegmentType.AMT && eltName.startsWith("patient_amount_paid")) {
			eltName = "patient_amount_paid";
		} else if (StringUtils.equalsIgnoreCase("date_time_period_format_qualifier", eltName)) {
			eltName = "date_time_period_format";
		} else if (seg.type() == SegmentType.HI) {
			if (StringUtils.equalsIgnoreCase("patient_reason_for_visit", eltName)) {
				eltName += "_code";
			} else if (eltName.startsWith("health_care_code_information")) {
				// The suffix is kept, so "health_care_code_information_2" becomes the segment name
				// followed by "_2".
				eltName = seg.name() + StringUtils.substringAfter(eltName, "health_care_code_information");
			}
		}

		return eltName;
	}

	private NameUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
