package hdi.edi.parserhelper;

/**
 * Constants shared by the EDI helpers.
 */
public interface EdiConst {
}
