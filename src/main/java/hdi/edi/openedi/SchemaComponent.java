package hdi.edi.openedi;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A named part of an OpenEDI schema: a loop, segment, composite, group, enum or a reference to one
 * of these.
 */
@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
public abstract class SchemaComponent {
  /** The EDI id, e.g. a loop id ("2000A") or a segment id ("NM1"). */
  protected String id;
  /** The EDI name derived from the schema name. */
  protected String name;
  /** The name of the component in the schema. */
  protected String schemaName;

  protected SchemaComponent(SchemaComponent other) {
    this.id = other.id;
    this.name = other.name;
    this.schemaName = other.schemaName;
  }
}
