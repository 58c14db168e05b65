package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.DateType;

import java.time.LocalDate;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Date or date period (DTP, DTM): the date qualifier and the date, or both ends of an RD8 period.
 * The date element's name differs for each kind of date, so the values are read by type.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
public class DateTimePeriod implements EdiEntity {

    /** null for a qualifier DateType does not know */
    private DateType type;
    private LocalDate dateFrom;
    /** only for a period; the "_to" element EltSet derives from it */
    private LocalDate dateTo;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        for (Elt elt : seg.eltSet().elts()) {
            if (elt.val() instanceof DateType dateType) {
                type = dateType;
            } else if (elt.val() instanceof LocalDate date) {
                if (elt.isDerived()) {
                    dateTo = date;
                } else if (dateFrom == null) {
                    dateFrom = date;
                }
            }
        }
    }

    @Override
    public String summaryString() {
        String s = (type != null ? type.desc() + ": " : "") + dateFrom;
        return dateTo != null ? s + " - " + dateTo : s;
    }
}
