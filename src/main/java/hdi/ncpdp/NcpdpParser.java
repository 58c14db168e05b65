package hdi.ncpdp;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.codecollector.CodeEntityCollector;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.openedi.OpenEdiNames;
import hdi.edi.openedi.OpenEdiSchemaHolder;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parserhelper.EdiSegJsonConverter;
import hdi.util.Loggers;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses NCPDP transactions. Can process whole telco files.
 */
@RequiredArgsConstructor
@Accessors(fluent = true)
public class NcpdpParser implements Loggers, OpenEdiNames
{
    private static final Logger log = LoggerFactory.getLogger(NcpdpParser.class);

    public static final String DEFAULT_TRANSACTION_ID = "B1";
    public static final String DETAIL_HEADER_ID = "G1";

    /** Loads OpenEDI transaction schemas. */
    private final OpenEdiSchemaHolder openEdiSchemaHolder = new OpenEdiSchemaHolder();
    /** Collects, correlates and resolves code entities. */
    private final CodeEntityCollector codeEntityCollector = new CodeEntityCollector();

    /** Resolves NPI, NDC, etc. */
    @Setter private CodeEntityResolver codeResolver;

    private final EdiSegJsonConverter jsonConverter = new EdiSegJsonConverter();

    public static final String NCPDP_SEPARATOR_MESSAGE = "Valid separators (hex): Segment: <1E>. Field: <1C>. Transaction or header: <02>";

    /** The transaction reference number is entirely blank in the header. We prepend it before the detail header is parsed. */
    private static final String FAKE_TRAN_REF_NUM_FOR_HEADER = StringUtils.repeat(' ', 10);

    public static final String TRANSACTION_CODE_NAME = "transaction_code";

    /** Parses fixed width records such as the detail header. */
    private final FixedWidthParser fixedWidthParser = new FixedWidthParser();

    public NcpdpParser(CodeEntityResolver codeResolver)
    {
        this.codeResolver = codeResolver;
    }

    public EdiParsingResults parseAsEdi(FileInfo fileInfo, int numberOfTransactions)
    {
        EdiParsingResults ediResults = new EdiParsingResults(fileInfo);
        NcpdpParsingResults ncpdpResults = parseAll(fileInfo, numberOfTransactions);

        for (NcpdpTransaction tran : ncpdpResults.transactions())
        {
            EdiSeg ediSeg = tran.toEdiSeg();
            ediResults.segs().add(ediSeg);
        }

        final CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(ediResults.segs());
        if (codeResolver != null) codeResolver.resolve(codeEntHolder);

        ediResults.addCodeEntities(codeEntHolder.codes());

        return ediResults;
    }

    public JsonNode parseAsJson(FileInfo fileInfo, int numberOfTransactions)
    {
        EdiParsingResults parsingResults = parseAsEdi(fileInfo, numberOfTransactions);
        return jsonConverter.convertNcpdpSegs(parsingResults.segs());
    }

    /** Parses all transactions in the resource into object structures, but does not validate the results. */
    @SneakyThrows
    public NcpdpParsingResults parseAll(FileInfo fileInfo, int numberOfTransactions)
    {
        NcpdpParsingState ps = new NcpdpParsingState();
        TransactionSchema ts = openEdiSchemaHolder.getSchema(DEFAULT_TRANSACTION_ID, null);
        if (ts == null) log.warn("Did not find schema for NCPDP transaction {}", DEFAULT_TRANSACTION_ID);
        else ps.transactionSchema(ts);

        try (BufferedReader reader = fileInfo.getContent())
        {
            ps.reader(reader);
            parseTrans(ps, numberOfTransactions);
        }

        return ps.results();
    }

    /** Loops until the end of file has been reached or the requested number of transactions is parsed. */
    private void parseTrans(NcpdpParsingState ps, int numberOfTransToParse)
    {
        while (true)
        {
            // Each separator closes the pending segment or transaction before the next one is
            // started below.
            ReadInfo readInfo = readUntilNextSeparator(ps);
            NcpdpSeparator sep = readInfo.separator();
            // Only checked before anything is parsed, so a file must open with a segment,
            // transaction or header, or with plain text.
            if (ps.isParsingStart()) validateParsingStart(ps, readInfo);

            // Any separator except a field separator ends the current segment.
            if (sep != NcpdpSeparator.FIELD) ps.completeSeg();
            // Only a transaction or header separator, start of file or end of file ends the
            // transaction; group separators keep it open.
            if (sep != NcpdpSeparator.FIELD && sep != NcpdpSeparator.SEGMENT && sep != NcpdpSeparator.GROUP)
                ps.completeTran();

            // Checked after completion so the just-finished transaction counts. A negative limit
            // means no limit; zero stops after the first separator.
            if (ps.results().transactions().size() >= numberOfTransToParse && numberOfTransToParse > -1) break;
            // Checked after completion so the last transaction is flushed into the results.
            if (sep == NcpdpSeparator.END_OF_FILE) break;

            if (sep == NcpdpSeparator.FIELD) parseField(ps);
            else if (sep == NcpdpSeparator.SEGMENT) parseSeg(ps);
            else if (sep == NcpdpSeparator.START_OF_FILE) parseTelcoHeader(ps, readInfo.str());
            else if (sep == NcpdpSeparator.START_OF_HEADER_OR_TRAN) parseHeaderOrTransaction(ps);
        }
    }

    /** Validates the beginning of parsing to see that we have reached to a valid NCPDP transaction. */
    public void validateParsingStart(NcpdpParsingState ps, ReadInfo readInfo)
    {
        NcpdpSeparator sep = readInfo.separator();
        validateThatWeFoundSeparators(sep);

        // A field separator at the start has no segment to belong to and is rejected.
        if (sep != NcpdpSeparator.SEGMENT && sep != NcpdpSeparator.START_OF_HEADER_OR_TRAN && sep != NcpdpSeparator.START_OF_FILE)
        {
            String msgFormat = "Expected a segment or a transaction separator. Found %s separator instead. " + NCPDP_SEPARATOR_MESSAGE;
            String msg = String.format(msgFormat, sep.desc());
            throw new EdiParserException(msg);
        }
    }

    private void validateThatWeFoundSeparators(NcpdpSeparator sep)
    {
        // Reached when the stream is empty or holds only whitespace, or when a telco header is not
        // followed by any separator.
        if (sep == NcpdpSeparator.END_OF_FILE)
        {
            String msg = "Did not find any separators. Is this a valid NCPDP telco file? " + NCPDP_SEPARATOR_MESSAGE;
            throw new EdiParserException(msg);
        }
    }

    private void parseSeg(NcpdpParsingState ps)
    {
        NcpdpSegment seg = new NcpdpSegment(ps.transactionSchema());
        ps.curSeg(seg);
    }

    /**
     * Parses the header found at the start of a telco file as a detail header.
     */
    private void parseTelcoHeader(NcpdpParsingState ps, String charsToPrepend)
    {
        ReadInfo readInfo = readUntilNextSeparator(ps);
        final NcpdpSeparator sep = readInfo.separator();
        validateThatWeFoundSeparators(sep);
        // The separator that ends the header is pushed back so the main loop completes segments
        // and transactions for it.
        ps.separatorToReparse(readInfo.separator());

        String headerStrToParse = readInfo.str();
        // Restores the first chars consumed while detecting start of file, without the leading
        // whitespace.
        if (charsToPrepend != null) headerStrToParse = charsToPrepend + headerStrToParse;
        // The telco header lacks the 10-char reference number column, so 10 blanks are prepended
        // to keep the fixed-width columns aligned with the detail header schema.
        headerStrToParse = FAKE_TRAN_REF_NUM_FOR_HEADER + headerStrToParse;

        parseDetailHeader(ps, headerStrToParse);
    }

    /** A header either begins a new transaction (G1) or is a control header or trailer. */
    private void parseHeaderOrTransaction(NcpdpParsingState ps)
    {
        ReadInfo readInfo = readUntilNextSeparator(ps);
        // "00" marks a control header, "99" a trailer, and G1 a detail header that starts a
        // transaction.
        String headerId = StringUtils.left(readInfo.str(), 2);

        // For G1 the closing separator is pushed back; after a control header or trailer it is
        // consumed here, unless it starts the next header or transaction.
        if (readInfo.separator() == NcpdpSeparator.START_OF_HEADER_OR_TRAN) ps.separatorToReparse(readInfo.separator());
        if ("00".equals(headerId)) parseControlHeader(ps, readInfo.str());
        else if ("99".equals(headerId)) parseControlTrailer(ps, readInfo.str());
        else if (DETAIL_HEADER_ID.equals(headerId))
        {
            ps.separatorToReparse(readInfo.separator());
            parseDetailHeader(ps, readInfo.str());
        }
        else log.warn("Unknown header or trailer type:\n{}", readInfo.str());
    }

    private void parseControlHeader(NcpdpParsingState ps, String currentStrToParse)
    {
        NcpdpHeader header = new NcpdpHeader().str(currentStrToParse);
        ps.setHeader(header);
    }

    private void parseControlTrailer(NcpdpParsingState ps, String currentStrToParse)
    {
    }

    /**
     * Starts a transaction and parses the fixed width columns of the detail header.
     * @param ps The parsing state.
     * @param currentStrToParse The string read so far, possibly containing the header identifier.
     */
    private void parseDetailHeader(NcpdpParsingState ps, String currentStrToParse)
    {
        // Any previous transaction has already been completed by the main loop, since this is
        // reached only through a separator that completes transactions.
        NcpdpTransaction tran = new NcpdpTransaction();
        ps.curTran(tran);
        // The segment uses the schema in effect before any switch to the transaction code found
        // below.
        NcpdpSegment seg = new NcpdpSegment(DETAIL_HEADER_ID, ps.transactionSchema());

        // A batch detail record starts with the id (G1), so strip it; a telco header has none.
        currentStrToParse = StringUtils.removeStart(currentStrToParse, DETAIL_HEADER_ID);

        // Without a G1 segment schema, the transaction gets no detail header and its columns are
        // not parsed.
        if (seg.schema() != null)
        {
            List<NcpdpField> fields = fixedWidthParser.parseFixedWidthRecord(seg.schema(), currentStrToParse);
            seg.fields().addAll(fields);
            tran.detailHeader(seg);

            // If we have found a NCPDP transaction code other than B1, load the corresponding schema.
            Object tranCode = seg.findFieldVal(TRANSACTION_CODE_NAME);
            // A switched schema stays in the parsing state for all later segments and
            // transactions.
            if (tranCode != null && !tranCode.equals(DEFAULT_TRANSACTION_ID))
            {
                TransactionSchema ts = openEdiSchemaHolder.getSchema(tranCode.toString(), null);
                if (ts == null) log.warn("Did not find schema for the NCPDP transaction code '{}', will use B1", tranCode);
                else
                {
                    log.info("Using OpenEDI transaction schema for the code {} found in the header", tranCode);
                    ps.transactionSchema(ts);
                }
            }
        }
    }

    private void parseField(NcpdpParsingState ps)
    {
        ReadInfo readInfo = readUntilNextSeparator(ps);
        // Pushed back so the main loop sees the separator that ended this field.
        ps.separatorToReparse(readInfo.separator());

        NcpdpSegment seg = ps.curSeg();
        // A field before any segment has nowhere to go and is dropped.
        if (seg == null)
        {
            log.warn("Attempt to add field without an existing segment. Field;\n{}", readInfo.str());
            return;
        }

        NcpdpField field = NcpdpField.parse(seg.schema(), readInfo.str());
        seg.addField(field);
    }

    /**
     * Reads the stream until the next separator is encountered. The separator is consumed, but not included into the returned string.
     * A separator postponed for reparsing is returned first with an empty string.
     *
     * Does not close the reader. The caller must close the reader separately.
     */
    @SneakyThrows
    private ReadInfo readUntilNextSeparator(NcpdpParsingState ps)
    {
        // A pushed-back separator is returned first with an empty string, without reading from the
        // stream.
        NcpdpSeparator separatorToReparse = ps.separatorToReparse();
        if (ps.separatorToReparse() != null)
        {
            ps.separatorToReparse(null);
            return new ReadInfo(separatorToReparse, "");
        }

        Reader reader = ps.reader();
        StringBuilder buf = new StringBuilder();

        while (true)
        {
            final int cInt = reader.read();
            NcpdpSeparator matchingSeparator;

            if (cInt < 0)
            {
                matchingSeparator = NcpdpSeparator.END_OF_FILE;
                // End of file reuses the chars buffered so far as the returned string.
                ps.isEndOfFileReached(true);
            }
            else
            {
                char c = (char) cInt;
                matchingSeparator = matchesOneOfSeparators(c, NcpdpSeparator.realSeparators);

                // Any real separator ends the start-of-file state, so leading whitespace is only
                // skipped before the first separator or text.
                if (matchingSeparator != null) ps.isStartOfFile(false);
                else
                {
                    if (!Character.isWhitespace(c) || !ps.isStartOfFile()) buf.append(c);

                    /*
                        1) If this is not the first char, assume it's valid.
                        2) Ignore white space at the beginning of the string.
                     */
                    if (!Character.isWhitespace(c) && ps.isStartOfFile())
                    {
                        ps.isStartOfFile(false);
                        matchingSeparator = NcpdpSeparator.START_OF_FILE;
                    }
                    else continue;
                }
            }

            return new ReadInfo(matchingSeparator, buf.toString());
        }
    }

    /**
     * Does the given buffer char match one of the given separators? The buffer char is checked against both the control char and the printable
     * char representing the separator, since a NCPDP file may contain control chars or printable ones.
     */
    private NcpdpSeparator matchesOneOfSeparators(char c, Collection<NcpdpSeparator> separators)
    {
        for (NcpdpSeparator sep : separators)
        {
            // Both the control char and its printable form are accepted.
            if (c == sep.ch() || c == sep.printableCh()) return sep;
        }
        return null;
    }
}
