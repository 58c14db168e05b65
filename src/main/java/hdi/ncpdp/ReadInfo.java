package hdi.ncpdp;

/**
 * What one read of the NCPDP stream found: the separator that ended the read and the text before it.
 */
public record ReadInfo(NcpdpSeparator separator, String str)
{
}
