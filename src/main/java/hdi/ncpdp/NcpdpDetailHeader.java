package hdi.ncpdp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail header is part of every transaction. It does not contain separated fields, but fixed width columns, since there are no field
 * separators.
 */
@Accessors(fluent = true)
@ToString
public class NcpdpDetailHeader
{
    /** Whether this is a batch header. */
    @Getter @Setter private boolean isBatchHeader;
    /** The str before the columns are parsed and removed. */
    @Getter @Setter private String str;
}
