package hdi.edi.legacyparser;

import hdi.edi.openedi.InputStandardType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a value parser needs to know about a field: its standard, name, data type and scale (the
 * number of implied decimal places, -1 when unknown).
 */
@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true)
public class FieldMeta {
  private final InputStandardType standard;
  private final String name;
  private final EdiDataType type;
  private final int scale;
}
