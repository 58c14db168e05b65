package hdi.ncpdp;

import hdi.edi.openedi.TransactionSchema;

import java.io.Reader;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tracks the state of parsing a NCPDP stream. */
@Accessors(fluent = true)
public class NcpdpParsingState
{
    private static final Logger log = LoggerFactory.getLogger(NcpdpParsingState.class);

    /** The OpenEDI schema for the transactions that are being parsed. */
    @Getter @Setter @Accessors(fluent = true) private TransactionSchema transactionSchema = new TransactionSchema();

    /** Segments and fields extracted during parsing of all transactions. */
    @Getter @Accessors(fluent = true) private final NcpdpParsingResults results = new NcpdpParsingResults();

    /** The reader of the NCPDP stream. */
    @Getter @Setter @Accessors(fluent = true) private Reader reader;
    /** When we find separators, we either process them right away, or postpone until the next read. */
    @Getter @Setter @Accessors(fluent = true) private NcpdpSeparator separatorToReparse;
    /** Whether the reader's input is exhausted. */
    @Getter @Setter @Accessors(fluent = true) private boolean isEndOfFileReached;
    /** Current segment under parsing. Only one segment can be parsed at any given time. */
    @Getter @Setter @Accessors(fluent = true) private NcpdpSegment curSeg;
    /** Current transaction under parsing. Only one transaction can be parsed at any given time. */
    @Getter @Setter @Accessors(fluent = true) private NcpdpTransaction curTran;
    /** Whether we are at the beginning of the file and have to skip the possible whitespace at the beginning of the file. */
    @Getter @Setter @Accessors(fluent = true) private boolean isStartOfFile = true;

    /**
     * Whether nothing has been parsed yet: there is no current transaction or segment and no completed transaction.
     */
    public boolean isParsingStart()
    {
        // Used to validate only the very first separator of the stream.
        return curTran == null && results.transactions().isEmpty() && curSeg == null;
    }

    void setHeader(NcpdpHeader header)
    {
        results.header(header);
    }

    void completeSeg()
    {
        if (curSeg == null) return;
        // An orphan segment gets a new transaction, which reaches the results only when
        // completeTran runs.
        if (curTran == null)
        {
            log.warn("Attempt to complete segment parsing without active transaction. Segment:\n{}", curSeg);
            curTran = new NcpdpTransaction();
        }

        curTran.addSeg(curSeg);
        curSeg = null;
    }

    void completeTran()
    {
        // Having no active transaction is common, since this is called on every non-field separator.
        if (curTran == null) return;

        // The pending segment is completed first so it ends up in this transaction and not in the
        // next one.
        completeSeg();
        results.addTran(curTran);
        // Cleared so a later completeTran does not add the same transaction twice.
        curTran = null;
    }
}
