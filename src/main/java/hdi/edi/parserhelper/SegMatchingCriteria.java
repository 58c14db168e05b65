/*
 * Collects, through chained setters that each return the same instance, the rules for picking
 * segments: segment types to include or exclude, segment names, loop numbers, a label and a
 * qualifier. The sets are filled in place and read back through package-level getters. Of these
 * rules, only the loop rule is checked here, by isInLoop.
 */
package hdi.edi.parserhelper;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.LoopType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;

@ToString @Accessors(fluent = true)
public class SegMatchingCriteria {
    @Getter(AccessLevel.PACKAGE)
    private String label;
    @Getter(AccessLevel.PACKAGE)
    private final Collection<SegmentType>includeSegTypes=new HashSet<>();
    @Getter(AccessLevel.PACKAGE)
    private final Collection<SegmentType>excludeSegTypes=new HashSet<>();
    @Getter(AccessLevel.PACKAGE)
    private final Collection<String>includeSegNames=new HashSet<>();
    @Getter(AccessLevel.PACKAGE)
    private final Collection<LoopType>includeLoopTypes=new HashSet<>();
    @Getter(AccessLevel.PACKAGE)
    private final Collection<LoopMatch>includeLoopNumbers=new HashSet<>();
    @Getter(AccessLevel.PACKAGE)
    private EdiQualifier ediQualifier;

    public SegMatchingCriteria inclSegTypes(SegmentType... segTypesToInclude){
        this.includeSegTypes.addAll(Arrays.asList(segTypesToInclude));
        return this;
    }
    public SegMatchingCriteria exclSegTypes(SegmentType... segTypesToExclude){
        this.excludeSegTypes.addAll(Arrays.asList(segTypesToExclude));
        return this;
    }
    public SegMatchingCriteria inclSegNames(String... names){
        this.includeSegNames.addAll(Arrays.asList(names));
        return this;
    }

    /**
     * Each loop type becomes a LoopMatch built from its loop number and prefix flag, and is stored
     * beside the plain loop numbers.
     */
    public SegMatchingCriteria inclLoopTypes(LoopType... loopTypes){
        for(LoopType lt:loopTypes) {
            this.includeLoopNumbers.add(new LoopMatch(lt.loopNumber(),lt.isPrefix()));
        }
        return this;
    }
    public SegMatchingCriteria inclLoopNumbers(String... loopNumber){
        for(String ln:loopNumber) {
            this.includeLoopNumbers.add(new LoopMatch(ln,false));
        }
        return this;
    }
    /**
     * With no loop numbers there is no loop limit, so every segment passes. Otherwise a segment
     * matches on an equal loop, case ignored, or, for a prefix entry, on a loop that starts with
     * it. For example, LoopMatch("2000", true) accepts loop "2000a", while with false only "2000"
     * matches.
     */
    public boolean isInLoop(EdiSeg seg){
        if(this.includeLoopNumbers.isEmpty()){
            return true;
        }
        for(LoopMatch l:this.includeLoopNumbers){
            if(StringUtils.equalsIgnoreCase(l.loopNumber(),seg.loop()) || (l.isPrefix() && StringUtils.startsWithIgnoreCase(seg.loop(),l.loopNumber()))){
                return true;
            }
        }

        return false;
    }
    public SegMatchingCriteria label(String label){
        this.label=label;
        return this;
    }


    public SegMatchingCriteria ediQualifier(EdiQualifier ediQualifier){
        this.ediQualifier=ediQualifier;
        return this;
    }

    public record LoopMatch(String loopNumber,boolean isPrefix){}
}
