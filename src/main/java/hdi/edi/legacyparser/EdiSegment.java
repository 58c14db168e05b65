/*
 * A mutable tree node for one parsed segment. It holds the tag, loop, qualifier and names, the raw
 * element strings, parsed values in single-value and list maps, and child segments with a parent
 * link. Lombok generates fluent setters that return this, and tag() also derives the SegmentType.
 * Equality and hashCode use only loop, tag, name and description, so children, elements and parent
 * never affect them.
 */
package hdi.edi.legacyparser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;

import static hdi.edi.legacyparser.SegmentType.CLM;
import static hdi.edi.legacyparser.SegmentType.CLP;
import static hdi.edi.legacyparser.SegmentType.LX;
import static hdi.edi.legacyparser.SegmentType.SVC;
import static hdi.edi.legacyparser.SegmentType.fromTag;
import static org.apache.commons.lang3.StringUtils.joinWith;
import static org.apache.commons.lang3.StringUtils.upperCase;

/**
 * Segment class representing EDI snippets. Segments have a type, some
 * metadata and the payload elements. Segments can be hierarchical, so this
 * class also includes sub segments.
 *
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode(of = {"loop", "tag", "name", "description"})
public class EdiSegment {
    // Kept in step with tag only by tag(); setting it alone through the generated type() setter
    // can leave the two disagreeing.
    private SegmentType type;

    @JsonProperty("loop")
    private String loop = "";
    @JsonProperty("tag")
    private String tag = "";
    @JsonProperty("qualifier")
    private String qualifier = "";
    @JsonProperty("name")
    private String name = "";
    @JsonProperty("description")
    private String description = "";
    @JsonIgnore
    private boolean isMapped = false;
    @JsonIgnore
    private LocalDateTime functionalGroupCreationGSDateAndTime;
    private List<String> rawElts = new ArrayList<>();
    // Excluded from JSON because each child in segments points back here, which would otherwise
    // form a cycle.
    @JsonIgnore
    EdiSegment parent = null;
    @JsonProperty("elements")
    Map<String, Object> elements = new LinkedHashMap<>();
    @JsonProperty("multiElements")
    Map<String, List<Object>> multiElements = new LinkedHashMap<>();
    @JsonProperty("segments")
    List<EdiSegment> segments = new ArrayList<>();

    private List<EltValHolder> eltHolders = new ArrayList<>();
    private boolean isValid = true;
    private boolean isArray;
    @Getter(AccessLevel.NONE) private boolean isLoopParent;

    // For example, tag CLM in loop 2300 gives "CLM__2300".
    public String hashTag() {
        return this.tag+"__"+this.loop;
    }

    // True when flagged, when the segment has children, or when its type is SVC, CLP, CLM or LX
    // even with no children; Lombok's getter is suppressed so this method stands in for it.
    public boolean isLoopParent() {return isLoopParent || ! segments.isEmpty() || (type != null && type.isOneOf(SVC, CLP, CLM, LX)) ;}

    public EdiSegment tag(String tag) {
        // The stored tag is upper-cased, but fromTag receives the original string.
        this.tag = upperCase(tag);
        this.type = fromTag(tag);
        return this;
    }

    /**
     * Returns the i-th element from the unparsed list OR null, if such element is absent
     */
    public String getRawElt (int i) {
        // Only indexes past the end return null; a negative i still throws from List.get.
        if(i >= rawElts.size()) {
            return null;
        } else {
            return rawElts.get(i);
        }
    }

    public EdiSegment findChildSegment(SegmentType type){
        return findChildSegment(type.name());
    }

    public EdiSegment findChildSegment(String tag){
        // Linear scan returning the first direct child whose tag matches, ignoring case;
        // grandchildren are not searched.
        for(EdiSegment seg: this.segments)
            if (StringUtils.equalsIgnoreCase(seg.tag, tag))
                return seg;

        // NB! Hashing needs to be implemented here, if needed
        return null;
    }


    public EdiSegment addElt(String key, Object val) {
        elements.put(key, val);
        return this;
    }

    public EdiSegment addListElt(String key, List<Object> vals) {
        // Appends rather than replaces: adding [a] and then [b, c] under one key leaves [a, b, c].
        List<Object> values = multiElements.computeIfAbsent(key, k -> new LinkedList<>());
        values.addAll(vals);
        return this;
    }

    public String toStringWithElts() {
        String s = joinWith(" | ", tag, loop, name);
        if (elements.size() > 0)
            s += ":\n" + elements.toString();
        return s;
    }

    @Override
    public String toString() {
        return "Seg ID:" + tag + " Loop:" + loop + " Qualifier:" + qualifier + " Name:"
                + name + " Segments:" + segments.size() + " Elements:" + elements.size();
    }

}
