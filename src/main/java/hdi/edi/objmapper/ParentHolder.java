package hdi.edi.objmapper;

/**
 * An object mapped from EDI that keeps a reference to the object it was set on.
 */
public interface ParentHolder {
    void setParent(Object parent);
}
