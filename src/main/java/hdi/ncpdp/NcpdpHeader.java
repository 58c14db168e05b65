package hdi.ncpdp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/** The control header of a telco file. */
@Accessors(fluent = true)
@ToString
public class NcpdpHeader
{
    /** The str before the columns are parsed and removed. */
    @Getter @Setter private String str;
}
