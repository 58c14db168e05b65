package hdi.ncpdp;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.ValueParser;
import hdi.edi.openedi.ElementSchema;
import hdi.edi.openedi.SegSchema;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parserhelper.ParsingError;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A field is a continuous array of chars.
 * There can be fixed or dynamic length fields.
 * Fixed  length fields have fixed position and length. (A fixed length field looks such as ...|ABC   |...)
 * Dynamic fields are separated by one of the separators.
 * A field may have an ID/name.
 * A field may be of a variable or constant length. If it is a fixed length field, it may be padded with spaces.
 */
@Getter
@Accessors(fluent = true)
@ToString(exclude = {"schema", "isFixedWidth", "valueParser"})
@RequiredArgsConstructor
public class NcpdpField
{
    private static final Logger log = LoggerFactory.getLogger(NcpdpField.class);

    /** NCPDP field ids are two chars in length. */
    public static final int FIELD_ID_LENGTH = 2;
    /** Schema of the field. The field might not be found in the schema. */
    private ElementSchema schema;
    /** The 2-char ID of the field, like 'C6'. */
    private final String id;
    /** The raw value of the field, without the 2-char ID. */
    private final String rawVal;
    /** The typed value parsed from the raw value. */
    private Object val;
    /** The raw string representing the field in the parsed stream. Contains the value, but prepended by the field id, if any. */
    private String rawString;
    /**
     * A fixed width field is without a prefix. From the point of view of {@link #parseWithPrefix(String)}, it is not valid without a prefix,
     * but the string should be parsed as a field nevertheless.
     */
    private boolean isFixedWidth;
    /** Used to parse the raw val into a typed value. */
    private final ValueParser valueParser = new ValueParser();
    /** From the schema of the field, if the schema was found. */
    @Setter private String name;

    /**
     * Parses a {@link NcpdpField} from string representation. This string representation is expected to start with the field ID.
     * The field value may have its own leading and trailing whitespace.
     *
     * @param segSchema The schema of the segment the field belongs to.
     * @param fullFieldStr The raw string to be parsed into an {@link NcpdpField}
     * @return The extracted {@link NcpdpField}.
     */
    public static NcpdpField parse(SegSchema segSchema, String fullFieldStr)
    {
        // The first two chars always become the id, even when the string is a bare value; schema
        // lookup and typing only happen if the id is found in the segment schema.
        final NcpdpField field = parseWithPrefix(fullFieldStr);

        // Without a segment schema or an id, the field keeps its raw value only: name, schema and
        // val stay null.
        if (segSchema != null && field.id != null)
        {
            ElementSchema eltSchema = segSchema.findElementById(field.id);
            if (eltSchema != null) field.updateFromSchema(eltSchema);
        }

        return field;
    }

    /**
     * Parses a {@link NcpdpField} from string representation. The string may start with the field id.
     *
     * @param fullFieldStr The raw string to be parsed into an {@link NcpdpField}
     * @return The extracted {@link NcpdpField}.
     */
    public static NcpdpField parseWithPrefix(String fullFieldStr)
    {
        String id = null;
        // Strings shorter than the id get a null id and an empty raw value, e.g. "A" gives id null
        // and rawVal "". "C6ABC" gives id "C6" and rawVal "ABC".
        if (StringUtils.length(fullFieldStr) >= FIELD_ID_LENGTH) id = StringUtils.left(fullFieldStr, FIELD_ID_LENGTH);
        String rawVal = StringUtils.substring(fullFieldStr, FIELD_ID_LENGTH);
        return new NcpdpField(id, rawVal, fullFieldStr);
    }

    /**
     * Parses a fixed length field. The string value should strictly conform to the schema.
     * No ID prefix processing is performed. Do not trim the fixed width string before parsing it.
     *
     * @param eltSchema The field format designation.
     * @param strictFixedWidthVal The fixed width value, with whitespace.
     * @return The parsed field.
     */
    public static NcpdpField parseFixedLength(ElementSchema eltSchema, String strictFixedWidthVal)
    {
        // No id; rawString equals the value so the padding whitespace is kept for the fixed-width
        // column.
        NcpdpField field = new NcpdpField(null, strictFixedWidthVal, strictFixedWidthVal);
        field.updateFromSchema(eltSchema);
        // Carried over to the Elt by toElt.
        field.isFixedWidth = true;
        return field;
    }

    /**
     * @param id The 2-char ID of the field, like C6. Might be null.
     * @param rawVal The value of the field, without the 2-char ID.
     * @param rawString The value of the field, possibly prefixed by the 2-char ID and not stripped of whitespace on the left.
     */
    private NcpdpField(String id, String rawVal, String rawString)
    {
        this.id = id;
        this.rawVal = rawVal;
        this.rawString = rawString;
    }

    private void updateFromSchema(ElementSchema schema)
    {
        this.name = schema.name();
        this.schema = schema;

        List<ParsingError> validationErrors = new ArrayList<>();
        // This is the only place val is set, so fields without a schema never get a typed value.
        this.val = valueParser.parseValue(schema.toFieldMeta(), rawVal, validationErrors);
        validationErrors.forEach(error -> log.warn("{}: '{}'", error.error(), error.offendingFragment()));
    }

    /** Converts this field into a {@link Elt}. The field ID is kept as the NCPDP id of the element. */
    public Elt toElt(EltSet eltSet)
    {
        // Name and val may be null when no element schema matched.
        Elt elt = Elt.fromSimpleVal(eltSet, name, val, null);
        elt.rawEdiString(rawVal);
        elt.ncpdpId(id);
        elt.isFixedWidth(isFixedWidth);

        // Without a schema the currency flag is left as the Elt's default.
        if (schema != null)
        {
            // Decimals with a scale of 2 are treated as currency amounts.
            elt.isCurrency(schema.type() == EdiDataType.DECIMAL && schema.scale() == 2);
        }

        return elt;
    }
}
