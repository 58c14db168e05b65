/*
 * Renders EDI segments as plain text for display. collectText walks a segment list depth first and
 * hands each segment to renderSegAsString, which writes a header of loop, type and friendly name,
 * then the elements as name-value pairs joined by spaces. Nested element sets and lists recurse
 * through elementsToString, while plain values are formatted by the held EltFormatter.
 */
package hdi.edi.parser;

import hdi.edi.legacyparser.SegmentType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EDI segment may have a lot of "incidental" elements that are empty. We need to collect the most meaningful ones
 * for the UI. Also collect and format for presentation.
 */
@Data
@Accessors(fluent = true)
public class TextCollector {
	private static final Logger log = LoggerFactory.getLogger(TextCollector.class);

	public static final String eltSep = " ";
	public static final String segSep = "\n";
	public static final String segHeadSep = "\n";

	private Set<SegmentType> segTypeFilter = new HashSet<>();
	private EltFormatter eltFormatter = new EltFormatter();

	public TextCollector() {
	}

	public String collectText(EdiSeg seg) {
		return collectText(List.of(seg));
	}

	/**
	 * A segment that renders blank is skipped together with its children; otherwise the children
	 * follow after an extra newline, leaving a blank line between parent and child text.
	 */
	public String collectText(List<EdiSeg> segs) {
		var buf = new StringBuilder();
		for (var seg : segs) {
			var segStr = renderSegAsString(seg);
			if (StringUtils.isNotBlank(segStr)) {
				buf.append(segStr).append(segSep);
				if (!seg.childSegs().isEmpty()) {
					var nestedS = collectText(seg.childSegs());
					buf.append(segSep).append(nestedS);
				}
			}
		}
		return buf.toString();
	}

	public String renderSegAsString(EdiSeg seg) {
		var s = segHeaderToString(seg);
		if (seg.eltSet() != null) {
			var eltsStr = elementsToString(seg.eltSet());
			s += segHeadSep + eltsStr;
		}
		return s;
	}

	private String segHeaderToString(EdiSeg seg) {
		return seg.loop() + " " + seg.typeAsString() + " " + seg.friendlyName();
	}

	private String elementsToString(EltSet eltSet) {
		var elts = eltSet.elts();
		var i = 0;
		var buf = new StringBuilder();
		for (var e : elts) {
			var es = elementToString(e);
			buf.append(es);
			// The separator goes only between elements, so three elements give two spaces and no
			// trailing one.
			if (i < (elts.size() - 1)) {
				buf.append(eltSep);
			}
			i++;
		}
		return buf.toString();
	}

	private String elementToString(Elt elt) {

		var s = new StringBuilder(elt.friendlyName()).append(eltSep);

		Object eltValStr;
		// ELT_SET and LIST values recurse; each set in a LIST is rendered on its own and the
		// results are joined by a single space.
		switch (elt.dataType()) {
			case ELT_SET -> eltValStr = elementsToString(elt.eltSet());
			case LIST -> eltValStr = elt.eltSets().stream().map(this::elementsToString)
					.collect(Collectors.joining(eltSep));
			default -> eltValStr = eltFormatter.formatEltVal(elt);
		}

		return s.append(eltValStr).toString();
	}

}
