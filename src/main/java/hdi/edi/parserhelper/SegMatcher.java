/*
 * Selects segments from a segment tree by criteria. match visits each source segment and all of
 * its descendants in pre-order, runs six checks, and keeps a segment only when all of them pass.
 * The find helpers build criteria for type, loop or name and delegate to match, and the findFirst
 * variants return the earliest match in that order or null. The segName field is instance state,
 * applied to every match on top of the criteria.
 */
package hdi.edi.parserhelper;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiSeg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.apache.commons.lang3.StringUtils.containsAnyIgnoreCase;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;

public class SegMatcher {
	/**
	 * Compared exactly, ignoring case, against the name or the friendly name; null disables the
	 * check.
	 */
	private String segName;

	public List<EdiSeg> findByType(List<EdiSeg> sourceSegs, SegmentType... types) {
		SegMatchingCriteria filterMeta = new SegMatchingCriteria().inclSegTypes(types);
		return match(sourceSegs, filterMeta);
	}

	public EdiSeg findFirstByType(List<EdiSeg> sourceSegs, SegmentType... types) {
		SegMatchingCriteria filterMeta = new SegMatchingCriteria().inclSegTypes(types);
		return findFirst(sourceSegs, filterMeta);
	}

	public List<EdiSeg> findByLoopAndType(List<EdiSeg> segs, String loopNumber, SegmentType... types) {
		SegMatchingCriteria filterMeta = new SegMatchingCriteria().inclLoopNumbers(loopNumber).inclSegTypes(types);
		return match(segs, filterMeta);
	}

	public EdiSeg findFirst(List<EdiSeg> sourceSegs, SegMatchingCriteria matchingCriteria) {
		List<EdiSeg> segs = match(sourceSegs, matchingCriteria);
		return !segs.isEmpty() ? segs.get(0) : null;
	}

	public EdiSeg findFirstByName(List<EdiSeg> sourceSegs, String... names) {
		SegMatchingCriteria filterMeta = new SegMatchingCriteria().inclSegNames(names);
		List<EdiSeg> segs = match(sourceSegs, filterMeta);
		return !segs.isEmpty() ? segs.get(0) : null;
	}

	/**
	 * An empty source list gives an empty result; matches come from any depth, each parent before
	 * its children.
	 */
	public List<EdiSeg> match(List<EdiSeg> sourceSegs, SegMatchingCriteria filterMeta) {
		List<EdiSeg> matchedSegs = new ArrayList<>();
		for (EdiSeg seg : sourceSegs) {
			matchSeg(seg, matchedSegs, filterMeta);
		}
		return matchedSegs;
	}

	/**
	 * Each passing check adds its operator, and an empty criteria list counts as a pass. For
	 * example, with includeSegTypes {NM1}, an N3 never gets SEG_TYPE_INCLUDE, so the set holds at
	 * most five operators and the N3 is dropped.
	 */
	private void matchSeg(EdiSeg seg, List<EdiSeg> matchedSegs, SegMatchingCriteria matchingCriteria) {
		Set<Operator> result = new HashSet<>();

		if (matchingCriteria.isInLoop(seg)) {
			result.add(Operator.LOOP_INCLUDE);
		}

		if (matchingCriteria.includeSegTypes().isEmpty() || matchingCriteria.includeSegTypes().contains(seg.type())) {
			result.add(Operator.SEG_TYPE_INCLUDE);
		}

		if (matchingCriteria.excludeSegTypes().isEmpty() || !matchingCriteria.excludeSegTypes().contains(seg.type())) {
			result.add(Operator.SEG_TYPE_EXCLUDE);
		}

		// Name criteria match by case-insensitive substring against either the name or the
		// friendly name.
		if (matchingCriteria.includeSegNames().isEmpty()
				|| stringContainsOneOf(seg.name(), matchingCriteria.includeSegNames())
				|| stringContainsOneOf(seg.friendlyName(), matchingCriteria.includeSegNames())) {
			result.add(Operator.SEG_NAME_INCLUDE);
		}
		if (segName == null
				|| equalsIgnoreCase(seg.name(), segName)
				|| equalsIgnoreCase(seg.friendlyName(), segName)) {
			result.add(Operator.NAME_INCLUDE);
		}
		if (matchingCriteria.ediQualifier() == null || seg.containsQualifier(matchingCriteria.ediQualifier())) {
			result.add(Operator.QUALIFIER);
		}

		// a segment matches only if every operator passed
		if (result.size() == Operator.values().length)
			matchedSegs.add(seg);
		// Children are visited even when their parent did not match.
		for (EdiSeg child : seg.childSegs()) {
			matchSeg(child, matchedSegs, matchingCriteria);
		}

	}

	private boolean stringContainsOneOf(String s, Collection<String> stringsToCheck) {
		return containsAnyIgnoreCase(s, stringsToCheck.toArray(new String[0]));
	}

	public SegMatcher segName(String segName) {
		this.segName = segName;
		return this;
	}

	/**
	 * The all-pass test compares against values().length, so a constant with no matching check in
	 * matchSeg would make every segment fail.
	 */
	public enum Operator {
		SEG_TYPE_INCLUDE, SEG_TYPE_EXCLUDE, SEG_NAME_INCLUDE, NAME_INCLUDE, LOOP_INCLUDE, QUALIFIER
	}
}
