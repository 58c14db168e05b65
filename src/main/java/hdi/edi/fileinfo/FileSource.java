package hdi.edi.fileinfo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A place files are read from: a local folder, or an Azure container given by its url
 * (e.g. https://account.blob.core.windows.net/container).
 */
@Getter
@Setter
@ToString
@Accessors(fluent = true)
@AllArgsConstructor
public class FileSource {
    private FileSourceType type;
    private String url;

    public static FileSource ofInputStream() {
        return new FileSource(FileSourceType.INPUT_STREAM, null);
    }

    public static FileSource ofString() {
        return new FileSource(FileSourceType.STRING, null);
    }
}
