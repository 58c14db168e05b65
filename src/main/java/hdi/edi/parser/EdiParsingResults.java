/*
 * Holds everything gathered while parsing one EDI file: the segment tree, output lists of claims,
 * payments, transactions and claim transactions, collected code entities, and a working list of
 * entities for the current transaction. add(...) keeps that working list current: it trims earlier
 * entities of the same kind, and it resets the list on a new transaction or on a 2010AA
 * org/person. mapEntities hands each parsed segment to every working entity, and addCodeEntities
 * passes codes to the holder and to each entity. The batch and chunk clears empty the outputs but
 * carry forward the latest patient/subscriber and master org/person per role. Segment lookups go
 * through SegMatcher over segs, and a flattened copy is cached on first use.
 */
package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.OwnerIdHolder;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parserhelper.SegMatcher;
import hdi.edi.parserhelper.SegMatchingCriteria;
import hdi.edi.parserhelper.SegTreeHelper;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Payment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EdiParsingResults {
    private boolean isDone;
    private final FileInfo fileInfo;

    /**
     * Shared by the find methods below; each call passes segs in and builds its criteria fresh.
     */
    private final SegMatcher segMatcher = new SegMatcher();


    private List<EdiSeg> segs = new ArrayList<>();
    private EdiSeparators ediSeparators;
    private final List<Claim> claims = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<EdiTransaction> ediTransactions = new ArrayList<>();
    private final List<ClaimTransaction> claimTransactions = new ArrayList<>();
    private CodeEntityHolder codeEntityHolder = new CodeEntityHolder();



    private final SegTreeHelper segTreeHelper = new SegTreeHelper();
    /**
     * Stays null until flatSegList() first runs; only clearEntsForClaimPaymentBatch sets it back
     * to null.
     */
    private List<EdiSeg> flatSegList;
    private Claim curClaim;
    private EdiTransaction curTransaction;
    private String curTransactionId;
    /**
     * Read and advanced by getCurrentIndexAndIncrement; can also be set directly through
     * parsedSegIndex(int).
     */
    private int parsedSegIndex;
    /**
     * While true, add ignores incoming EdiTransaction entities, so the working list and the
     * transaction fields carry over unchanged.
     */
    private boolean isPreserveTransaction = false;



    /**
     * Order matters here: getLastEntOfClass picks the last match in list order, and mapEntities
     * visits entities in this order.
     */
    private List<EdiEntity> curTranEntities = new ArrayList<>();





    /**
     * Counts claimTransactions, not the claims list, so claims added without a ClaimTransaction
     * are not included.
     */
    public int claimAndPaymentCount(){
        return  claimTransactions.size() + payments.size();
    }

    /**
     * Returns the index before the increment; for example, if the index is 4, the call returns 4
     * and leaves 5.
     */
    public int getCurrentIndexAndIncrement(){
        int indToReturn =  parsedSegIndex;
        parsedSegIndex++;
        return indToReturn;
    }
    /**
     * Every entity is appended at the end, after the branch for its type has trimmed the list.
     * When isPreserveTransaction is set, a new EdiTransaction changes nothing: curTransactionId,
     * the current entities, curTransaction and ediTransactions stay as they were.
     */
    public void add(EdiEntity entity) {
        if (entity instanceof EdiTransaction ediTransaction){
            if (!isPreserveTransaction){
                curTransactionId = ediTransaction.id();
                curTranEntities.clear(); // claims, payments, and orgs are from the preceding ones
                curClaim = null;
                curTransaction = ediTransaction;
                ediTransactions.add(ediTransaction);
            }
        }else if (entity instanceof Claim claim){
            curClaim = claim;
            claim.transactionId(curTransactionId);
            // Only the most recent Claim and the most recent ServiceLine are removed. For example,
            // [org, claimA, line1, line2] plus claimB becomes [org, claimA→removed, line1,
            // claimB], that is [org, line1, claimB].
            removeLastEntOfClass(Claim.class);
            removeLastEntOfClass(ServiceLine.class);
        }else if (entity instanceof ServiceLine){
            removeLastEntOfClass(ServiceLine.class);
        }else if (entity instanceof Payment payment){
            payment.transactionId(curTransactionId);
            removeLastEntOfClass(Payment.class);
            removeLastEntOfClass(ServiceLine.class);
        }else if (entity instanceof PatientSubscriber && StringUtils.startsWithAny(entity.loop(), "2000B")) {
            // don't copy overlapping loop type from chunk to chunk
            removeAllEntsOfClass(PatientSubscriber.class);
        } else if (entity instanceof OrgOrPerson &&  StringUtils.startsWithAny(entity.loop(), "2010AA")) {
            // Master org/person for each new Claim ent
            curTranEntities.clear();
            // A 2010AA entity empties the working list, so the claim reference must be dropped as
            // well; the entity itself is added just below.
            curClaim = null;
        }

        curTranEntities.add(entity);
    }

    /**
     * Matches the exact runtime class, so subclasses of clazz are neither found nor removed; if
     * nothing matches, the list is left as is.
     */
    private void removeLastEntOfClass(Class<?> clazz){
        EdiEntity lastEnt = getLastEntOfClass(clazz);
        if(lastEnt != null) {
            curTranEntities.remove(lastEnt);
        }
    }
    /**
     * Drops every output and the cached flat list, and starts a new code holder; the working list
     * is then cut down to the preserved entities by the chunk clear.
     */
    public void clearEntsForClaimPaymentBatch(){
        claimTransactions.clear();
        claims.clear();
        payments.clear();
        curClaim = null;
        ediTransactions.clear();
        segs.clear();
        flatSegList = null;
        codeEntityHolder = new CodeEntityHolder();
        clearEntsForClaimPaymentChunk();
    }
    public void clearEntsForClaimPaymentChunk(){
         // Builds a new list instead of editing the old one in place, so callers still holding
         // curTranEntities() keep the old contents.
         curTranEntities = new ArrayList<>(getEntsToPreserve());
    }
    private Collection<EdiEntity> getEntsToPreserve() {
        // Keyed by entity role, so a later entity with the same role replaces an earlier one; at
        // most one entity per role survives, in HashMap order.
        Map<EntityRole, EdiEntity> entByRole = new HashMap<>();
        for(EdiEntity ent : curTranEntities) {
            if (ent instanceof  PatientSubscriber patSub &&  StringUtils.startsWithAny(ent.loop(), "2000B", "2000C")){
                entByRole.put(patSub.person().entityRole(), ent);
            }else if (ent instanceof OrgOrPerson orgOrPerson && StringUtils.startsWithAny(ent.loop(), "2010AA", "2010AB", "2010AC")) {
                entByRole.put(orgOrPerson.entityRole(), ent);
            }
        }
        return entByRole.values();
    }


    /**
     * Returns null when no entity has exactly this class; if several match, the last one in list
     * order wins.
     */
    private EdiEntity getLastEntOfClass(Class<?> clazz){
        EdiEntity curEnt = null;
        for(EdiEntity ent : curTranEntities){
            if (ent.getClass() == clazz ){
                curEnt =  ent;
            }
        }
        return curEnt;
    }

    private void removeAllEntsOfClass(Class<?> clazz){
        List<EdiEntity> entsToRemove = new ArrayList<>();
        for(EdiEntity ent : curTranEntities){
            if (ent.getClass() == clazz ){
                entsToRemove.add(ent);
            }
        }
        curTranEntities.removeAll(entsToRemove);
    }


    /**
     * findEntitiesForClass uses isInstance, so subclasses of OrgOrPerson are included before the
     * provider-role filter runs.
     */
    public List<OrgOrPerson> providers(){
                 List<OrgOrPerson> names = findEntitiesForClass(this, OrgOrPerson.class);

        return  names.stream()
                .filter(n -> n.entityRole().isProvider()).collect(Collectors.toList());
    }


    public void prepDerived(){

    }



    /**
     * The cast is unchecked, but isInstance has already confirmed the type, so the list holds only
     * T values; the list is empty when nothing matches.
     */
    public static <T> List<T> findEntitiesForClass(EdiParsingResults results, Class<T> clazz){
        List<T> foundEnts = new ArrayList<>();
        for(EdiEntity ent : results.curTranEntities){
            if (clazz.isInstance(ent)){
                foundEnts.add((T)ent);
            }
        }
        return foundEnts;
    }

    /**
     * Scans the same working list in the same way as findEntitiesForClass, so both return equal
     * lists for equal input.
     */
    public static <T> List<T> findTranEntitiesForClass(EdiParsingResults results, Class<T> clazz){
        List<T> foundEnts = new ArrayList<>();
        for(EdiEntity ent : results.curTranEntities){
            if (clazz.isInstance(ent)){
                foundEnts.add((T)ent);
            }
        }
        return foundEnts;
    }

    /**
     * Transaction fields are set only when a transaction has been seen.
     */
    public OwnerIdHolder createOwner() {
        // Needs a non-null fileInfo; the file id and url are always set.
        OwnerIdHolder owner = new OwnerIdHolder().fileInfoId(fileInfo.id()).fileUrl(fileInfo.url());
        // curTransaction and curTransactionId are set together in add, so checking one covers both
        // unless the setters are used separately.
        if(curTransaction != null) {
            owner.transactionId(curTransactionId);
            owner.transactionCreationDateTime(curTransaction.getCreationDateTime());
        }
        return owner;
    }

    public List<EdiSeg> flatSegList(){
        if(flatSegList == null){
            // Built from segs once and reused afterwards, so segCount and unknownSegTypes walk the
            // same flattened list.
            flatSegList = segTreeHelper.toFlatList(segs);
        }
        return flatSegList;
    }

    public int segCount(){
        return flatSegList().size();
    }

    public int unknownSegCount(){
        // Counts distinct unknown type names, not segments; three unknown segments of one type
        // count as 1.
        return unknownSegTypes().size();
    }

    public Collection<String> unknownSegTypes(){
        // A LinkedHashSet removes duplicates and keeps the order in which each type first appears
        // in the flat list.
        Set<String> unknownSegs = new LinkedHashSet<>();
        for(EdiSeg seg : flatSegList()){
            if (seg.isUnknown()){
                unknownSegs.add(seg.typeAsString());
            }
        }
        return  unknownSegs;
    }


    void mapEntities(EdiSeg seg){
        // Every working entity sees every segment; each entity decides in populateFromSeg whether
        // the segment applies to it.
        for(EdiEntity ent : curTranEntities) {
            ent.populateFromSeg(seg, this);
        }
    }
    public void addCodeEntities(List<CodeEntity> codeEntities){
        for(CodeEntity codeEntity : codeEntities){
            codeEntityHolder.add(codeEntity);
            // Each code goes into the file-wide holder once and to every entity in the current
            // working list; entities added later do not receive it.
            for(EdiEntity ent : curTranEntities) {
                ent.addCodeEntityForTransaction(codeEntity);
            }
        }
    }

    public EdiSeg findFirstSegByType(SegmentType... types){
        // These lookups search segs as given, not the cached flat list.
        return segMatcher.findFirstByType(segs, types);
    }
    public List<EdiSeg> findSegsByType(SegmentType... types){
        return segMatcher.findByType(segs, types);
    }

    public List<EdiSeg> findSegsByLoopAndType(String loopNumber, SegmentType... types){
        // Builds criteria that match both the loop number and any of the given types.
        SegMatchingCriteria filterMeta = new  SegMatchingCriteria().inclLoopNumbers(loopNumber).inclSegTypes(types);
        return segMatcher.match(segs, filterMeta);
    }

    public EdiSeg findFirstSegByName(String... names){
        return segMatcher.findFirstByName(segs,names);
    }

    public EdiSeg findFirstSegByTypeAndQualifier(SegmentType type, EdiQualifier qualifier){
        // Matches on segment type plus the qualifier; returns the first hit in segs order.
        SegMatchingCriteria filterConfig =  new SegMatchingCriteria().inclSegTypes(type).ediQualifier(qualifier);
        return segMatcher.findFirst(segs,  filterConfig);
    }
    public EdiSeg getRequiredLastSeg() {
        if(segs.isEmpty()){
            // An empty list fails fast here instead of raising an index error below.
            throw new IllegalStateException("Segs list is empty");
        }
        return  segs.get(segs.size() - 1);
    }
    public boolean isDone() {
        return isDone;
    }

    public FileInfo fileInfo() {
        return fileInfo;
    }

    public List<EdiSeg> segs() {
        return segs;
    }

    public List<Claim> claims() {
        return claims;
    }

    public List<Payment> payments() {
        return payments;
    }

    public List<EdiTransaction> ediTransactions() {
        return ediTransactions;
    }



    public List<ClaimTransaction> claimTransactions() {
        return claimTransactions;
    }



    public CodeEntityHolder codeEntityHolder() {
        return codeEntityHolder;
    }

    public EdiTransaction curTransaction() {
        return curTransaction;
    }

    public String curTransactionId() {
        return curTransactionId;
    }

    public List<EdiEntity> curTranEntities() {
        return curTranEntities;
    }

    public EdiParsingResults(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    EdiParsingResults isDone(boolean isDone) {
        this.isDone = isDone;
        return this;
    }

    EdiParsingResults segs(List<EdiSeg> segs) {
        // Replaces the list reference; any flat list already cached stays in use until the batch
        // clear.
        this.segs = segs;
        return this;
    }

    EdiParsingResults ediSeparators(EdiSeparators ediSeparators) {
        this.ediSeparators = ediSeparators;
        return this;
    }

    EdiSeparators ediSeparators() {
        return ediSeparators;
    }

    EdiParsingResults curClaim(Claim curClaim) {
        this.curClaim = curClaim;
        return this;
    }

    Claim curClaim() {
        return curClaim;
    }

    EdiParsingResults curTransaction(EdiTransaction curTransaction) {
        this.curTransaction = curTransaction;
        return this;
    }

    EdiParsingResults curTransactionId(String curTransactionId) {
        this.curTransactionId = curTransactionId;
        return this;
    }

    EdiParsingResults parsedSegIndex(int parsedSegIndex) {
        this.parsedSegIndex = parsedSegIndex;
        return this;
    }

    int parsedSegIndex() {
        return parsedSegIndex;
    }

    /**
     * Package-private fluent setter used to turn the transaction carry-over in add on or off.
     */
    EdiParsingResults isPreserveTransaction(boolean isPreserveTransaction) {
        this.isPreserveTransaction = isPreserveTransaction;
        return this;
    }

    boolean isPreserveTransaction() {
        return isPreserveTransaction;
    }
}
