/*
 * Elt holds one parsed EDI element: a name, the value as given, and a typed view of that value
 * that setSimpleVal picks from the value's runtime type, a date qualifier, or an enum resolved
 * against the owning set's segment. Factory methods build an Elt from a plain value, a legacy
 * EltValHolder, or a nested EltSet, and the copy constructor re-labels an existing one. Readers
 * get the value back as text (valAsStr, ediString), as a BigDecimal, or as a Jackson JsonNode,
 * each by switching on dataType, so dataType and its matching typed field must change together.
 * Equality and hashing use only position, index, parentIndex and name.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import hdi.codeent.CodeEntity;
import hdi.edi.legacyparser.EltValHolder;
import hdi.edi.parserhelper.EdiTextRenderer;
import hdi.edi.qualifier.DateFormatType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.QualifierResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;

public class Elt {

  private static final Logger log = LoggerFactory.getLogger(Elt.class);

  public static final String POSITION_NAME = "position";
  public static final String IS_DERIVED_NAME = "isDerived";
  public static final String RAW_EDI_NAME = "edi";

  /**
   * A single renderer is shared by every Elt and configured once at class load; toFormattedString
   * hands this element to it.
   */
  @Transient static final EdiTextRenderer ediTextRenderer // friendlyNames=false, buildLoopHierarchy=true
          = new EdiTextRenderer()
          .useFriendlyNames(false)
          .buildLoopHierarchy(true);

  public String toFormattedString() {
    return ediTextRenderer.renderEltAsString(this);
  }

  private String ncpdpId;
  /**
   * Set to true by EltSet for the "_to" half it splits off a date period.
   */
  private boolean isDerived; // used in NCPDP like columns like DateTo
  private String ediDelim;
  /**
   * Comes from the legacy element metadata index; elts inside a composite are shifted up by one.
   */
  private int position;
  private String rawEdiString;
  private boolean isFixedWidth;
  private DataType dataType;
  private boolean isCurrency;
  /**
   * EltSet.add overwrites this with the elt's zero-based slot in the set, whatever was set before.
   */
  private int index; // location 0 in repeating
  private int parentIndex; // location 0 in repeating, when nested
  private String name;
  /**
   * Starts as the raw value; setSimpleVal and setDate may replace it with the resolved qualifier
   * or the parsed date.
   */
  private Object val;
  /**
   * Non-null only for composite elts whose value is a nested set; isSimple tests it.
   */
  private EltSet eltSet;
  // types
  private LocalDate dateVal;
  private LocalDateTime dateTimeVal;
  private LocalTime timeVal;
  private Integer intVal;
  private Float floatVal;
  private Double doubleVal;
  private BigDecimal bigDecimalVal;
  private final List<EltSet> eltSets = new ArrayList<>();
  private EdiQualifier qualifier;
  private CodeEntity codeEntity;

  @JsonIgnore
  private final QualifierResolver qualifierResolver = new QualifierResolver();

  /**
   * Goes through name(...) so the stored name is passed through NameUtils.cleanName.
   */
  private Elt(String name) {
    name(name);
  }

  public static final String SPECIAL_NAME_SUFFIX_DELIM = "##"; // ensure this is not a valid repeating element name

  public Elt codeEntity(final CodeEntity codeEntity) {
    this.codeEntity = codeEntity;
    return this;
  }

  // copies another elt under a new name
  public Elt(String name, Elt anotherElt) {
    // The name is assigned as given, without cleanName. ncpdpId, isFixedWidth and isCurrency are
    // not carried over and keep their defaults. The nested set, qualifier and code entity are
    // shared by reference, not duplicated.
    this.name = name;
    this.isDerived = anotherElt.isDerived;
    this.ediDelim = anotherElt.ediDelim;
    this.position = anotherElt.position;
    this.rawEdiString = anotherElt.rawEdiString;
    this.dataType = anotherElt.dataType;
    this.index = anotherElt.index;
    this.parentIndex = anotherElt.parentIndex;
    this.val = anotherElt.val;
    this.intVal = anotherElt.intVal;
    this.doubleVal = anotherElt.doubleVal;
    this.floatVal = anotherElt.floatVal;
    this.bigDecimalVal = anotherElt.bigDecimalVal;
    this.dateVal = anotherElt.dateVal;
    this.timeVal = anotherElt.timeVal;
    this.dateTimeVal = anotherElt.dateTimeVal;
    this.eltSet = anotherElt.eltSet;
    this.qualifier = anotherElt.qualifier;
    this.codeEntity = anotherElt.codeEntity;
  }

  /**
   * Returns a stored BigDecimal unchanged, otherwise converts the first typed number found in the
   * order double, float, int, and returns null when none is set, as for strings. Doubles and
   * floats go through their exact binary value and are rounded to two places HALF_UP, so the
   * double 2.675 (stored as 2.67499...) gives 2.67. Ints get scale 0.
   */
  public BigDecimal bigDecimalVal() {
    if (bigDecimalVal != null)
      return bigDecimalVal;
    if (doubleVal != null) {
      return new BigDecimal(doubleVal).setScale(2, RoundingMode.HALF_UP);
    }
    if (floatVal != null) {
      return new BigDecimal(floatVal).setScale(2, RoundingMode.HALF_UP);
    }
    if (intVal != null) {
      return new BigDecimal(intVal).setScale(0, RoundingMode.HALF_UP);
    }
    return null;
  }

  public String stringVal() {
    return valAsStr();
  }

  public boolean isSimple() {
    // True only when there is neither a nested set nor any entry in eltSets.
    return eltSet == null && eltSets.isEmpty();
  }

  public boolean isRawValue() {
    // Matches the element named RAW_VALUE_NAME (case-insensitive) that holds a plain string, which
    // is the same element EltSet.getRawValue looks up.
    return dataType == DataType.STR && StringUtils.equalsIgnoreCase(EltSet.RAW_VALUE_NAME, name);
  }

  public String valAsStr() {
    // A null value gives null before any type is checked, so a missing qualifier or date field is
    // never read in that case.
    if (val == null)
      return null;
    String s;
    if (dataType == DataType.QUALIFIER) {
      s = qualifier.toSummaryString();
    } else if (dataType == DataType.ELT_SET) {
      s = "{...}";
    } else if (dataType == DataType.DATE) {
      // Localized FULL style follows the JVM default locale, so this text can differ between
      // machines; toJsonNode uses ISO formats instead.
      s = dateVal.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
    } else if (dataType == DataType.DATE_TIME) {
      s = dateTimeVal.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM));
    } else
      s = val.toString();

    return s;
  }


  /**
   * For a nested set this returns the string of that set's "value" element, or null if there is
   * none; for any other type val must be non-null.
   */
  public String ediString() {
    String ediString;
    if (dataType == DataType.ELT_SET) {
      ediString = eltSet.getRawValue();
    } else {
      ediString = val.toString();
    }
    return ediString;
  }


  // friendly name without the suffix
  public String friendlyName() {
    // Drops everything from the "##" suffix on, so "NPI##0-2" becomes "NPI". When the first two
    // characters are upper case the result is returned as is; otherwise it goes through
    // NameUtils.capitalize.
    final String cleanName = StringUtils.substringBefore(name, SPECIAL_NAME_SUFFIX_DELIM);

    if (StringUtils.isAllUpperCase(StringUtils.left(cleanName, 2)))
      return cleanName;
    return NameUtils.capitalize(cleanName);
  }

  public Elt name(String nm) {
    name = NameUtils.cleanName(nm);
    return this;
  }

  public static Elt fromSimpleVal(String name, Object val) {
    // With no owning set, a string value is never resolved to an enum qualifier.
    return fromSimpleVal(null, name, val, null /*qualifier*/);
  }

  public static Elt fromSimpleVal(EltSet owningEltSet, String name, Object val, EdiQualifier qualifier) {
    final Elt elt = new Elt(name);
    elt.setSimpleVal(owningEltSet, name, val, qualifier);
    return elt;
  }

  public static Elt fromEltHolder(EltSet owningEltSet, EltValHolder eltValHolder, EdiQualifier qualifier) {
    // The name comes from the metadata JSON name, which EltSet has already replaced with its
    // fixed-up form. rawEdiString and position are filled in after typing because setSimpleVal
    // does not set them.
    final String name = eltValHolder.eltMeta().getJsonName();
    final Object val = eltValHolder.value();
    final Elt elt = Elt.fromSimpleVal(owningEltSet, name, val, qualifier);
    elt.rawEdiString = eltValHolder.rawValue();
    elt.position = eltValHolder.eltMeta().getIndex();
    return elt;
  }

  public static Elt fromEltSet(String name, EltSet eltSet) {
    final Elt elt = new Elt(name);
    // Unlike fromElt, this links the nested set back to its new container through parentElt.
    elt.eltSet = eltSet.parentElt(elt);
    elt.dataType = DataType.ELT_SET;
    elt.val = eltSet;
    return elt;
  }


  // container elt holding the given elt set, keeping the indexes of fromElt
  public static Elt fromElt(Elt fromElt, String name, EltSet eltSet) {
    // Copies only index and parentIndex from fromElt; position and raw EDI text stay at their
    // defaults, and the set's parentElt is left unchanged.
    final Elt elt = new Elt(name);
    elt.dataType = DataType.ELT_SET;
    elt.index = fromElt.index;
    elt.parentIndex = fromElt.parentIndex;
    elt.eltSet = eltSet;
    elt.val = eltSet;
    return elt;
  }

  private void setSimpleVal(EltSet eltSet, String name, Object objVal, EdiQualifier myQualifier) {
    // The raw value is stored first, so every branch below leaves val set, even when a date fails
    // to parse.
    val = objVal;
    if (objVal instanceof String) {
      // A date-format qualifier taken from the preceding element has priority over enum
      // resolution.
      if (myQualifier instanceof DateFormatType) {
        setDate((DateFormatType) myQualifier, (String) objVal);
      } else {
        EdiQualifier possibleEnum = null;
        if (eltSet != null) {
          // The parameter eltSet hides the field, so this branch only reads the owning set's
          // segment and never stores the set on this elt.
          possibleEnum = qualifierResolver.resolveEnums(eltSet.parentSeg(), name, objVal);
          if (possibleEnum != null) {
            qualifier = possibleEnum;
            val = possibleEnum; // convert to object
            dataType = DataType.QUALIFIER;
          }
        }
        if (possibleEnum == null)
          dataType = DataType.STR;
      }
    } else if (objVal instanceof EdiQualifier ediQualifier) {
      dataType = DataType.QUALIFIER;
      qualifier = ediQualifier;
    } else if (objVal instanceof CodeEntity) {
      dataType = DataType.CODE_ENTITY;
      codeEntity = (CodeEntity) objVal;
    } else if (objVal instanceof Float) {
      dataType = DataType.FLOAT;
      floatVal = (Float) objVal;
    } else if (objVal instanceof Double) {
      dataType = DataType.DOUBLE;
      doubleVal = (Double) objVal;
    } else if (objVal instanceof BigDecimal) {
      dataType = DataType.BIG_DEC;
      bigDecimalVal = (BigDecimal) objVal;
    } else if (objVal instanceof Integer) {
      dataType = DataType.INT;
      intVal = (Integer) objVal;
    } else if (objVal instanceof LocalDate) {
      dataType = DataType.DATE;
      dateVal = (LocalDate) objVal;
    } else if (objVal instanceof LocalDateTime) {
      dataType = DataType.DATE_TIME;
      dateTimeVal = (LocalDateTime) objVal;
    } else if (objVal instanceof LocalTime) {
      dataType = DataType.TIME;
      timeVal = (LocalTime) objVal;
    } else if (objVal instanceof EltSet nestedSet) {
      dataType = DataType.ELT_SET;
      this.eltSet = nestedSet;
    } else
      dataType = DataType.OBJ; // for Lists and other currently unsupported objects
  }


  private void setDate(DateFormatType dateFormatType, String dateStr) {
    // Surrounding whitespace is removed only for parsing; if parsing fails, val keeps the
    // unstripped original string.
    dateStr = StringUtils.strip(dateStr);
    try {
      // A DATE_PERIOD value arrives here already split into single dates by EltSet, so each half
      // is read as one date.
      if (dateFormatType == DateFormatType.DATE || dateFormatType == DateFormatType.DATE_PERIOD) {
        dateVal = EdiDateUtils.localDateFromStr(dateStr);
        dataType = DataType.DATE;
        val = dateVal;
        return;
      }
      if (dateFormatType == DateFormatType.DATE_TIME) {
        dateTimeVal = EdiDateUtils.localDateTimeFromStr(dateStr);
        dataType = DataType.DATE_TIME;
        val = dateTimeVal;
        return;
      }
      if (dateFormatType == DateFormatType.TIME) {
        timeVal = EdiDateUtils.localTimeFromStr(dateStr);
        dataType = DataType.TIME;
        val = timeVal;
        return;
      }
    } catch (DateTimeParseException parseException) {
      // The error is logged but not rethrown; control falls through to mark the value as a plain
      // string.
      log.error("Unable to parse date '{}', error: {}", dateStr, parseException.toString());
    }
    // unparseable or unsupported format: keep as string
    dataType = DataType.STR;
  }


  public static int compareByName(Elt elt1, Elt elt2) {
    // Case-insensitive comparison of friendly names, so index suffixes do not affect the order.
    return elt1.friendlyName().compareToIgnoreCase(elt2.friendlyName());
  }

  public static int compareByVal(Elt elt1, Elt elt2) {
    // Both elts must have a non-null val, since valAsStr returns null for them otherwise.
    return elt1.valAsStr().compareToIgnoreCase(elt2.valAsStr());
  }

  @Override
  public String toString() {
    return name + ": " + valAsStr();
  }

  public String toNameAndIndexString() {
    // A name "qty" with parentIndex 0 and index 3 gives "qty##0-3".
    return name + SPECIAL_NAME_SUFFIX_DELIM + parentIndex + "-" + index;
  }

  public static String toNameAndIndexString(Elt elt) {
    if (elt == null)
      return null;
    else
      return elt.toNameAndIndexString();
  }

  public JsonNode toJsonNode() {
    // Collections are checked before dataType, so a list stored as OBJ still becomes an array;
    // null items are skipped.
    if (val instanceof Collection) {
      final var arrayNode = nodeFactory.arrayNode();
      for (Object item : (Collection) val) {
        if (item != null)
          arrayNode.add(item.toString());  // assumes they are all strings...
      }
      return arrayNode;
    }
    return switch (dataType) {
      case FLOAT -> nodeFactory.numberNode(floatVal);
      case DOUBLE -> nodeFactory.numberNode(doubleVal);
      case INT -> nodeFactory.numberNode(intVal);
      case BIG_DEC -> nodeFactory.numberNode(bigDecimalVal);
      case DATE -> nodeFactory.textNode(dateVal.format(DateTimeFormatter.ISO_LOCAL_DATE));
      case DATE_TIME -> nodeFactory.textNode(dateTimeVal.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
      case QUALIFIER -> createQualifierNode();
      // TIME, STR, CODE_ENTITY, OBJ and ELT_SET all fall back to text from valAsStr; a nested set
      // becomes "{...}".
      default -> nodeFactory.textNode(valAsStr());
    };
  }

  private JsonNode createQualifierNode() {
    // Produces {"code": ediValue}, adding "desc" only when the description is not blank.
    var node = nodeFactory.objectNode();
    node.set("code", nodeFactory.textNode(qualifier.ediValue()));
    if (StringUtils.isNotBlank(qualifier.desc()))
      node.set("desc", nodeFactory.textNode(qualifier.desc()));

    return node;
  }

  @Transient
  private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

  /**
   * Leaves every field at its default, including a null name and null dataType.
   */
  public Elt() {}

  // equality by position, indexes and name
  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof Elt other))
      return false;
    if (!other.canEqual(this))
      return false;
    if (position() != other.position())
      return false;
    if (index() != other.index())
      return false;
    if (parentIndex() != other.parentIndex())
      return false;
    final Object thisName = name();
    final Object otherName = other.name();
    if (thisName == null ? otherName != null : !thisName.equals(otherName))
      return false;
    return true;
  }

  /**
   * Subclasses can override this to keep equals symmetric against plain Elts.
   */
  protected boolean canEqual(Object other) {
    return other instanceof Elt;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, with 43 standing in for a null name, so equal elts hash
    // alike.
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + position();
    result = result * PRIME + index();
    result = result * PRIME + parentIndex();
    final Object nameObj = name();
    result = result * PRIME + (nameObj == null ? 43 : nameObj.hashCode());
    return result;
  }

  /* getters and fluent setters */

  public String ncpdpId() {
    return ncpdpId;
  }

  public Elt ncpdpId(String ncpdpId) {
    this.ncpdpId = ncpdpId;
    return this;
  }

  public boolean isDerived() {
    return isDerived;
  }

  public Elt isDerived(boolean isDerived) {
    this.isDerived = isDerived;
    return this;
  }

  public String ediDelim() {
    return ediDelim;
  }

  public Elt ediDelim(String ediDelim) {
    this.ediDelim = ediDelim;
    return this;
  }

  public int position() {
    return position;
  }

  public Elt position(int position) {
    this.position = position;
    return this;
  }

  public String rawEdiString() {
    return rawEdiString;
  }

  public Elt rawEdiString(String rawEdiString) {
    this.rawEdiString = rawEdiString;
    return this;
  }

  public boolean isFixedWidth() {
    return isFixedWidth;
  }

  public Elt isFixedWidth(boolean isFixedWidth) {
    this.isFixedWidth = isFixedWidth;
    return this;
  }

  public DataType dataType() {
    return dataType;
  }

  /**
   * Changes only the tag; the typed fields stay as they are, and readers use whichever field the
   * new tag selects.
   */
  public Elt dataType(DataType dataType) {
    this.dataType = dataType;
    return this;
  }

  public boolean isCurrency() {
    return isCurrency;
  }

  public Elt isCurrency(boolean isCurrency) {
    this.isCurrency = isCurrency;
    return this;
  }

  public Elt index(int index) {
    this.index = index;
    return this;
  }

  public int index() {
    return index;
  }

  public Elt parentIndex(int parentIndex) {
    this.parentIndex = parentIndex;
    return this;
  }

  public int parentIndex() {
    return parentIndex;
  }

  public String name() {
    return name;
  }

  public Object val() {
    return val;
  }

  public EltSet eltSet() {
    return eltSet;
  }

  public LocalDate dateVal() {
    return dateVal;
  }

  public LocalDateTime dateTimeVal() {
    return dateTimeVal;
  }

  public LocalTime timeVal() {
    return timeVal;
  }

  public Integer intVal() {
    return intVal;
  }

  public Float floatVal() {
    return floatVal;
  }

  public Double doubleVal() {
    return doubleVal;
  }

  public List<EltSet> eltSets() {
    // Returns the live internal list, not a copy.
    return eltSets;
  }

  public EdiQualifier qualifier() {
    return qualifier;
  }

  public CodeEntity codeEntity() {
    return codeEntity;
  }
}
