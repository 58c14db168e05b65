/*
 * Named presets of segment-matching criteria. Each constant builds one SegMatchingCriteria when
 * the enum initialises, and filterMeta returns that stored instance; NAME selects NM1 and N3
 * segments.
 */
package hdi.edi.parserhelper;

import hdi.edi.legacyparser.SegmentType;

public enum SegFilterType {

    NAME(new SegMatchingCriteria().label("Names and addresses").inclSegTypes(SegmentType.NM1,SegmentType.N3));

    private final SegMatchingCriteria filterMeta;

    public SegMatchingCriteria filterMeta() {
        return filterMeta;
    }

    SegFilterType(final SegMatchingCriteria filterMeta) {
            this.filterMeta = filterMeta;
        }
}
