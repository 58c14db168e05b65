package hdi.ncpdp;

import hdi.edi.openedi.SegSchema;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     A segment is a collection of fields delimited by field separators.
 * </p>
 * <p>
 *     Do NOT add anything that is specific to Edi or Edi families onto the object structure:
 *     Segments are segments, fields are fields, etc.
 * </p>
 */
@Accessors(fluent = true)
@ToString(exclude = {"transactionSchema", "schema"})
public class NcpdpSegment
{
    private static final Logger log = LoggerFactory.getLogger(NcpdpSegment.class);

    /**
     * The id of the field whose id and value form the segment id, if the segment does not have an id yet.
     */
    public static final String SEGMENT_ID_FIELD_NAME = "AM";

    /** Fields of this segment. The AM field that provides the segment id is not added. */
    @Getter private final List<NcpdpField> fields = new ArrayList<>();
    /** Segment ID, either given or built from the AM field's id and value. */
    @Getter @Setter private String id;

    /** The schema of the transaction the segment belongs to. */
    @Getter @Setter private TransactionSchema transactionSchema;
    /** Schema of the segment. The segment might not be found in the schema. */
    @Getter private SegSchema schema;
    /** Because this segment goes into an EdiSeg at the end of the day, it must have a name like EdiSeg, that would match schema description. */
    @Getter @Setter private String name;

    public NcpdpSegment(TransactionSchema transactionSchema)
    {
        this.transactionSchema = transactionSchema;
    }

    /**
     * Creates a segment with the given id and looks up its schema in the transaction schema.
     */
    public NcpdpSegment(String id, TransactionSchema transactionSchema)
    {
        this.id = id;
        this.transactionSchema = transactionSchema;
        populateSchema(id);
    }

    public void addField(NcpdpField field)
    {
        // Only the first AM field becomes the id, and only if no id was given; the match ignores
        // case. Any later AM field is kept as a normal field.
        if (id == null && StringUtils.equalsIgnoreCase(field.id(), SEGMENT_ID_FIELD_NAME)) setIdFromField(field);
        else fields.add(field);
    }

    /** Finds the value of the first field with the given name, null if no field with such name is found. */
    public Object findFieldVal(String fieldName)
    {
        for (NcpdpField f : fields)
        {
            // The match ignores case and returns the first hit; fields without a schema have a
            // null name and never match.
            if (StringUtils.equalsIgnoreCase(fieldName, f.name())) return f.val();
        }

        return null;
    }

    /** This segment does not have a segment id. Build the segment id from the given field. */
    private void setIdFromField(NcpdpField idField)
    {
        // The raw value is not trimmed, e.g. id "AM" with value "01" gives "AM01", and padding
        // spaces would become part of the id.
        this.id = idField.id() + idField.rawVal();
        populateSchema(id);
    }

    private void populateSchema(String id)
    {
        // Needs a non-null transaction schema; a missing segment schema only logs a warning and
        // leaves name and schema null.
        SegSchema segSchema = transactionSchema.findFirstSegById(id);
        if (segSchema != null) setSchema(segSchema);
        else log.warn("Didn't find schema for segment {}", id);
    }

    /** Stores a reference to the segment from the EDI schema and updates its name. */
    void setSchema(SegSchema segSchema)
    {
        if (segSchema == null) return;

        this.name = segSchema.name();
        this.schema = segSchema;
    }

    /** Formats this segment into a human readable string. */
    public String toFriendlyString()
    {
        StringBuilder buf = new StringBuilder("Segment ");
        if (id != null)
        {
            buf.append(id);
            if (name != null) buf.append(" ").append(name);
            buf.append("\n");
        }

        for (NcpdpField f : fields)
        {
            buf.append(f.toString()).append("\n");
        }

        return buf.toString();
    }

    /** Converts this NCPDP structure into an uniform {@link EdiSeg}. */
    public EdiSeg toEdiSeg()
    {
        final EdiSeg ediSeg = new EdiSeg(id, name);
        final EltSet eltSet = new EltSet(ediSeg);
        ediSeg.eltSet(eltSet);

        // Positions are 1-based in field order; the AM field that gave the id is not in the list
        // and gets no position.
        int position = 1;
        List<String> rawStrings = new ArrayList<>();

        for (NcpdpField field : fields)
        {
            // Raw strings keep the field id prefix, unlike the Elt raw value, which has only the
            // value.
            rawStrings.add(field.rawString());
            Elt elt = field.toElt(eltSet);
            elt.position(position++);
            eltSet.add(elt);
        }

        ediSeg.rawElts().addAll(rawStrings);
        ediSeg.ediSeparators(EdiSeparators.NCPDP_SEPARATORS);

        return ediSeg;
    }
}
