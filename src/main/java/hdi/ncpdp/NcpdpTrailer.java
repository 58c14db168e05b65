package hdi.ncpdp;

/** The control trailer of a batch file. */
public class NcpdpTrailer
{
}
