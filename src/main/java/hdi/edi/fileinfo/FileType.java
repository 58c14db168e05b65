package hdi.edi.fileinfo;

/**
 * Kind of content of a file.
 */
public enum FileType {
    EDI
}
