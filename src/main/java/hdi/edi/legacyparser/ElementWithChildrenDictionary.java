/*
 * Element metadata for composite elements that adds an ordered list of sub-element metadata. The
 * copy constructor copies the inherited fields through ElementDictionary's copy constructor. It
 * then puts the same sub-element objects into a new list, so the two lists are separate but share
 * their entries.
 */
package hdi.edi.legacyparser;

import java.util.ArrayList;
import java.util.List;

public class ElementWithChildrenDictionary extends ElementDictionary {
  List<ElementDictionary> subElements = new ArrayList<>();

  public ElementWithChildrenDictionary(int index,
                                       String designator,
                                       String jsonName,
                                       boolean required,
                                       String missingError,
                                       String dataType,
                                       boolean nullable,
                                       int length,
                                       int scale,
                                       int precision,
                                       String format) {
    super(index, designator, jsonName, required, missingError, dataType, nullable, length, scale, precision, format);
  }

  public ElementWithChildrenDictionary(ElementWithChildrenDictionary anotherEltDict) {
    super(anotherEltDict);
    this.subElements.addAll(anotherEltDict.subElements);
  }

  public List<ElementDictionary> getSubElements() {
    return subElements;
  }

  public void setSubElements(List<? extends ElementDictionary> subElements) {
    // Stores the caller's list itself rather than a copy, so changes made through either reference
    // are seen by both.
    this.subElements = (List<ElementDictionary>) subElements;
  }

  @Override
  public String toString() {
    return "ElementWithChildrenDictionary(super=" + super.toString() + ")";
  }

  public ElementWithChildrenDictionary() {
  }
}
