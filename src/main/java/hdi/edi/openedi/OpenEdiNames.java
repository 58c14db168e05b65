package hdi.edi.openedi;

/**
 * Names of the OpenEDI schema JSON (an OpenAPI document whose "components.schemas" hold the loops,
 * segments, composites and code lists of one transaction).
 */
public interface OpenEdiNames {
  String COMPONENTS_FIELD_NAME = "components";
  String SCHEMAS_FIELD_NAME = "schemas";
  String PROPERTIES_FIELD_NAME = "properties";
  /** Every reference inside the schema points to one of its components. */
  String COMPONENT_REF_PREFIX = "#/components/schemas/";
  String SEGMENT_ID_FIELD_NAME = "x-openedi-segment-id";
}
