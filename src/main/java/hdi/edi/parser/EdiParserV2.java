/*
 * Reads EDI data as a stream of segments with a Scanner, using delimiters held in a ParsingContext
 * whose defaults are '*' between elements and '~' between segments. ParsingContext is a small
 * mutable holder with chained setters and value equality over both delimiters.
 */
package hdi.edi.parser;

import hdi.edi.legacyparser.EdiMeta;
import hdi.edi.legacyparser.EdiSegment;

import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public class EdiParserV2 {
    private EdiMeta ediMeta;

    /**
     * Reads the segments of the input edi data; segment handling is not implemented yet.
     * @param input the edi data
     * @return always null
     */
    public EdiSegment parseTransaction(Readable input) {
        // A fresh context on each call, so only the default delimiters ever apply here.
        ParsingContext parsingContext = new ParsingContext();
        //check test case where segDelim is \r\n
        Scanner scanner = new Scanner(input);
        // Scanner reads the delimiter as a regular expression; '~' has no special meaning, so each
        // token is the text between tildes.
        scanner.useDelimiter(parsingContext.segDelim());
        while(scanner.hasNext()) {
            // Each segment token is consumed and discarded.
            scanner.next();
        }
        return null;
    }

    private String[] splitSegment(ParsingContext parsingContext, String line) {
        // splitPreserveAllTokens keeps empty elements, so "NM1**X" gives "NM1", "", "X" and
        // element positions stay aligned with their index.
        return StringUtils.splitPreserveAllTokens(line, parsingContext.eltDelim());
    }

    
    public static class ParsingContext {
        private char eltDelim = '*';
        private String segDelim = "~";
        
        public char eltDelim() {
            return eltDelim;
        }

        
        public String segDelim() {
            return segDelim;
        }

        
        public ParsingContext eltDelim(char eltDelim) {
            this.eltDelim = eltDelim;
            return this;
        }

        
        public ParsingContext segDelim(String segDelim) {
            this.segDelim = segDelim;
            return this;
        }

        /**
         * Equal when element delimiters match and segment delimiters are both null or equal, and
         * the other side's canEqual accepts this one.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ParsingContext)) return false;
            final ParsingContext other = (ParsingContext)o;
            if (!other.canEqual(this)) return false;
            if (this.eltDelim() != other.eltDelim()) return false;
            final Object thisSegDelim = this.segDelim();
            final Object otherSegDelim = other.segDelim();
            if (thisSegDelim == null ? otherSegDelim != null : !thisSegDelim.equals(otherSegDelim)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            // Lets a subclass override to refuse equality with plain ParsingContext, keeping
            // equals symmetric.
            return other instanceof ParsingContext;
        }

        public int hashCode() {
            // Folds both delimiters with prime 59, using 43 for a null segDelim, so equal contexts
            // hash equally.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.eltDelim();
            final Object segDelim = this.segDelim();
            result = result * PRIME + (segDelim == null ? 43 : segDelim.hashCode());
            return result;
        }

        public String toString() {
            return "EdiParserV2.ParsingContext(eltDelim=" + this.eltDelim() + ", segDelim=" + this.segDelim() + ")";
        }
    }
}
