package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parserhelper.EdiTextRenderer;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

/**
 * A parsed EDI segment: its type, loop and name, its typed elements ({@link EltSet}), its child
 * segments and the entity made from it. Built from a segment of the legacy parser; when parsing
 * results are given, each segment gets its entity from {@link EdiEntFactory} and is shown to every
 * entity of the current transaction, in file order.
 * <p>
 * With the loop hierarchy on, the children of a segment that start another loop are grouped under
 * a segment of type {@link SegmentType#LOOP}, one per run of children in the same loop.
 */
@Getter
@Accessors(fluent = true)
public class EdiSeg {
    private static final EdiEntFactory entFactory = new EdiEntFactory();

    private ObjectId objId = new ObjectId();
    private ObjectId parentObjId;
    @Setter private boolean isParent;
    private SegmentType type;
    private String tag;
    private String name;
    private String loop;
    private boolean isArray;
    private boolean isValid = true;
    private int indexWithinTran;
    /** Raw elements after the segment tag. */
    private final List<String> rawElts = new ArrayList<>();
    @Setter private EltSet eltSet;
    private EdiSeg parentSeg;
    private final List<EdiSeg> childSegs = new ArrayList<>();
    private EdiEntity entity;
    /** Receives the codes found in this segment's elements, see CodeEntityCollector. */
    @Setter private Consumer<CodeEntity> codeEntityConsumer;
    @Setter private EdiSeparators ediSeparators;

    /**
     * A segment with its elements and children, without entities or loop grouping.
     */
    public EdiSeg(EdiSegment legacySeg) {
        this(legacySeg, false, null);
    }

    public EdiSeg(EdiSegment legacySeg, boolean buildLoopHierarchy, EdiParsingResults results) {
        this(legacySeg, null, buildLoopHierarchy, results);
    }

    /**
     * A segment filled by the caller, e.g. from NCPDP.
     */
    public EdiSeg(String tag, String name) {
        this.tag = tag;
        this.type = SegmentType.fromTag(tag);
        this.name = name;
    }

    private EdiSeg() {
    }

    private EdiSeg(EdiSegment legacySeg, EdiSeg parentSeg, boolean buildLoopHierarchy, EdiParsingResults results) {
        // type, name and loop come first: element names and qualifiers depend on them
        type = legacySeg.type();
        tag = legacySeg.tag();
        name = NameUtils.cleanSegmentName(legacySeg.name());
        loop = legacySeg.loop();
        isArray = legacySeg.isArray();
        isValid = legacySeg.isValid();
        if (legacySeg.rawElts().size() > 1)
            rawElts.addAll(legacySeg.rawElts().subList(1, legacySeg.rawElts().size()));
        if (parentSeg != null) {
            parentSeg(parentSeg);
            parentSeg.childSegs.add(this);
        }
        eltSet = EltSet.fromLegacySegment(this, legacySeg);
        if (results != null) {
            indexWithinTran = results.getCurrentIndexAndIncrement();
            entity = entFactory.entityForSeg(this, results);
            results.mapEntities(this);
        }
        for (EdiSegment legacyChild : legacySeg.segments()) {
            new EdiSeg(legacyChild, this, buildLoopHierarchy, results);
        }
        if (buildLoopHierarchy)
            groupChildLoops();
    }

    /**
     * Runs of children in a loop other than this segment's go under a LOOP segment each.
     */
    private void groupChildLoops() {
        List<EdiSeg> grouped = new ArrayList<>();
        EdiSeg curLoopSeg = null;
        for (EdiSeg child : childSegs) {
            if (StringUtils.isBlank(child.loop) || StringUtils.equalsIgnoreCase(child.loop, loop)) {
                curLoopSeg = null;
                grouped.add(child);
                continue;
            }
            if (curLoopSeg == null || !StringUtils.equalsIgnoreCase(curLoopSeg.loop, child.loop)) {
                curLoopSeg = new EdiSeg();
                curLoopSeg.type = SegmentType.LOOP;
                curLoopSeg.tag = SegmentType.LOOP.name();
                curLoopSeg.loop = child.loop;
                curLoopSeg.name = child.name;
                curLoopSeg.indexWithinTran = child.indexWithinTran;
                curLoopSeg.rawElts.add(child.loop);
                curLoopSeg.parentSeg(this);
                grouped.add(curLoopSeg);
            }
            curLoopSeg.childSegs.add(child);
            curLoopSeg.isArray = curLoopSeg.childSegs.size() > 1;
            child.parentSeg(curLoopSeg);
        }
        childSegs.clear();
        childSegs.addAll(grouped);
    }

    /**
     * A copy holding only the identity, type, loop, name and parent id of the segment, without
     * elements, children or entity; for entities that compare later segments with it.
     */
    public static EdiSeg cloneKeySegInfo(EdiSeg seg) {
        EdiSeg clone = new EdiSeg();
        clone.objId = seg.objId;
        clone.parentObjId = seg.parentObjId;
        clone.isParent = seg.isParent;
        clone.type = seg.type;
        clone.tag = seg.tag;
        clone.name = seg.name;
        clone.loop = seg.loop;
        clone.isArray = seg.isArray;
        clone.isValid = seg.isValid;
        clone.indexWithinTran = seg.indexWithinTran;
        return clone;
    }

    public static String toFormattedStringWithChildren(List<EdiSeg> segs) {
        return new EdiTextRenderer().render(segs);
    }

    public EdiSeg parentSeg(EdiSeg parentSeg) {
        this.parentSeg = parentSeg;
        this.parentObjId = parentSeg != null ? parentSeg.objId : null;
        return this;
    }

    public String id() {
        return objId.toHexString();
    }

    public String typeAsString() {
        return type != null ? type.name() : tag;
    }

    public String friendlyName() {
        if (StringUtils.isAllUpperCase(StringUtils.left(name, 2)))
            return name;
        return NameUtils.capitalize(name);
    }

    /**
     * Raw elements joined with the element separator, without the tag.
     */
    public String rawString() {
        return String.join(getEdiSeparatorsForRendering().elementSeparator(), rawElts);
    }

    public EdiSeparators getEdiSeparatorsForRendering() {
        return ediSeparators != null ? ediSeparators : EdiSeparators.DEFAULT_EDI_SEPARATORS;
    }

    /**
     * A segment that the dictionary (or schema) does not know.
     */
    public boolean isUnknown() {
        return !isValid;
    }

    public boolean isInType(SegmentType... types) {
        for (SegmentType t : types) {
            if (t == type)
                return true;
        }
        return false;
    }

    public boolean isInLoop(String... loops) {
        return StringUtils.equalsAnyIgnoreCase(loop, loops);
    }

    /**
     * True when this segment (or a key copy of it) is the direct parent of seg; LOOP groups in
     * between do not count.
     */
    public boolean isParentOf(EdiSeg seg) {
        EdiSeg parent = seg.parentSeg;
        while (parent != null && parent.type == SegmentType.LOOP)
            parent = parent.parentSeg;
        if (parent == null)
            return objId.equals(seg.parentObjId);
        return objId.equals(parent.objId);
    }

    public boolean isAncestorOf(EdiSeg seg) {
        for (EdiSeg parent = seg.parentSeg; parent != null; parent = parent.parentSeg) {
            if (objId.equals(parent.objId))
                return true;
        }
        return false;
    }

    public List<EdiSeg> findChildSegs(SegmentType segType) {
        List<EdiSeg> segs = new ArrayList<>();
        for (EdiSeg child : childSegs) {
            if (child.type == segType)
                segs.add(child);
        }
        return segs;
    }

    /**
     * True when one of the elements (nested ones too) holds the qualifier.
     */
    public boolean containsQualifier(EdiQualifier ediQualifier) {
        return eltSet != null && containsQualifier(eltSet, ediQualifier);
    }

    private static boolean containsQualifier(EltSet eltSet, EdiQualifier ediQualifier) {
        for (Elt elt : eltSet.elts()) {
            EdiQualifier q = elt.qualifier();
            if (q != null && (q.equals(ediQualifier) || (q.getClass() == ediQualifier.getClass()
                    && Objects.equals(q.ediValue(), ediQualifier.ediValue()))))
                return true;
            if (elt.eltSet() != null && containsQualifier(elt.eltSet(), ediQualifier))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return StringUtils.joinWith(" | ", typeAsString(), loop, name);
    }
}
