/*
 * Turns parsed EDI segments into an indented plain-text report. The static helpers parse a file
 * with only a segment-type filter. renderFile also applies the instance's loop-hierarchy flag and
 * code resolver, and optionally narrows the segments through SegMatcher. Rendering walks the
 * segment list depth first, indenting each child level, and builds each segment from an optional
 * raw line, a loop or segment header, and its element lines. Nested element sets and lists recurse
 * between renderElementsAsString and renderElement. All options are instance fields, set through
 * Lombok's fluent accessors before rendering.
 */
package hdi.edi.parserhelper;

import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Data
@Accessors(fluent = true)
public class EdiTextRenderer {

	private static final Logger log = LoggerFactory.getLogger(EdiTextRenderer.class);

	private CodeEntityResolver codeResolver;
	/**
	 * When true, each segment's text starts with a line holding its type, the element separator
	 * and its raw text with trailing whitespace stripped.
	 */
	private boolean isRenderRaw = true;
	private boolean isRenderElts = true;
	private boolean useFriendlyNames = false;
	private boolean buildLoopHierarchy = false;
	private boolean showParents = true;
	private final SegMatcher segMatcher = new SegMatcher();
	/**
	 * Read only by renderFile; null means every parsed segment is rendered.
	 */
	private SegMatchingCriteria segMatchingCriteria;
	/**
	 * An empty set turns type filtering off; otherwise only listed types pass, plus children whose
	 * parent has the includeAll type.
	 */
	private Set<SegmentType> segTypeFilter = new HashSet<>();
	private SegmentType includeAll;
	private int numberOfSpacesToIndentSeg = 4;
	private int numberOfSpacesToIndentElt = 2;
	/**
	 * Arguments are element name, the simple class name of its value (empty when the value is
	 * null), its position, and its raw value.
	 */
	public static final String ELT_NAME_FORMAT = "%s (%s) (%d) [%s]: ";

	public static String render(File file, SegmentType... filters){
		return render(null, file, filters);
	}

	/**
	 * The parser here gets no loop-hierarchy or code-resolver setting, so the other options keep
	 * their field defaults; includeAll may be null to disable the parent exception.
	 */
	public static String render(SegmentType includeAll, File file, SegmentType... filters){
		EdiParser par = new EdiParser(file);
		List<EdiSeg> segs = par.parseAllSegs();
		EdiTextRenderer reporter = new EdiTextRenderer().addSegTypeFilters(filters);
		reporter.includeAll(includeAll);
		return reporter.render(segs);
	}

	public EdiTextRenderer() {
	}

	/**
	 * SegMatcher returns a flat list of matching segments taken from any depth, and that list is
	 * what gets rendered.
	 */
	public String renderFile(File file) {
		EdiParser par = new EdiParser(file);
		par.buildLoopHierarchy(buildLoopHierarchy);
		par.codeResolver(codeResolver);
		List<EdiSeg> segs = par.parseAll().segs();
		if (segMatchingCriteria != null) {
			segs = segMatcher.match(segs, segMatchingCriteria);
		}
		return render(segs);
	}

	public String render(EdiSeg seg) {
		return render(List.of(seg), 0);
	}

	public EdiTextRenderer addSegTypeFilters(SegmentType... segmentTypes) {
		this.segTypeFilter.addAll(Arrays.asList(segmentTypes));
		return this;
	}

	public String render(List<EdiSeg> segs) {
		return render(segs, 0);
	}

	/**
	 * A segment whose rendering is blank, because the filter rejected it, is skipped together with
	 * its whole subtree. Children are rendered one level deeper after an extra blank line.
	 */
	private String render(List<EdiSeg> segs, int level) {
		StringBuilder buf = new StringBuilder();
		for (EdiSeg seg : segs) {
			String segStr = renderSegAsString(seg, level);
			if (isNotBlank(segStr)) {
				buf.append(segStr).append('\n');
				if (!seg.childSegs().isEmpty()) {
					String nestedS = render(seg.childSegs(), level + 1);
					buf.append('\n').append(nestedS);
				}
			}
			// Once anything has been written, every top-level segment, including a filtered one,
			// adds a blank line.
			if (level == 0 && !buf.isEmpty())
				buf.append('\n');
		}
		return buf.toString();
	}

	/**
	 * Returns null when the type filter rejects the segment. For example, with filter {NM1} and
	 * includeAll LOOP, an N3 whose parent is a LOOP still renders, while an N3 under any other
	 * parent returns null.
	 */
	public String renderSegAsString(EdiSeg seg, int level) {
		if (!segTypeFilter.isEmpty()) {
			if (!segTypeFilter.contains(seg.type())
					&& (includeAll == null || seg.parentSeg() == null || seg.parentSeg().type() != includeAll)) // keep segments whose parent has the 'include all' type
				return null;
		}

		String s = "";
		// With the default of 4 spaces, level 2 gives 8 spaces of indent.
		String indent = StringUtils.repeat(' ', level * numberOfSpacesToIndentSeg);
		if (isRenderRaw) {
			s += indent + seg.typeAsString() + seg.getEdiSeparatorsForRendering().elementSeparator()
					+ StringUtils.stripEnd(seg.rawString(), null) + "\n";
		}
		String header;

		// Loop headers ignore the indent and the showParents flag, so they always carry the parent
		// text.
		if (seg.type() == SegmentType.LOOP) {
			header = renderLoopHeaderAsString(seg);
		} else {
			header = renderSegHeaderAsString(seg, indent);
		}

		s += header;
		// Element lines get a further numberOfSpacesToIndentElt spaces beyond the segment indent.
		if (isRenderElts && seg.eltSet() != null) {
			String eltsStr = renderElementsAsString(seg.eltSet(), indent, "\n");
			s += "\n" + eltsStr;
		}

		return s;
	}

	private String renderLoopHeaderAsString(EdiSeg seg) {
		String format = "Loop %s: %s Unique ID: %s%s";
        String segName = seg.name();
		if (useFriendlyNames)
			segName = seg.friendlyName();
		String parentS = renderParentHeader(seg);
		return String.format(format,seg.loop(), segName, seg.id(), parentS);
	}

	private String renderSegHeaderAsString(EdiSeg seg, String indent) {
		String format = "%s (Loop: %s Seg.ID: %s %sIndex within tran:%d%s)";
		String parentS = "";
		String segName = seg.name();
		if (useFriendlyNames)
			segName = seg.friendlyName();
		if (showParents) {
			parentS = renderParentHeader(seg);
		}
		// The fallback is checked after the friendly-name swap, so a blank friendly name also
		// becomes "Unknown Segment".
		if (isBlank(segName)) segName = "Unknown Segment";
		String isArrayStr = "";
		if (seg.isArray())
			isArrayStr = " Array ";
		String s = indent + String.format(format, segName, seg.loop(), seg.typeAsString(), isArrayStr, seg.indexWithinTran(), parentS);
		// The entity summary goes on its own line at the segment's indent.
		if (seg.entity() != null && isNotBlank(seg.entity().summaryString())) {
			s += "\n" + indent + seg.entity().summaryString();
		}
		return s;
	}

	/**
	 * Returns an empty string for a segment with no parent; a loop parent is shown as "Loop
	 * <loop>: <name>".
	 */
	private String renderParentHeader(EdiSeg seg) {
		String parentS = "";
		if (seg.parentSeg() != null) {
			String parentSegName = seg.parentSeg().name();
			if (useFriendlyNames)
				parentSegName = seg.parentSeg().friendlyName();
			if(seg.parentSeg().type() == SegmentType.LOOP){
				parentSegName = "Loop "+seg.parentSeg().loop()+": "+parentSegName;
			}
			parentS = "  Parent: " + parentSegName;
		}
		return parentS;
	}

	/**
	 * Separators go only between elements. Indent is written before the first element and after
	 * any point where the buffer ends in a newline. With ", " as the separator, elements share a
	 * line unless a nested rendering ended on a new line. An empty set renders as "No elements".
	 */
	private String renderElementsAsString(EltSet eltSet, String baseIndent, String sep) {
		if (sep == null)
			sep = "\n";
		List<Elt> elts = eltSet.elts();
		String indent = baseIndent + StringUtils.repeat(' ', numberOfSpacesToIndentElt);
		StringBuilder buf = new StringBuilder();
		if (!elts.isEmpty()) {
			int i = 0;
			for (Elt e : elts) {
				if (i == 0 || StringUtils.endsWith(buf, "\n")) // if we have a composite element within we may end up on new line
					buf.append(indent);
				String es = renderElement(e, indent);
				buf.append(es);
				if (i < elts.size() - 1) {
					buf.append(sep);
				}
				i++;
			}
		}
		else { // no elements
			buf.append(indent);
			buf.append("No elements");
		}
		return buf.toString();
	}

	public String renderEltAsString(Elt elt) {
		return renderElement(elt, "");
	}

	private String renderElement(Elt elt, String indent) {
		String eltName = elt.name();
		if (useFriendlyNames)
			eltName = elt.friendlyName();
		String rawVal = StringUtils.stripEnd(elt.rawEdiString(), null);
		// The NCPDP id, when present, is shown before the raw value inside the brackets.
		if (elt.ncpdpId() != null)
			rawVal = elt.ncpdpId() + " " + rawVal;
		String eltType = "";
		if (elt.val() != null)
			eltType = elt.val().getClass().getSimpleName();
		String nameS = String.format(ELT_NAME_FORMAT, eltName, eltType, elt.position(), rawVal);
		StringBuilder s = new StringBuilder(nameS);
		// ELT_SET recurses onto a new line. LIST renders each set comma-joined, wraps the sets in
		// brackets and puts the closing bracket at the current indent. Any other type prints the
		// value string.
		String eltValStr = switch (elt.dataType()) {
			case ELT_SET -> "\n" + renderElementsAsString(elt.eltSet(), indent, ", ");
			case LIST -> "[\n" + elt.eltSets().stream().map(es -> renderElementsAsString(es, indent, ", ")).collect(Collectors.joining(",\n"))+"\n"+indent+"]";
			default -> elt.valAsStr();
		};
		// The code entity is appended after a tab on the same line as the value.
		if (elt.codeEntity() != null)
			eltValStr += "\tCode Ent: " + elt.codeEntity().code() + " " + elt.codeEntity().desc();
		return s.append(eltValStr).toString();
	}
}
