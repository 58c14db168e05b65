package hdi.edi.qualifier;

import org.apache.commons.lang3.StringUtils;

/**
 * Date/time period format qualifiers (e.g. DTP02): how the following date element is written.
 */
public enum DateFormatType implements EdiQualifier {
    DATE("D8", "Date Expressed in Format CCYYMMDD"),
    DATE_PERIOD("RD8", "Range of Dates Expressed in Format CCYYMMDD-CCYYMMDD"),
    DATE_TIME("DT", "Date and Time Expressed in Format CCYYMMDDHHMM"),
    TIME("TM", "Time Expressed in Format HHMM");

    private final String ediValue;
    private final String desc;

    /**
     * Case-insensitive lookup; an unknown or null code gives null.
     */
    public static DateFormatType fromEdi(String ediCode) {
        for (DateFormatType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        return null;
    }

    @Override
    public String ediValue() {
        return ediValue;
    }

    @Override
    public String desc() {
        return desc;
    }

    DateFormatType(String ediValue, String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
