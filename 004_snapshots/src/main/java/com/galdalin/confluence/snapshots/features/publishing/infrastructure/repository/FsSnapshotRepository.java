/*
 * Stores snapshot content as files under the Confluence shared home, one folder per library and
 * document, with one file per document version. save and get both build the file path through
 * getSnapshotAbsolutePath, so they agree on the layout. remove deletes the whole document folder,
 * discarding every stored version. The folder path puts two derived levels before the library id
 * and two before the document id, each taken from a three-digit group of the id modulo 250, which
 * caps each of those levels at 250 folder names.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.publishing.domain.contracts.SnapshotRepository;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class FsSnapshotRepository implements SnapshotRepository {

    /**
     * Absolute shared-home path read once at construction; every snapshot path is rooted here.
     */
    private final String SHARED_HOME_FOLDER;

    public static final String BASE_SNAPSHOTS_FOLDER = "publishing-snapshots";

    @Autowired
    public FsSnapshotRepository(@ComponentImport BootstrapManager bootstrapManager) {
        SHARED_HOME_FOLDER = bootstrapManager.getSharedHome().getAbsolutePath();
    }

    @Override
    @SneakyThrows
    public void save(Snapshot snapshot, Library library) {
        Document document = snapshot.getDocument();
        Path snapshotFolder = resolveSnapshotFolderPath(library.getLibraryId(), document.getDocumentId());
        // Creates the folder only when it is missing; createDirectories also builds any absent
        // parent levels.
        if (!snapshotFolder.toFile().isDirectory()) {
            Files.createDirectories(snapshotFolder);
        }
        // Files.write with no options creates or truncates the file, so saving the same document
        // version again replaces its content.
        Files.write(getSnapshotAbsolutePath(document, library), snapshot.getContent());
    }

    @Override
    @SneakyThrows
    public Snapshot get(Document document, Library library) {
        Path snapshotPath = getSnapshotAbsolutePath(document, library);
        // Reads the whole file into memory; a missing file raises FileNotFoundException, rethrown
        // unchecked through @SneakyThrows.
        try (FileInputStream snapshotStream = new FileInputStream(snapshotPath.toFile())) {
            return new Snapshot(document, IOUtils.toByteArray(snapshotStream));
        }
    }

    @Override
    public void remove(Document document) {
        // Takes the library from the document itself rather than from a separate parameter.
        Path snapshotFolder =
                resolveSnapshotFolderPath(document.getLibrary().getLibraryId(), document.getDocumentId());
        try {
            // Deletes the files of every version of this document; failures are logged rather than
            // thrown, so callers carry on.
            FileUtils.deleteDirectory(snapshotFolder.toFile());
        } catch (Exception e) {
            log.error("Unable to remove snapshots for filesystem for documentId {} in folder {}",
                    document.getDocumentId(), snapshotFolder, e);
        }
    }

    protected Path getSnapshotAbsolutePath(Document publishedDocument, Library library) {
        return Paths.get(
                resolveSnapshotFolderPath(library.getLibraryId(), publishedDocument.getDocumentId()).toString(),
                getSnapshotFilename(publishedDocument.getDocumentId(), publishedDocument.getVersion().toString()));
    }

    protected String getSnapshotFilename(String documentId, String version) {
        // For example, document id 1234 at version 3 gives 1234-3.zip.
        return documentId + "-" + version + ".zip";
    }

    protected Path resolveSnapshotFolderPath(String libraryId, String documentId) {
        // For libraryId 123456789: set 1 is 789 % 250 = 39 and set 2 is 456 % 250 = 206, so the
        // path begins publishing-snapshots/39/206/123456789.
        String level2Folder = resolveIntermediateFolder(libraryId, 3, 1, 250);
        String level3Folder = resolveIntermediateFolder(libraryId, 3, 2, 250);
        String level5Folder = resolveIntermediateFolder(documentId, 3, 1, 250);
        String level6Folder = resolveIntermediateFolder(documentId, 3, 2, 250);

        return Paths.get(SHARED_HOME_FOLDER, BASE_SNAPSHOTS_FOLDER, level2Folder, level3Folder, libraryId, level5Folder, level6Folder, documentId);
    }

    protected String resolveIntermediateFolder(String identifier, Integer numberOfDigits, Integer fromLessSignificantDigitsSet,
                                                Integer moduleDivisor){
        /*
          Identifiers shorter than 6 digits are padded with trailing 0s.
          The identifier is split into sets of numberOfDigits digits, counted from the end;
          fromLessSignificantDigitsSet selects the set (1 = last set), and the folder name
          is that number modulo moduleDivisor.
         */
        if (identifier.length() < 6) {
            log.warn("Identifier should have 6 digits, but, we got " + identifier.length() + " digits. Adding 0s");
            int missingNumbersInIdentifier = 6 - identifier.length();
            // For example, "42" becomes "420000", so set 1 yields 0 and set 2 yields 420 % 250 =
            // 170.
            identifier = identifier + "0".repeat(missingNumbersInIdentifier);
        }

        // For "123456789" and three digits, set 1 spans characters 6 to 9 ("789") and set 2 spans
        // characters 3 to 6 ("456"); Integer.parseInt throws NumberFormatException if the selected
        // characters are not digits.
        String digits =
                StringUtils.substring(identifier,
                        identifier.length() - (numberOfDigits * fromLessSignificantDigitsSet),
                        identifier.length() - (numberOfDigits * (fromLessSignificantDigitsSet - 1)));

        return Integer.toString(Integer.parseInt(digits) % moduleDivisor);
    }


}
