/*
 * EltSet is an ordered list of Elts owned by one segment, built from a legacy segment or from a
 * legacy composite element. Each legacy value holder becomes elts through createEltsFromRawVal: a
 * composite recurses into a child set wrapped by a container elt, a blank value is dropped, and a
 * value after a DATE_PERIOD qualifier that contains '-' is split into a "from" elt and a derived
 * "_to" elt. Each value is typed using the qualifier of the elt appended just before it, so
 * holders must be added in segment order. Lookups by name, index and position, plus getRepeating,
 * read the list back.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.legacyparser.EdiElement;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.ElementDictionary;
import hdi.edi.legacyparser.EltValHolder;
import hdi.edi.qualifier.DateFormatType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EltSet {

  /**
   * The same name marks the raw element in Elt.isRawValue and in getRawValue.
   */
  public static final String RAW_VALUE_NAME = "value";

  // fields

  // order of fields must be preserved.
  private final List<Elt> elts = new ArrayList<>();
  
  private final EdiSeg parentSeg; // the segment owning this set

  private CodeEntity codeEntity;

  /**
   * Set by Elt.fromEltSet when a container elt wraps this set.
   */
  private Elt parentElt; // non-null for 'composite' EltSet's.

  // constructor
  public EltSet(final EdiSeg parentSeg) {
    this.parentSeg = parentSeg;
  }

  // fluent setters
  public EltSet codeEntity(CodeEntity codeEntity) {
    this.codeEntity = codeEntity;
    return this;
  }

  public EltSet parentElt(Elt parentElt) {
    this.parentElt = parentElt;
    return this;
  }

  /**
   * Renumbers the elt to its slot, so the third elt added gets index 2; adding the same elt to a
   * second set overwrites its index.
   */
  public EltSet add(Elt elt) {
    elts.add(elt);
    elt.index(elts.size() - 1);

    return this;
  }

  /**
   * Returns the first case-insensitive match, or null when none matches.
   */
  public Elt eltByName(final String name) {
    for (final Elt elt : elts) {
      if (StringUtils.equalsIgnoreCase(elt.name(), name))
        return elt;
    }
    return null;
  }

  public Elt eltByIndex(final int i) {
    // Indexes past the end give null, but a negative index makes List.get throw.
    if (i >= elts.size())
      return null;
    return elts.get(i);
  }

  /**
   * Derived "_to" elts keep position 0, so they can match a lookup for 0.
   */
  public Elt eltByPosition(final int pos) {
    for (final Elt elt : elts) {
      if (elt.position() == pos)
        return elt;
    }
    return null;
  }

  public boolean containsEltsWithId() {
    for (final Elt elt : elts) {
      if (elt.ncpdpId() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null both when no elt has this name and when the elt's value is null.
   */
  public Object eltVal(final String name) {
    Elt elt = eltByName(name);
    if (elt != null)
      return elt.val();
    return null;
  }

  private void addAll(final Collection<Elt> elts) {
    // Goes through add so each elt gets its index in this set.
    for (final Elt elt : elts) {
      add(elt);
    }
  }

  public List<Elt> elts() {
    // A read-only view that still reflects later additions.
    return Collections.unmodifiableList(elts);
  }

  @JsonIgnore
  public String getRawValue() {
    // Returns the string of the first elt named "value" (case-insensitive), or null if there is
    // none.
    for (final Elt elt : elts) {
      if (StringUtils.equalsIgnoreCase(RAW_VALUE_NAME, elt.name()))
        return elt.valAsStr();
    }
    return null;
  }

  private void populateFromEltHolders(List<EltValHolder> eltHolders) {

    for (final EltValHolder eltHolder : eltHolders) {
      // Each holder's elts are appended before the next holder is read; getLastElt depends on this
      // to find the preceding qualifier.
      final List<Elt> elts = createEltsFromRawVal(parentSeg, eltHolder);
      addAll(elts);
    }
  }

  // a nested EltSet may be created.
  private List<Elt> createEltsFromRawVal(EdiSeg seg, EltValHolder valHolder) {
    final Object rawVal = valHolder.value();
    final var name = valHolder.eltMeta().getJsonName();
    var fixedUpName = NameUtils.fixupLegacyName(seg, name);
    // Writes the fixed-up name back into the holder's metadata, so Elt.fromEltHolder and
    // processDatePeriod read the fixed-up name, not the legacy one.
    valHolder.eltMeta().jsonName(fixedUpName);

    final List<Elt> elts = new ArrayList<>();
    if (rawVal instanceof EdiElement) {
      // nested case
      final EltSet childEdiSet = fromLegacyEdiElement(valHolder, (EdiElement) rawVal);
      final Elt containerElt = Elt.fromEltSet(fixedUpName, childEdiSet);
      containerElt.position(valHolder.eltMeta().getIndex());
      containerElt.rawEdiString(valHolder.rawValue());
      elts.add(containerElt);
    } else {
      // SIMPLE ELT from valHolder with one value
      final List<Elt> transformedElts = transformSimpleValToElts(seg, valHolder);
      elts.addAll(transformedElts);
    }

    return elts;
  }


  // creates one elt, or two derived ones (from and to) for a date period
  private List<Elt> transformSimpleValToElts(EdiSeg seg, EltValHolder valHolder) {
    List<Elt> elts = new ArrayList<>();
    final Object val = valHolder.value();
    // Blank values produce no elt, so the next value is typed against whatever elt was last added.
    if (val == null || StringUtils.isBlank(val.toString())) {
      return elts;
    }

    // the preceding elt, when a qualifier, determines how this value is read
    final Elt lastElt = getLastElt();
    EdiQualifier currentQualifier = null;
    if (lastElt != null && lastElt.dataType() == DataType.QUALIFIER) {
      currentQualifier = lastElt.qualifier();
    }

    // special handling for DATE_PERIOD
    if (DateFormatType.DATE_PERIOD.equals(currentQualifier) && StringUtils.contains(val.toString(), '-'))
      processDatePeriod(elts, valHolder, currentQualifier);
    else {
      final Elt elt = Elt.fromEltHolder(this, valHolder, currentQualifier);
      elts.add(elt);
    }
    return elts;
  }

  private void processDatePeriod(List<Elt> elts, EltValHolder valHolder, EdiQualifier currentQualifier) {
    final String dateStr = valHolder.value().toString();
    final var name = valHolder.eltMeta().getJsonName();
    // StringUtils.split drops empty tokens, so "X-" or "X-Y-Z" does not give exactly two parts and
    // raises the exception.
    final String[] periodDatesStr = StringUtils.split(dateStr, '-');
    if (periodDatesStr.length != 2)
      throw new IllegalStateException("Date period without '-' separator: " + valHolder);
    final String dateFrom = periodDatesStr[0];
    final String dateTo = periodDatesStr[1];
    // from
    Elt dateElt = Elt.fromSimpleVal(this, name, dateFrom, currentQualifier);
    dateElt.rawEdiString(dateStr);
    dateElt.position(valHolder.eltMeta().getIndex());
    elts.add(dateElt);
    // to
    if (StringUtils.isNotBlank(dateTo)) {
      // The "to" elt gets no raw EDI string or position, since the full text is stored on the
      // "from" elt.
      var dateToElt = Elt.fromSimpleVal(this, name + "_to", dateTo, currentQualifier);
      elts.add(dateToElt);
      dateToElt.isDerived(true);
    }
  }

  private Elt getLastElt() {
    if (elts.isEmpty())
      return null;
    return elts.get(elts.size() - 1);
  }

  // only handle non-nested vals; repeated vals get an indexed name
  private List<Elt> legacyListOfValsToElts(EdiSeg seg, EltValHolder parentValHolder, String baseEltName, List<Object> legacyVals) {
    // The first value keeps the base name and later ones get NameUtils.nameWithIndex with 2, 3 and
    // so on. The counter advances only for non-nested values, so skipped elements leave no gap.
    List<Elt> elts = new ArrayList<>();
    int i = 1;
    for (Object legacyVal : legacyVals) {
      if (legacyVal instanceof EdiElement) {
        // skip -- nested not possible
      } else {
        var name = baseEltName;
        if (i > 1) {
          name = NameUtils.nameWithIndex(name, i);
        }
        ++i;
        // wrap into a ValHolder, when we cannot reference the legacy one
        final ElementDictionary eltMeta = new ElementDictionary();
        eltMeta.jsonName(name);
        final EltValHolder valHolder = new EltValHolder(eltMeta, name, legacyVal);
        // Each wrapped value is typed against the last elt already in this set, because the elts
        // built here are not appended until the caller adds them.
        final List<Elt> transformedElts = transformSimpleValToElts(seg, valHolder);
        elts.addAll(transformedElts);
      }
    }
    return elts;
  }


  private EltSet fromLegacyEdiElement(EltValHolder valHolder, EdiElement legacyEdiElement) {
    // nested case -- go INSIDE, skipping the parent's name
    final EltSet childEltSet = new EltSet(parentSeg);
    childEltSet.populateFromEltHolders(legacyEdiElement.getEltHolders());
    for (Elt elt : childEltSet.elts()) {
      // Runs after population, so the child's position lookups during building see the unshifted
      // values.
      elt.position(elt.position() + 1); // shift nested positions by one
    }
    return childEltSet;
  }


  public static EltSet fromLegacySegment(EdiSeg parentSeg, EdiSegment legacySegment) {
    // This is the entry point for converting a whole legacy segment.
    EltSet eltSet = new EltSet(parentSeg);
    eltSet.populateFromEltHolders(legacySegment.eltHolders());
    return eltSet;
  }

  public String toString() {
    return elts.stream().map(Objects::toString).collect(Collectors.joining(", ", "{ ", " }"));
  }

  // one row per index suffix (1, 2, ...) until no elt with that suffix is found
  public List<List<Elt>> getRepeating(Collection<String> repeatingNames) {
    List<List<Elt>> rows = new ArrayList<>();
    int i = 1;
    List<Elt> row;
    do {
      row = getRowForSuffix(repeatingNames, i);
      if (!row.isEmpty())
        rows.add(row);

      ++i;
    } while (!row.isEmpty());

    return rows;
  }

  private List<Elt> getRowForSuffix(Collection<String> repeatingNames, int suffixI) {
    // A row can be shorter than repeatingNames when some suffixed elts are missing. Each copy
    // takes the base name and keeps the source's index.
    List<Elt> row = new ArrayList<>();
    for (String name : repeatingNames) {
      String nameWithSuffix = NameUtils.nameWithIndex(name, suffixI);
      final Elt elt = eltByName(nameWithSuffix);
      if (elt != null) {
        // mimic a 'normal' simple Elt
        row.add(new Elt(name, elt));
      }
    }
    return row;
  }

  /* getters, except for 'elts' */

  public EdiSeg parentSeg() {
    return parentSeg;
  }

  public CodeEntity codeEntity() {
    return codeEntity;
  }

  public Elt parentElt() {
    return parentElt;
  }
}
