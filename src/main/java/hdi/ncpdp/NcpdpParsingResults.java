package hdi.ncpdp;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     Data extracted from a NCPDP transaction file. Could have multiple transactions.
 * </p>
 * <p>
 *     Do NOT add anything that is specific to Edi or Edi families onto the object structure:
 *     Segments are segments, fields are fields, etc.
 * </p>
 */
@Accessors(fluent = true)
public class NcpdpParsingResults
{
    private static final Logger log = LoggerFactory.getLogger(NcpdpParsingResults.class);

    @Getter private NcpdpHeader header;
    @Getter private NcpdpTrailer trailer;

    @Getter private final List<NcpdpTransaction> transactions = new ArrayList<>();

    public void header(NcpdpHeader header)
    {
        // The first header wins; later ones are logged and dropped.
        if (this.header != null)
            log.warn("Attempt to override control header. There could only be one header. Header:\n{}", header);
        else this.header = header;
    }

    public void addTran(NcpdpTransaction tran)
    {
        transactions.add(tran);
    }

    /** Formats the header and all transactions into a human readable string. */
    public String toFriendlyString()
    {
        StringBuilder buf = new StringBuilder();

        // The header is printed with its toString, since it holds only its raw string.
        if (header != null) buf.append(header).append("\n");
        for (NcpdpTransaction tran : transactions)
        {
            buf.append(tran.toFriendlyString()).append("\n");
        }

        return buf.toString();
    }
}
