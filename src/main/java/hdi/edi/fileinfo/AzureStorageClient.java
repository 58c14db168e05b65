package hdi.edi.fileinfo;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.BlobUrlParts;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads blobs from Azure Storage (Blob and Data Lake containers alike). The account and its
 * credentials come from the connection string in the environment variable
 * {@value #CONNECTION_STRING_ENV}.
 */
public class AzureStorageClient {
    private static final Logger log = LoggerFactory.getLogger(AzureStorageClient.class);

    public static final String CONNECTION_STRING_ENV = "AZURE_STORAGE_CONNECTION_STRING";

    private final BlobServiceClient serviceClient;

    public AzureStorageClient() {
        serviceClient = new BlobServiceClientBuilder()
                .connectionString(System.getenv(CONNECTION_STRING_ENV))
                .buildClient();
    }

    /**
     * Opens the blob named by the file info in the container named by the file source's url.
     */
    public InputStream openStream(FileSource fileSource, FileInfo fileInfo) {
        String container = BlobUrlParts.parse(fileSource.url()).getBlobContainerName();
        log.debug("Opening blob {} in container {}", fileInfo.name(), container);
        return serviceClient.getBlobContainerClient(container)
                .getBlobClient(fileInfo.name())
                .openInputStream();
    }
}
