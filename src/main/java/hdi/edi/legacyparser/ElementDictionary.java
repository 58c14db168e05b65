/*
 * Metadata for one segment element: position, designator, JSON name, whether it is required and
 * its missing-value message, plus type, nullability, length, precision, scale and format.
 * Instances sort by JSON name. The typed ediDataType is only derived inside setDataType. The
 * constructors store the dataType string but leave ediDataType null, so a typed value needs
 * setDataType or ediDataType(...).
 */
package hdi.edi.legacyparser;

import hdi.edi.parser.NameUtils;

public class ElementDictionary implements Comparable<ElementDictionary> {
  public ElementDictionary() {
  }

  private EdiDataType ediDataType;
  /**
   * index and length stay at -1 when the no-argument constructor is used and nothing sets them.
   */
  private int index = -1;
  private String designator = "";
  private String jsonName = "";
  private boolean required = false;
  private String missingError = "";
  private String dataType = "string";
  private boolean nullable = true;
  private boolean isArray = false;
  private int length = -1;
  private int precision = 0;
  private int scale = 0;
  private String format = "";

  public ElementDictionary(int index, String designator, String jsonName, boolean required, String missingError) {
    this.index = index;
    this.designator = designator;
    // Names are passed through NameUtils.cleanName only here and in the full constructor; the
    // fluent jsonName(String) stores its argument unchanged.
    this.jsonName = NameUtils.cleanName(jsonName);
    this.required = required;
    this.missingError = missingError;
  }

  public ElementDictionary(int index,
                           String designator,
                           String jsonName,
                           boolean required,
                           String missingError,
                           String dataType,
                           boolean nullable,
                           int length,
                           int scale,
                           int precision,
                           String format){
    this.index = index;
    this.designator = designator;
    this.jsonName = NameUtils.cleanName(jsonName);
    this.required = required;
    this.missingError = missingError;
    this.dataType = dataType;
    this.nullable = nullable;
    this.length = length;
    this.scale = scale;
    this.precision = precision;
    this.format = format;
  }

  /**
   * Runs cleanName again on the already-cleaned name. ediDataType and isArray are not passed on,
   * so the copy has a null ediDataType and isArray false.
   */
  public ElementDictionary(ElementDictionary anotherEltDict) {
    this(anotherEltDict.index, anotherEltDict.designator, anotherEltDict.jsonName, anotherEltDict.required,
            anotherEltDict.missingError, anotherEltDict.dataType,
            anotherEltDict.nullable, anotherEltDict.length, anotherEltDict.scale, anotherEltDict.precision, anotherEltDict.format);
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getDesignator() {
    return designator;
  }

  public void setDesignator(String designator) {
    this.designator = designator;
  }

  public String getJsonName() {
    return jsonName;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public String getMissingError() {
    return missingError;
  }

  public void setMissingError(String missingError) {
    this.missingError = missingError;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
    EdiDataType type;
    // A null dataType makes this switch throw a NullPointerException. Matching is case-sensitive:
    // "decimal" gives DECIMAL, but "Decimal" gives null while the string field keeps "Decimal".
    switch (dataType) {
      case "string":
        type = EdiDataType.STRING;
        break;
      case "date":
        type = EdiDataType.DATE;
        break;
      case "time":
        type = EdiDataType.TIME;
        break;
      case "numeric":
        type = EdiDataType.NUMERIC;
        break;
      case "decimal":
        type = EdiDataType.DECIMAL;
        break;
      default:
        type = null;
        break;
    }
    this.ediDataType = type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public int getLength() {
    return length;
  }

  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  @Override
  public int compareTo(ElementDictionary that) {
    // Compares by JSON name alone, so two distinct instances with the same name compare as 0; a
    // null jsonName throws.
    return this.getJsonName().compareTo(that.getJsonName());
  }

  @Override
  public String toString() {
    return "ElementDictionary(ediDataType=" + this.ediDataType() + ", index=" + this.index + ", designator=" + this.designator + ", jsonName=" + this.jsonName + ", required=" + this.required + ", missingError=" + this.missingError + ", dataType=" + this.dataType + ", nullable=" + this.nullable + ", isArray=" + this.isArray() + ", length=" + this.length + ", precision=" + this.precision + ", scale=" + this.scale + ", format=" + this.format + ")";
  }

  public EdiDataType ediDataType() {
    return this.ediDataType;
  }

  public ElementDictionary ediDataType(final EdiDataType ediDataType) {
    this.ediDataType = ediDataType;
    return this;
  }

  /**
   * Bypasses cleanName; EdiMeta uses this to set prefix-stripped names on canonical copies.
   */
  public ElementDictionary jsonName(String jsonName) {
    this.jsonName = jsonName;
    return this;
  }

  public boolean isArray() {
    return this.isArray;
  }

  public ElementDictionary isArray(final boolean isArray) {
    this.isArray = isArray;
    return this;
  }

  public ElementDictionary length(int length) {
    this.length = length;
    return this;
  }
}
