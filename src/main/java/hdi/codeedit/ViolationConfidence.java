package hdi.codeedit;

/**
 * How sure a check is that an issue is a real violation.
 */
public enum ViolationConfidence {
    HIGH
}
