package hdi.edi.legacyparser;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Metadata for one segment of a transaction in one loop: its tag, the qualifier (code) it is
 * keyed by, the loop, the parent segment's hash tag ("TAG__LOOP", see
 * {@link EdiSegment#hashTag()}), its name and the metadata of its elements in position order.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SegmentDictionary {
    private String tag;
    private String code;
    private String loop;
    private String parent;
    private String jsonName;
    private String description;
    List<ElementWithChildrenDictionary> elements = new ArrayList<>();

    public SegmentDictionary(String tag, String code, String loop, String jsonName) {
        this.tag = tag;
        this.code = code;
        this.loop = loop;
        this.jsonName = jsonName;
    }

    /**
     * Deep copy: the elements and their sub-elements are copied too, so renaming them in the copy
     * leaves this one unchanged.
     */
    public SegmentDictionary(SegmentDictionary another) {
        this(another.tag, another.code, another.loop, another.jsonName);
        this.parent = another.parent;
        this.description = another.description;
        for (ElementWithChildrenDictionary elt : another.elements) {
            ElementWithChildrenDictionary eltCopy = new ElementWithChildrenDictionary(elt);
            copyTypeInfo(elt, eltCopy);
            List<ElementDictionary> subEltCopies = new ArrayList<>();
            for (ElementDictionary subElt : elt.getSubElements()) {
                subEltCopies.add(copyTypeInfo(subElt, new ElementDictionary(subElt)));
            }
            eltCopy.setSubElements(subEltCopies);
            this.elements.add(eltCopy);
        }
    }

    // The element copy constructor leaves these out.
    private static ElementDictionary copyTypeInfo(ElementDictionary from, ElementDictionary to) {
        return to.ediDataType(from.ediDataType()).isArray(from.isArray());
    }
}
