/*
 * Builds an enum component from a JSON schema node that has an "enum" field, copying each listed
 * value as text into a set. Nodes without that field give null, so callers can try other component
 * kinds, and ElementSchema's ref resolution merges these values into an element.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
public class EnumSchema extends SchemaComponent {
  public static final String ENUM_FIELD = "enum";

  private final Set<String> enumValues = new HashSet<>();

  public static EnumSchema fromJsonNode(String name, final JsonNode jsonNode, final TransactionSchema transactionSchema) {
    if (!isEnum(jsonNode)) {
      return null;
    }

    final EnumSchema enumSchema = new EnumSchema();
    enumSchema.schemaName = name;
    enumSchema.name = name; // avoid unnecessary rename
    enumSchema.id = name;

    final JsonNode enumValuesNode = jsonNode.get(ENUM_FIELD);

    // Duplicate values collapse in the HashSet and listing order is not kept; a non-container
    // "enum" value gives no entries.
    final Iterator<JsonNode> enumValuesIter = enumValuesNode.elements();
    while (enumValuesIter.hasNext()) {
      final String enumVal = enumValuesIter.next().asText();
      enumSchema.enumValues.add(enumVal);
    }

    return enumSchema;
  }

  private static boolean isEnum(final JsonNode jsonNode) {
    return jsonNode.has(ENUM_FIELD);
  }
}
