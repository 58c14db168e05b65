package hdi.ncpdp;

import hdi.edi.parser.EdiSeg;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * <p>
 *     A NCPDP transaction: the fixed width detail header and the segments that follow it.
 * </p>
 * <p>
 *     Do NOT add anything that is specific to Edi or Edi families onto the object structure:
 *     Segments are segments, fields are fields, etc.
 * </p>
 */
@Accessors(fluent = true)
public class NcpdpTransaction
{
    /** The detail header, a segment of fixed width fields. Null if the header schema was not found. */
    @Getter @Setter private NcpdpSegment detailHeader;
    /** The segments after the header. */
    @Getter private final List<NcpdpSegment> segs = new ArrayList<>();

    public void addSeg(NcpdpSegment seg)
    {
        segs.add(seg);
    }

    /** Formats the header and all segments into a human readable string. */
    public String toFriendlyString()
    {
        StringBuilder buf = new StringBuilder("Transaction\n");
        if (detailHeader != null) buf.append(detailHeader.toFriendlyString());
        for (NcpdpSegment seg : segs)
        {
            buf.append(seg.toFriendlyString());
        }
        return buf.toString();
    }

    /** Converts the transaction into an {@link EdiSeg}: the detail header, with the other segments as its children. */
    public EdiSeg toEdiSeg()
    {
        EdiSeg tranSeg = detailHeader != null ? detailHeader.toEdiSeg() : new EdiSeg(NcpdpParser.DETAIL_HEADER_ID, null);
        for (NcpdpSegment seg : segs)
        {
            EdiSeg ediSeg = seg.toEdiSeg();
            ediSeg.parentSeg(tranSeg);
            tranSeg.childSegs().add(ediSeg);
        }
        return tranSeg;
    }
}
