package hdi.edi.parserhelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts parsed segments to JSON. A segment becomes an object of its elements, by name, with
 * typed values (numbers, ISO dates, qualifiers as code and description, composites as objects),
 * followed by its child segments by segment name. A LOOP group becomes "loop_" plus the loop id.
 * Siblings under the same name, and segments marked as arrays, become arrays.
 */
public class EdiSegJsonConverter {
    public static final String LOOP_PREFIX = "loop_";

    private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

    /**
     * One segment with its elements and children, e.g. one transaction of {@code EdiParser.parse()}.
     */
    public ObjectNode convertSeg(EdiSeg seg) {
        return convertSeg(seg, false);
    }

    /**
     * NCPDP transactions: fields without a name go by their NCPDP id, untyped values as their raw
     * text.
     */
    public JsonNode convertNcpdpSegs(List<EdiSeg> segs) {
        ArrayNode arrayNode = nodeFactory.arrayNode();
        for (EdiSeg seg : segs) {
            arrayNode.add(convertSeg(seg, true));
        }
        return arrayNode;
    }

    private ObjectNode convertSeg(EdiSeg seg, boolean isNcpdp) {
        ObjectNode node = seg.eltSet() != null ? convertEltSet(seg.eltSet(), isNcpdp) : nodeFactory.objectNode();
        for (EdiSeg child : seg.childSegs()) {
            ObjectNode childNode = convertSeg(child, isNcpdp);
            boolean isLoop = child.type() == SegmentType.LOOP;
            String key = isLoop ? LOOP_PREFIX + child.loop() : segKey(child);
            JsonNode existing = node.get(key);
            if (existing instanceof ArrayNode arrayNode) {
                arrayNode.add(childNode);
            } else if (existing != null) {
                node.putArray(key).add(existing).add(childNode);
            } else if (child.isArray() && !isLoop) {
                node.putArray(key).add(childNode);
            } else {
                node.set(key, childNode);
            }
        }
        return node;
    }

    private String segKey(EdiSeg seg) {
        return StringUtils.isNotBlank(seg.name()) ? seg.name() : seg.typeAsString();
    }

    private ObjectNode convertEltSet(EltSet eltSet, boolean isNcpdp) {
        ObjectNode node = nodeFactory.objectNode();
        for (Elt elt : eltSet.elts()) {
            node.set(eltKey(eltSet, elt), eltToJson(elt, isNcpdp));
        }
        return node;
    }

    private String eltKey(EltSet eltSet, Elt elt) {
        if (StringUtils.isNotBlank(elt.name()))
            return elt.name();
        if (elt.ncpdpId() != null)
            return elt.ncpdpId();
        String tag = eltSet.parentSeg() != null ? eltSet.parentSeg().typeAsString() : "";
        return tag + String.format("%02d", elt.position());
    }

    private JsonNode eltToJson(Elt elt, boolean isNcpdp) {
        if (elt.dataType() == DataType.ELT_SET)
            return convertEltSet(elt.eltSet(), isNcpdp);
        if (elt.dataType() == DataType.LIST) {
            ArrayNode arrayNode = nodeFactory.arrayNode();
            elt.eltSets().forEach(eltSet -> arrayNode.add(convertEltSet(eltSet, isNcpdp)));
            return arrayNode;
        }
        if (elt.val() == null)
            return isNcpdp ? nodeFactory.textNode(StringUtils.strip(elt.rawEdiString())) : nodeFactory.nullNode();
        return elt.toJsonNode();
    }
}
