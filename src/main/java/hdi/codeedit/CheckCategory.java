/*
 * Sorts check types into categories, each with a display label from desc(); each CheckType holds
 * one category except ALL, which holds null.
 */
package hdi.codeedit;

public enum CheckCategory {

    MISSING_INFO("Missing Required Data Elements"),
    INVALID_VALUE("Invalid Value"),

    CODE_VALIDITY("Code Validity"),
    CODE_EDIT("Procedure Code Edit (CCI)"),
    DIAG_CODE_EDIT("Diagnosis Code Edit (CMS MCE)"),
    ;


    private final String desc;

    CheckCategory(final String desc) {
        this.desc = desc;
    }


    public String desc() {
        return desc;
    }

}
