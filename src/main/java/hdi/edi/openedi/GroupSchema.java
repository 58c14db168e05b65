/*
 * Parses a segment group node, recognized by its group-type field, into a component holding that
 * type text and the references returned by OpenEdiUtils.getRefsFromNode. Other nodes give null.
 * LoopSchema.processRefs later flattens a group's refs into the enclosing loop, recursing through
 * nested groups, so a group never becomes a loop of its own.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents group of segments in the original schema. As such, loses info about hierarchy.
 */

@Getter
@ToString(callSuper = true)
@Accessors(fluent = true)
public class GroupSchema extends SchemaComponent {
  private static final Logger log = LoggerFactory.getLogger(GroupSchema.class);
  public static final String GROUP_TYPE_NAME = "x-openedi-group-type";

  private List<LoopSegRef> refs;
  private String groupType;

  public static GroupSchema fromJsonNode(String name, final JsonNode jsonNode, final TransactionSchema schema) {
    if (!isGroup(jsonNode)) {
      return null;
    }

    final GroupSchema segGroupSchema = new GroupSchema();
    segGroupSchema.name = name;
    segGroupSchema.schemaName = name;
    segGroupSchema.groupType = jsonNode.path(GROUP_TYPE_NAME).asText();
    segGroupSchema.populateRefs(jsonNode, schema);

    return segGroupSchema;
  }

  private void populateRefs(final JsonNode loopNode, final TransactionSchema schema) {
    // refs is assigned only here, so it stays null on a GroupSchema built any other way.
    this.refs = OpenEdiUtils.getRefsFromNode(this, loopNode, schema);
  }

  private static boolean isGroup(final JsonNode jsonNode) {
    return jsonNode.has(GROUP_TYPE_NAME);
  }
}
