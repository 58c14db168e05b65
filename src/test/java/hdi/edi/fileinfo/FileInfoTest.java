/*
 * Checks that FileInfo yields identical EDI text from each kind of source: an Azure blob
 * container, a local file, an InputStream, a Reader and an in-memory string. Each case reads the
 * content through getContent() and compares it with the EDI constant. The blob test also checks
 * the URL built from the container URL and blob name.
 */
package hdi.edi.fileinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInfoTest {
    /**
     * A minimal interchange envelope around one empty transaction; the tests only compare it as
     * text.
     */
    private static final String EDI = "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *240101*1200*^*00501*000000001*0*P*:~\n"
            + "GS*HC*SUBMITTER*RECEIVER*20240101*1200*1*X*005010X222A1~\n"
            + "ST*837*0001*005010X222A1~\nSE*2*0001~\nGE*1*1~\nIEA*1*000000001~\n";

    /** Needs Azurite (or Azure Storage) and its connection string in AZURE_STORAGE_CONNECTION_STRING. */
    @Test
    void readsAzureBlob() throws Exception {
        // A missing connection string fails the test instead of skipping it, so runs without
        // storage report a failure here.
        String connectionString = System.getenv(AzureStorageClient.CONNECTION_STRING_ENV);
        assertNotNull(connectionString, AzureStorageClient.CONNECTION_STRING_ENV + " is not set (start Azurite, see README)");
        BlobContainerClient container = new BlobServiceClientBuilder().connectionString(connectionString)
                .buildClient().createBlobContainerIfNotExists("fileinfo-test");
        // Upload with overwrite set to true, so reruns against the same container replace the blob
        // instead of failing.
        container.getBlobClient("claims/837p.edi").upload(BinaryData.fromString(EDI), true);

        FileSource fileSource = new FileSource(FileSourceType.AZURE_BLOB, container.getBlobContainerUrl());
        // FileInfo takes a BlobItem, so the test finds the uploaded blob in the container listing
        // by name.
        BlobItem blobItem = container.listBlobs().stream()
                .filter(b -> b.getName().equals("claims/837p.edi")).findFirst().orElseThrow();
        FileInfo fileInfo = new FileInfo(fileSource, blobItem);

        // The URL is the container URL, a slash and the blob name.
        assertEquals(container.getBlobContainerUrl() + "/claims/837p.edi", fileInfo.url());
        try (BufferedReader reader = fileInfo.getContent()) {
            assertEquals(EDI, IOUtils.toString(reader));
        }
    }

    @Test
    void readsFileStreamReaderAndString(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("837p.edi"), EDI).toFile();
        // One FileInfo per constructor: File, name plus InputStream, name plus Reader, and the
        // text itself.
        List<FileInfo> fileInfos = List.of(
                new FileInfo(file),
                new FileInfo("837p.edi", new ByteArrayInputStream(EDI.getBytes(StandardCharsets.UTF_8))),
                new FileInfo("837p.edi", new StringReader(EDI)),
                new FileInfo(EDI));
        for (FileInfo fileInfo : fileInfos) {
            try (BufferedReader reader = fileInfo.getContent()) {
                // The failure message is the source type name, so a mismatch shows which source
                // produced it.
                assertEquals(EDI, IOUtils.toString(reader), fileInfo.fileSource().type().name());
            }
        }
        // openInputStream gives raw bytes; decoding them as UTF-8 must give back the same text.
        assertEquals(EDI, IOUtils.toString(new FileInfo(file).openInputStream(), StandardCharsets.UTF_8));
    }
}
