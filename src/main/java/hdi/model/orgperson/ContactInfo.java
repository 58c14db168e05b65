/*
 * Holds a contact name and a list of typed numbers read from one EDI segment.
 * populateFromSegInitial first lets the shared mapper fill the mapped fields. It then walks the
 * segment's elements in order, pairing each communication number with the most recent qualifier
 * before it. prepSearchWords combines the tokenized name with the raw numbers.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.util.SearchWordsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@ToString
public class ContactInfo implements EdiEntity {
    
	@Transient
	@EdiElt.Exclude
    public static final EdiObjectMapper<ContactInfo> mapper = new EdiObjectMapper<>();
    
	private String name;
	private List<ContactNumber> contactNumbers = new ArrayList<>();
	
    @Override public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		mapper.populate(this, seg);
		
        // Each qualifier element sets the type of the communication numbers that follow it
        ContactType contactType = null;
        // Element order matters here: a qualifier "TE", a number, a qualifier "EX" and another
        // number give one PHONE entry, then one EXTENSION entry.
        for(Elt elt : seg.eltSet().elts()) {
            if(StringUtils.contains(elt.name(), "_qualifier")) {
                contactType = ContactType.fromEdi(elt.stringVal());
            }
            else if(StringUtils.contains(elt.name(), "communication_number")) {
                // A number with no qualifier before it, or after a qualifier code that fromEdi
                // does not recognize, is typed UNKNOWN. This keeps the type non-null, which
                // ContactNumber's Lombok-checked constructor requires, and UNKNOWN stays in effect
                // until the next qualifier.
                if(contactType == null) contactType = ContactType.UNKNOWN;
                String curNumber = elt.stringVal();
                // Entries are appended to the existing list, so populating the same object twice
                // keeps the earlier numbers as well.
                contactNumbers.add(new ContactNumber(contactType, curNumber));
            }
        }
	}
    
    
    public Set<String> prepSearchWords() {
        Set<String> searchWords = SearchWordsUtils.tokenizeTextFields(name);
        
        // Add contact numbers:
        for(ContactNumber contactNumber : contactNumbers) {
            // Each number is added as one whole word, not tokenized the way the name is.
            searchWords.add(contactNumber.number());
        }

        return searchWords;
    }
    
    
    //------------- Getters and Setters -------------------

    public String name() {
        return name;
    }
    public List<ContactNumber> contactNumbers() {
        return contactNumbers;
    }
    /**
     * Stores the given list itself, so later changes to it show up here.
     */
    public ContactInfo contactNumbers(List<ContactNumber> contactNumbers) {
        this.contactNumbers = contactNumbers; return this;
    }

}
