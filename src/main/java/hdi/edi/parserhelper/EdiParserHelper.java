/*
 * Parses a file into segments and narrows them with one criteria object kept for the helper's
 * lifetime. Callers configure that object through filterMeta() and set the loop-hierarchy flag
 * before calling parse, so both settings apply to every later parse.
 */
package hdi.edi.parserhelper;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;

import java.io.File;
import java.util.List;

public class EdiParserHelper {

    private final SegMatchingCriteria filterMeta = new SegMatchingCriteria();

    private boolean isBuildLoopHierarchy = true;

    public List<EdiSeg> parse(File f) {
        EdiParser par = new EdiParser(new FileInfo(f)).buildLoopHierarchy(isBuildLoopHierarchy);
        List<EdiSeg> segs = par.parseAllSegs();
        // Every parsed segment goes to the matcher with the shared criteria, so an empty criteria
        // object decides what comes back here.
        return new SegMatcher().match(segs, filterMeta);
    }

    /**
     * The whole file is still parsed and matched. Null is returned, not an exception, when nothing
     * matches.
     */
    public EdiSeg parseGetFirst(File f) {
        List<EdiSeg> segs = parse(f);
        if (segs.isEmpty()) {
            return null;
        }
        return segs.get(0);
    }

    public SegMatchingCriteria filterMeta() { return filterMeta; }
    public boolean isBuildLoopHierarchy() { return isBuildLoopHierarchy; }
    public EdiParserHelper isBuildLoopHierarchy(boolean isBuildLoopHierarchy) {
        this.isBuildLoopHierarchy = isBuildLoopHierarchy; return this;
    }
}
