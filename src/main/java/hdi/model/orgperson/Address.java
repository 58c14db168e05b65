/*
 * Holds one postal address read from an EDI segment and turns it into display text and search
 * words. populateFromSegInitial fills the fields through the shared static mapper, and
 * populate(Address) merges another address over this one, keeping current values wherever the
 * other is null. summaryString and cityStateZipString pass each field with its separator, in
 * order, to FormattingUtils.concat; the second puts the city in title case and shortens the zip
 * through zipFive. prepSearchWords feeds the same fields to the search tokenizer.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.springframework.data.annotation.Transient;

/**
 * Address for a contact.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent=true, chain=true)
public class Address implements EdiEntity {
	@Transient
	@EdiElt.Exclude
    public static final EdiObjectMapper<Address> mapper = new EdiObjectMapper<>();
	
	@EdiElt({"line", "address_information", "line_1"})
	private String line;
	private String line2;
    @EdiElt({"city", "city_name"})
	private String city;
    @EdiElt({"province_code", "state_code", "stateCode"})
	private String stateCode;
	private String zipCode;
	private String countryCode;
	
    @Override public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		mapper.populate(this, seg);
	}
        
    @Override
    public String summaryString() {
       String s = ""; 
       s = FormattingUtils.concat(s, line, "");
       s = FormattingUtils.concat(s, line2, " ");
       s = FormattingUtils.concat(s, city, " ");
       s = FormattingUtils.concat(s, stateCode, ", ");
       s = FormattingUtils.concat(s, zipCode, " ");
       s = FormattingUtils.concat(s, countryCode, ", ");
       return s;
    }


    /**
     * Unlike summaryString, this leaves out both street lines. The city is title-cased first, so
     * "NEW YORK" is passed on as "New York", while a null city is passed through unchanged.
     */
    public String cityStateZipString() {
        String s = "";
        String cityNameToUse = city;
        if(city != null) {
            cityNameToUse = WordUtils.capitalizeFully(city);
        }
        
        s = FormattingUtils.concat(s, cityNameToUse, " ");
        s = FormattingUtils.concat(s, stateCode, ", ");
        s = FormattingUtils.concat(s, zipFive(), " ");
        s = FormattingUtils.concat(s, countryCode, ", ");
        return s;
    }

    
    // Zip code cut to its first five characters when it is longer.
    public String zipFive() {
        // A null zip stays null, "12345-6789" becomes "12345", and a value of five or fewer
        // characters is returned as is.
        return (zipCode != null && zipCode.length() > 5) ? StringUtils.left(zipCode, 5) : zipCode;
    }

    
    /**
     * Only the non-null fields of addr overwrite this one. An empty string counts as a value and
     * overwrites too. A null addr throws NullPointerException on the first field access.
     */
    public void populate(Address addr) {
        if(addr.line != null)        this.line = addr.line;
        if(addr.line2 != null)       this.line2 = addr.line2;
        if(addr.city != null)        this.city = addr.city;
        if(addr.stateCode != null)   this.stateCode = addr.stateCode;
        if(addr.zipCode != null)     this.zipCode = addr.zipCode;
        if(addr.countryCode != null) this.countryCode = addr.countryCode;
    }
    
    
    public Set<String> prepSearchWords() {
        // Address words are not boosted; line2 is left out:
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(line, city, zipCode, stateCode, countryCode);

        // Add boosted fields:
        if(zipCode != null)   SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.ZIP, zipCode);
        // Zip and state were already tokenized above. They are added a second time with a prefix,
        // so a prefixed search matches only these fields.
        if(stateCode != null) SearchWordsUtils.addWordWithPrefix(searchWords, SearchWordsPrefix.STATE, stateCode);
        
        return searchWords;
    }

}
