package hdi.ncpdp;

import org.apache.commons.lang3.StringUtils;

public class NcpdpUtils
{
    /** Replaces the NCPDP control chars with their printable Unicode icons (control pictures), so the text can be shown. */
    public static String replaceSeparatorsWithUnicodeIcons(String ncpdpText)
    {
        StringBuilder controlChars = new StringBuilder();
        StringBuilder icons = new StringBuilder();
        for (NcpdpSeparator sep : NcpdpSeparator.realSeparators)
        {
            controlChars.append(sep.ch());
            icons.append(sep.printableCh());
        }
        return StringUtils.replaceChars(ncpdpText, controlChars.toString(), icons.toString());
    }
}
