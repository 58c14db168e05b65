package hdi.codeedit;

import hdi.codeent.CodeEntity;

/**
 * An edit object that stands for one code: the code and its code entity.
 */
public interface CodeEntityHolder {

    String code();

    CodeEntity getCodeEntity();
}
