package hdi.edi.parser;

import hdi.edi.codecollector.CodeEntityCollector;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.legacyparser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses EDI files into edi segments or claims/payments. See {@link #parse(int)} for more details on specific usage related to the type of parsing.
 */
public class EdiParser {
    private static final Logger log = LoggerFactory.getLogger(EdiParser.class);
    private CodeEntityResolver codeResolver;
    private final FileInfo fileInfo;
    private LegacyEdiParser legacyParser;
    private final CodeEntityCollector codeEntityCollector = new CodeEntityCollector();
    private boolean buildLoopHierarchy = true;
    private boolean isFragmentMode = false;
    private boolean isStrictMode = false;
    private boolean isSplitMode = false;
    /**
     * One results object is reused across split-mode batches and cleared at the start of each.
     */
    private EdiParsingResults curParsingResultsForBatch;
    /**
     * Hash tags of transaction children kept between split-mode chunks, so every chunk still sees
     * them.
     */
    private static final Set<String> SEGMENT_KEYS_TO_PRESERVE = Set.of("LX__2000");

    public EdiParser(File ediFile) {
        this(new FileInfo(ediFile));
    }

    public EdiParser(Reader reader) {
        this(new FileInfo(null, reader));
    }

    public EdiParser(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public EdiParser(FileInfo fileInfo, TransactionType transactionTypeHint) {
        this(fileInfo);
    }

    /**
     * Parse one batch of 837s.
     * @param batchSize number of 837 claims to parse.
     *             If this val is negative, then parse continues until the file is exhausted.
     * @return Claims. If no more 837 claims, then returned list will be empty.
     */
    public List<Claim> parse837(int batchSize) {
        // This sets split mode for the rest of this instance's life, so later parse() calls also
        // take the split path.
        isSplitMode = true; //todo ugly
        EdiParsingResults results = parse(batchSize);
        return results.claims();
    }

    /**
     * Parse one batch of 835's.
     * @param batchSize number of 835 payments to parse.
     *             If this val is negative, then parse continues until the file is exhausted.
     * @return Payments. If no more 835 payments, then returned list will be empty.
     */
    public List<Payment> parse835(int batchSize) {
        isSplitMode = true;//todo ugly
        EdiParsingResults results = parse(batchSize);
        return results.payments();
    }

    public EdiParsingResults parse() {
        return parse(-1);
    }

    /**
     * Parses transactions (ST/SE) and immediate child loops. Ignores msg segments.
     * @param batchSize number of transactions to parse; if less than 0 then all transactions are parsed.
     * @return the parsing results
     */
    public EdiParsingResults parse(int batchSize) {
        return parse(batchSize, true);
    }

    /**
     * Parses all transactions in file.
     * @return a list of segments
     */
    public List<EdiSeg> parseAllSegs() {
        return parse(-1).segs();
    }

    /**
     * Parses all segments in file, including msg segments such as ISA/GS.
     */
    public EdiParsingResults parseAll() {
        return parse(-1, false);
    }

    /**
     * Driver method for parsing. Parses according to transaction/split mode. 
     * @param batchSize size of batch to be parsed
     * @param isTransactionsOnly if true, only ST segments will be parsed and no msg segments, if false all segments will be parsed
     */
    private EdiParsingResults parse(int batchSize, boolean isTransactionsOnly) {
        // The legacy parser is built on the first call and reused, so fragment and strict settings
        // must be set before the first parse. Changes made later have no effect.
        initLegacyParser();
        return isSplitMode ? parseBatchOfClaimsOrPayments(batchSize) : parseBatchOfTransactions(batchSize, isTransactionsOnly);
    }
    
    @NotNull
    private EdiParsingResults parseBatchOfTransactions(int batchSize, boolean isTransactionsOnly) {
        EdiParsingResults results = new EdiParsingResults(fileInfo);
        List<EdiSeg> segs = new ArrayList<>();
        List<EdiSeg> segsFromBatch = new ArrayList<>();
        int segCount = 0;
        //if we are parsing segments then there no need to stop
        if(!isTransactionsOnly) legacyParser.stopSegTypes(List.of());
        // A negative batchSize runs until an empty read. A batchSize of 0 reads nothing, leaves
        // segsFromBatch empty, and so closes the parser and marks the results done.
        while (segCount < batchSize || batchSize < 0) {
            //todo don't return list
            segsFromBatch = parseNextTranOrAllSegments(legacyParser, results, isTransactionsOnly);
            if (segsFromBatch.isEmpty()) break;
            segs.addAll(segsFromBatch);
            segCount++;//todo fix segment count
        }

        // Only an empty read ends the file. A batch that stopped on count leaves the parser open
        // for the next call.
        if (segsFromBatch.isEmpty()) {
            legacyParser.close();
            results.isDone(true);
        }
        results.ediSeparators(legacyParser.ediSeparators());
        log.debug("Parsed {} root segment(s)", segCount);
        results.segs(segs);
        prepDerived(results);
        return results;
    }

    private void initLegacyParser() {
        if (legacyParser == null) {
            legacyParser = new LegacyEdiParser(fileInfo.getContent());
            legacyParser.isFragmentMode(isFragmentMode);
            legacyParser.isStrictMode(isStrictMode);
        }
    }

    /**
     * Every call returns the same results object, cleared of the previous batch, so callers must
     * consume it before calling again.
     */
    private EdiParsingResults parseBatchOfClaimsOrPayments(int batchSize) {
        //pick clm/clp segs
        legacyParser.splitSegTypes(List.of(SegmentType.CLM, SegmentType.CLP));//todo need to clear this at the end of the file
        //re-use edi parsing results if possible
        if(curParsingResultsForBatch == null) curParsingResultsForBatch = new EdiParsingResults(fileInfo);
        else curParsingResultsForBatch.clearEntsForClaimPaymentBatch();
        EdiParsingResults ediParsingResults = curParsingResultsForBatch;
        // Once the file is done, later calls return at once without parsing.
        if(ediParsingResults.isDone()) return ediParsingResults;//file is done
        int claimPaymentCount = 0;
        //parse until claim/payments reach batch size or end of the file
        //we re-use the edi transaction from a previous parse
        //if the child segs are not our stop segs (CLM, CLP), they will be cleared
        //this is why we only store root segs (loops, st, se, etc) and the top level segs.
        //we need to save these segs since they are at the beginning of the parse, so when we split using CLM all of
        //those top level segs will still show up
        while (claimPaymentCount < batchSize || batchSize < 0) {
            parseBySplitSeg(ediParsingResults);
            claimPaymentCount = ediParsingResults.claimAndPaymentCount();
            if(ediParsingResults.isDone()) break;//file is done
        }

        log.debug("Parsed {} claim(s) or payment(s) in split mode", claimPaymentCount);
        return ediParsingResults;
    }
    /** parses until we reach one of the split segs */
    private void parseBySplitSeg(EdiParsingResults ediParsingResults) {
        // Per-chunk entities are cleared, but the results object itself stays the same.
        ediParsingResults.clearEntsForClaimPaymentChunk();
        
        //strip previously processed split segs if they in the transaction
        EdiSegment oldRootSeg = legacyParser.getCurrentRootParent();
        // Stripping must happen before parseSegments, because the legacy parser keeps appending to
        // the same root object.
        if(oldRootSeg != null) clearTransactionChildSegsForSplit(oldRootSeg);
        
        legacyParser.parseSegments();
        EdiSegment rootSeg = legacyParser.getCurrentRootParent();
        if (rootSeg != null) {
            //we parsed sub-segs of the old root or we have a new root
            ediParsingResults.isPreserveTransaction(oldRootSeg == rootSeg);
            // The loop hierarchy is built only when the legacy parser has no transaction schema.
            boolean buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
            EdiTransactionSeg seg = new EdiTransactionSeg(rootSeg, buildLoops, ediParsingResults).transactionType(legacyParser.currentTransactionType());
            ediParsingResults.segs().add(seg);
            ediParsingResults.ediSeparators(legacyParser.ediSeparators());
            prepDerived(ediParsingResults);//todo probably don't call this here
            // Codes are collected from this chunk's transaction only. The resolver is optional.
            CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(List.of(seg));
            if (codeResolver != null) codeResolver.resolve(codeEntHolder);
            ediParsingResults.addCodeEntities(codeEntHolder.codes());
        } else {
            legacyParser.close();//we processed the whole file since there are no more root segs
            ediParsingResults.isDone(true);
        }
    }
    
    /**
     * When parsing in split mode, keeps only the child segs listed in SEGMENT_KEYS_TO_PRESERVE,
     * with their own child segs cleared.
     * @param transactionSegment the transaction segment to strip
     */
    private void clearTransactionChildSegsForSplit(EdiSegment transactionSegment) {
        // Children are keyed by hash tag. If two children share a preserved tag, the later one
        // takes the earlier one's position and the earlier one is dropped.
        List<EdiSegment> childSegs = transactionSegment.segments();
        //LinkedHashMap preserves insertion order and allows us to replace elements
        Map<String, EdiSegment> childSegMap = new LinkedHashMap<>();
        for (EdiSegment childSeg : childSegs) {
            if (SEGMENT_KEYS_TO_PRESERVE.contains(childSeg.hashTag())) {
                //clear child segments so they are not re-parsed
                childSeg.segments(new ArrayList<>());
                childSegMap.put(childSeg.hashTag(), childSeg);
            }
        }
        transactionSegment.segments(new ArrayList<>(childSegMap.values()));
    }

    //todo don't return list of segs
    private List<EdiSeg> parseNextTranOrAllSegments(LegacyEdiParser legacyParser, EdiParsingResults ediParsingResults, boolean isTransactionsOnly) {
        List<EdiSeg> segs = new ArrayList<>();
        List<EdiSegment> legacyEdiSegs = legacyParser.parseSegments();
        // The segment index restarts at 0 on each call.
        ediParsingResults.parsedSegIndex(0);
        for (EdiSegment legacySeg : legacyEdiSegs) {
            // ST segments are wrapped as transactions. Any other segment is kept only when
            // isTransactionsOnly is false and is dropped otherwise.
            if (legacySeg.type() == SegmentType.ST) {//todo globaly define type of splitting (st vs claim/payments)
                boolean buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
                EdiSeg seg = new EdiTransactionSeg(legacySeg, buildLoops, ediParsingResults).transactionType(legacyParser.currentTransactionType());
                segs.add(seg);
            } else if(!isTransactionsOnly){
                EdiSeg seg = new EdiSeg(legacySeg, buildLoopHierarchy, ediParsingResults);
                segs.add(seg);
            }
        }
        CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(segs);
        if (codeResolver != null) codeResolver.resolve(codeEntHolder);
        ediParsingResults.addCodeEntities(codeEntHolder.codes());
        return segs;
    }

    private void prepDerived(EdiParsingResults parsingResults) {//todo make sure this is called 1 time
        parsingResults.payments().forEach(ClaimOrPayment::prepDerived);
        parsingResults.claims().forEach(ClaimOrPayment::prepDerived);
    }

    public void close() {
        // Valid only after a parse call, since the legacy parser is created lazily.
        legacyParser.close();
    }

    public EdiParser codeResolver(CodeEntityResolver codeResolver) {
        this.codeResolver = codeResolver;
        return this;
    }

    public FileInfo fileInfo() {
        return fileInfo;
    }

    public EdiParser buildLoopHierarchy(boolean buildLoopHierarchy) {
        this.buildLoopHierarchy = buildLoopHierarchy;
        return this;
    }

    public EdiParser isFragmentMode(boolean isFragmentMode) {
        this.isFragmentMode = isFragmentMode;
        return this;
    }

    public EdiParser isStrictMode(boolean isStrictMode) {
        this.isStrictMode = isStrictMode;
        return this;
    }

    public EdiParser isSplitMode(boolean isSplitMode) {
        this.isSplitMode = isSplitMode;
        return this;
    }
}
