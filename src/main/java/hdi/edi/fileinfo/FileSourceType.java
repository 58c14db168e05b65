package hdi.edi.fileinfo;

/**
 * Where the files of a file source are kept.
 */
public enum FileSourceType {
    /**
     * Local file or folder.
     */
    FILE,

    /**
     * Azure Blob Storage container.
     */
    AZURE_BLOB,

    /**
     * Azure Data Lake Storage container, read through its blob endpoint.
     */
    AZURE_DL,

    /**
     * Data handed over as a stream or reader (uploads).
     */
    INPUT_STREAM,

    /**
     * Data handed over as a string.
     */
    STRING
}
