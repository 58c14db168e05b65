/*
 * Describes one input file, whatever its origin: a storage blob, a local file, an upload stream or
 * reader, or an in-memory string. Each constructor fills in the name, URL, modification time,
 * source and sometimes an id, then builds search words from those values, so the fields
 * prepSearchWords reads must be set before it runs. getContent and openInputStream then choose how
 * to read the data from whichever file, reader, stream or remote source is present. Transient
 * fields hold runtime state that is neither persisted nor serialized.
 */
package hdi.edi.fileinfo;

import com.azure.storage.blob.models.BlobItem;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.edi.stats.IngestStats;
import hdi.job.JobStat;
import hdi.util.SearchWordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * Fields are serialized directly, whatever their visibility, and null fields are left out of the
 * JSON.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FileInfo {
    @JsonIgnore
    private ObjectId id;
    @JsonIgnore
    private FileSource fileSource;
    private String name;
    @JsonIgnore
    private String dataSetName;
    @JsonIgnore
    private Set<String> searchWords;
    private String url;
    private ZonedDateTime lastModifiedDateTime;

    @Transient
    @JsonIgnore
    private Reader reader;

    @Transient
    @JsonIgnore
    private InputStream inputStream;

    @Transient
    @JsonIgnore
    private File file;

    @Transient
    @JsonIgnore
    private boolean isNewFile;

    @Transient
    @JsonIgnore
    private JobStat jobStat;

    @Transient
    @JsonIgnore
    private IngestStats ingestStat;

    @Transient
    @JsonIgnore
    private Throwable exception;

    /**
     * The initializer runs before any constructor body, so prepSearchWords always sees EDI here; a
     * later fileType(...) call does not rebuild the search words.
     */
    private FileType fileType = FileType.EDI;

    public FileInfo() {
    }

    public FileInfo(FileSource fileSource, BlobItem blobItem) {
        name = blobItem.getName();
        url = normalizeUrl(fileSource.url() + "/" + name);
        lastModifiedDateTime = blobItem.getProperties().getLastModified().toZonedDateTime();

        // The id comes from the blob's "id" metadata entry, or is freshly generated if that entry
        // is absent; with no metadata at all the id stays null.
        Map<String, String> blobMeta = blobItem.getMetadata();
        if (blobMeta != null) {
            String idString = blobMeta.get("id");
            if (idString != null) {
                id = new ObjectId(idString);
            } else {
                id = ObjectId.get();
            }
        }

        this.fileSource = fileSource;
        prepSearchWords();
    }

    /**
     * Copies references, not contents: the search-word set, reader and stream are shared with the
     * source object, and the exception is not carried over.
     */
    public FileInfo(FileInfo fileInfo) {
        this.id = fileInfo.id;
        this.fileSource = fileInfo.fileSource;
        this.url = fileInfo.url;
        this.name = fileInfo.name;
        this.file = fileInfo.file;
        this.reader = fileInfo.reader;
        this.lastModifiedDateTime = fileInfo.lastModifiedDateTime;
        this.searchWords = fileInfo.searchWords;
        this.fileType = fileInfo.fileType;
        this.jobStat = fileInfo.jobStat;
        this.dataSetName = fileInfo.dataSetName;
        this.isNewFile = fileInfo.isNewFile;
        this.inputStream = fileInfo.inputStream;
        this.ingestStat = fileInfo.ingestStat;
    }

    @SneakyThrows
    public FileInfo(File file) {
        this.file = file;
        name = file.getName();
        url = normalizeUrl(file.toURI().toURL().toString());
        id = ObjectId.get();
        // The source URL equals the file URL, so pathRelativeToFileSource returns an empty string
        // for this object.
        fileSource = new FileSource(FileSourceType.FILE, url);

        populateFileLastModifier(file);
        prepSearchWords();
    }

    public FileInfo(String name, InputStream inputStream) {
        this(null, name, inputStream);
    }

    public FileInfo(String dataSetName, String name, InputStream inputStream) {
        this.dataSetName = dataSetName;
        this.inputStream = inputStream;
        populateForNonFiles(name);
    }

    public FileInfo(String name, Reader reader) {
        this.reader = reader;
        populateForNonFiles(name);
    }

    private void populateForNonFiles(String name) {
        this.name = name;
        fileSource = FileSource.ofInputStream();
        url = createUrlForUploads(name);
        lastModifiedDateTime = ZonedDateTime.now(ZoneId.systemDefault());
        prepSearchWords();
    }

    // the url with the file source's url prefix removed
    public String pathRelativeToFileSource() {
        if (fileSource == null) {
            return url;
        }
        // If the URL does not start with the source URL, it is returned unchanged.
        return StringUtils.removeStart(this.url, fileSource.url());
    }

    @SneakyThrows
    private String createUrlForUploads(String name) {
        if (name == null) {
            return null;
        }
        // Upload names are placed under a fixed /uploads/ directory only to build a file: URL,
        // e.g. name "a.edi" gives a URL ending in /uploads/a.edi; no file is created.
        File file = new File("/uploads/");
        file = new File(file, name);
        return normalizeUrl(file.toURI().toURL().toString());
    }

    /**
     * Name, URL and data set name stay null here, so the lowercase name and URL words are not
     * added.
     */
    public FileInfo(String s) {
        fileSource = FileSource.ofString();
        reader = new StringReader(s);
        prepSearchWords();
    }

    private void prepSearchWords() {
        // Adds whole lowercased values beside the tokens, e.g. fileType EDI adds "edi" and a name
        // "Claims.EDI" adds "claims.edi".
        searchWords = SearchWordsUtils.tokenizeTextFields(name, url, dataSetName);

        // add additional specific things to the searchable words -- lowercase variations
        if (fileType != null)
            searchWords.add(fileType.name().toLowerCase());
        if (name != null)
            searchWords.add(name.toLowerCase());
        if (url != null)
            searchWords.add(url.toLowerCase());
    }

    @SneakyThrows
    private void populateFileLastModifier(File file) {
        // File.lastModified returns 0 for a missing or unreadable file, which yields the epoch in
        // the system zone.
        lastModifiedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
    }

    public FileInfo(FileSource fileSource, File file) {
        this(file);
        // Overrides the FILE source set by this(file), but the URL is still the local file URL, so
        // pathRelativeToFileSource strips only a matching prefix.
        this.fileSource = fileSource;
    }

    @JsonIgnore
    @SneakyThrows
    public BufferedReader getContent() {
        // A local file is reopened on each call, and Azure blob and data-lake sources fetch a
        // fresh stream through openInputStream.
        if (file != null) {
            return Files.newBufferedReader(file.toPath());
        }

        if (fileSource.type() == FileSourceType.AZURE_BLOB || fileSource.type() == FileSourceType.AZURE_DL) {
            return openReader();
        }

        // Stored readers and streams are wrapped, not reopened, so repeated calls share one
        // underlying source and data already consumed is not read again; the InputStreamReader
        // here uses the platform default charset.
        if (reader != null) {
            return new BufferedReader(reader);
        } else if (inputStream != null) {
            return new BufferedReader(new InputStreamReader(inputStream));
        } else {
            throw new IllegalStateException("Don't know how to deal with file info " + this);
        }
    }

    private BufferedReader openReader() {
        InputStream inputStream = openInputStream();
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    @SneakyThrows
    public InputStream openInputStream() {
        // Order matters: a local file wins over a stored stream, and only when neither exists is
        // the remote storage client asked for a stream.
        if (file != null) {
            return new FileInputStream(file);
        } else if (this.inputStream != null) {
            return this.inputStream;
        } else {
            var storageClient = new AzureStorageClient();
            return storageClient.openStream(fileSource, this);
        }
    }

    public FileInfo name(String name) {
        this.name = name;
        // Names containing a slash are made absolute, e.g. "in/a.edi" becomes "/in/a.edi"; a name
        // without a slash is kept as is.
        if (StringUtils.contains(name, "/"))
            this.name = StringUtils.prependIfMissing(name, "/");

        return this;
    }

    public FileInfo url(String url) {
        // Percent escapes are decoded as UTF-8, e.g. "my%20file.edi" becomes "my file.edi"; a plus
        // sign also becomes a space.
        this.url = URLDecoder.decode(url, StandardCharsets.UTF_8);
        return this;
    }

    public String fileContainer() {
        String filePath = url;
        // Takes everything before the last slash, e.g. "file:/uploads/a.edi" gives
        // "file:/uploads". A URL such as "/a.edi" leaves an empty string and a null URL gives
        // null, and both of these become "/".
        filePath = StringUtils.substringBeforeLast(filePath, "/");
        if (StringUtils.isBlank(filePath))
            filePath = "/";
        return filePath;
    }

    @SneakyThrows
    public static String normalizeUrl(String url) {
        URI uri = new URI(url);
        // Normalizing drops "." segments and resolves "..", e.g. "/data/./in/../a.edi" becomes
        // "/data/a.edi"; a malformed URI string raises URISyntaxException, which escapes
        // unchecked.
        return uri.normalize().toString();
    }

    @JsonIgnore
    public boolean isNewFile() {
        return isNewFile;
    }

    @Override
    public String toString() {
        return "FileInfo(id=" + this.id() + ", fileSource=" + this.fileSource() + ", name=" + this.name() + ", dataSetName=" + this.dataSetName() + ", searchWords=" + this.searchWords() + ", url=" + this.url() + ", lastModifiedDateTime=" + this.lastModifiedDateTime() + ", file=" + this.file() + ", isNewFile=" + this.isNewFile() + ", jobStat=" + this.jobStat() + ", ingestStat=" + this.ingestStat() + ", exception=" + exception() + ", fileType=" + this.fileType() + ")";
    }

    @JsonIgnore
    public ObjectId id() {
        return this.id;
    }

    @JsonIgnore
    public Reader reader() {
        return this.reader;
    }

    @JsonIgnore
    public InputStream inputStream() {
        return this.inputStream;
    }

    @JsonIgnore
    public FileInfo id(ObjectId id) {
        this.id = id;
        return this;
    }

    public FileSource fileSource() {
        return this.fileSource;
    }

    @JsonIgnore
    public FileInfo fileSource(FileSource fileSource) {
        this.fileSource = fileSource;
        return this;
    }

    public String name() {
        return this.name;
    }

    public String dataSetName() {
        return this.dataSetName;
    }

    @JsonIgnore
    public FileInfo dataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
        return this;
    }

    public Set<String> searchWords() {
        return this.searchWords;
    }

    public String url() {
        return this.url;
    }

    public ZonedDateTime lastModifiedDateTime() {
        return this.lastModifiedDateTime;
    }

    public FileInfo lastModifiedDateTime(ZonedDateTime lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
        return this;
    }

    public File file() {
        return this.file;
    }

    @JsonIgnore
    public FileInfo isNewFile(boolean isNewFile) {
        this.isNewFile = isNewFile;
        return this;
    }

    public JobStat jobStat() {
        return this.jobStat;
    }

    @JsonIgnore
    public FileInfo jobStat(JobStat jobStat) {
        this.jobStat = jobStat;
        return this;
    }

    public IngestStats ingestStat() {
        return this.ingestStat;
    }

    @JsonIgnore
    public FileInfo ingestStat(IngestStats ingestStat) {
        this.ingestStat = ingestStat;
        return this;
    }

    public Throwable exception() {
        return this.exception;
    }

    @JsonIgnore
    public FileInfo exception(Throwable exception) {
        this.exception = exception;
        return this;
    }

    public FileInfo fileType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public FileType fileType() {
        return fileType;
    }
}
