package hdi.edi.parser;

import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.TransactionType;

/**
 * The ST segment of a transaction, with all the transaction's segments below it.
 */
public class EdiTransactionSeg extends EdiSeg {
    private TransactionType transactionType;

    public EdiTransactionSeg(EdiSegment legacySeg, boolean buildLoopHierarchy, EdiParsingResults results) {
        super(legacySeg, buildLoopHierarchy, results);
    }

    public TransactionType transactionType() {
        return transactionType;
    }

    public EdiTransactionSeg transactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
        return this;
    }
}
