package hdi.ncpdp;

import hdi.edi.openedi.ElementSchema;
import hdi.edi.openedi.SegSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Parses records of fixed width columns, such as the detail header, whose column widths are the max lengths of the schema elements. */
public class FixedWidthParser
{
    /**
     * Cuts the record into fields, one for each element of the segment schema, in schema order. Columns missing at the end of a short
     * record are not added.
     */
    public List<NcpdpField> parseFixedWidthRecord(SegSchema segSchema, String record)
    {
        List<NcpdpField> fields = new ArrayList<>();
        int pos = 0;
        for (ElementSchema eltSchema : segSchema.elements())
        {
            if (pos >= StringUtils.length(record)) break;

            int end = pos + eltSchema.maxLength();
            fields.add(NcpdpField.parseFixedLength(eltSchema, StringUtils.substring(record, pos, end)));
            pos = end;
        }
        return fields;
    }
}
