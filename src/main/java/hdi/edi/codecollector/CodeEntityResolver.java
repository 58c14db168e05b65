package hdi.edi.codecollector;

/**
 * Looks up the codes collected from parsed EDI (descriptions etc.); the parsers call it, when one
 * is set, with all the codes of a chunk before they are handed to the claims and payments.
 */
@FunctionalInterface
public interface CodeEntityResolver {

    void resolve(CodeEntityHolder codeEntityHolder);
}
