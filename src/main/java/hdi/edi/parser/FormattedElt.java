package hdi.edi.parser;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A simple structure for collecting the best descriptive text for an element for presentation in a UI
 */
@Data
@Accessors(fluent = true)
public class FormattedElt {
	/**
	 * TODO: This should not be stored in here, we want an Elt based separate domain DTO (depends on purpose) to be the
	 * basis of all formatted data, in conjunction with SegName and Loop.
	 */
	private Elt elt;
	// TODO Refactor to snippet i.e., "foo bar: valueText"
	// and maybe high-low
	private String valAsString;
}
