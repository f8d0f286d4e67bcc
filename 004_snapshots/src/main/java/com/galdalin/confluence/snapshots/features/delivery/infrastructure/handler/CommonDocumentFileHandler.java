/*
 * Serves every request path not claimed as HTML, custom CSS or custom JavaScript, and also feeds
 * HtmlViewDocumentHandler. A file already present under the JVM temp directory at the requested
 * path is opened directly. Otherwise the path is read as "documentId/version/fileName". The
 * document at that version is looked up, its snapshot archive is extracted through ZipUtils, and
 * the matching file is opened from the extraction folder. A FileNotFoundException at any step is
 * turned into a ResourceNotFoundException.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler;

import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DocumentPathHandler;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.DocumentRepository;
import com.galdalin.confluence.snapshots.features.publishing.domain.contracts.SnapshotRepository;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.infrastructure.io.contract.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonDocumentFileHandler implements DocumentPathHandler {

  private static final String TMP_PATH = System.getProperty("java.io.tmpdir");
  private final SnapshotRepository snapshotRepository;
  private final DocumentRepository documentRepository;
  private final ZipUtils zipUtils;

  public CommonDocumentFileHandler(@Autowired SnapshotRepository snapshotRepository,
                                   @Autowired DocumentRepository documentRepository, @Autowired ZipUtils zipUtils) {
    this.snapshotRepository = snapshotRepository;
    this.documentRepository = documentRepository;
    this.zipUtils = zipUtils;
  }

  @Override
  public boolean canHandlePath(String path, String type) {
    // Accepts whatever the HTML and custom CSS/JS checks reject.
    return DocumentPathUtils.pathRefersToCommonDocument(path, type);
  }

  @Override
  public InputStream handleDocumentPath(String path, String type) {
    try {

      // Both paths are normalized before comparison, so ".." segments are resolved first. For
      // example, "../x" resolves outside the temp directory, fails startsWith and is reported as
      // not found. "abc/3/abc.html" stays inside the temp directory.
      Path basePath = Paths.get(TMP_PATH).toAbsolutePath().normalize();
      Path resolvedPath = Paths.get(TMP_PATH, path).toAbsolutePath().normalize();

      if (!resolvedPath.startsWith(basePath)) {
        throw new FileNotFoundException("Requested document is outside the document folder");
      }

      File file = resolvedPath.toFile();

      // A missing file is not an error here; it triggers the archive lookup instead.
      if (file.exists()) {
        return new FileInputStream(file);
      } else {
        return getFileFromRepository(path, type);
      }
    } catch (FileNotFoundException ex) {
      throw new ResourceNotFoundException("Could not find requested document", ex);
    }
  }

  private InputStream getFileFromRepository(String path, String type) throws FileNotFoundException {

    // Expects at least three segments. For example, "abc/3/abc.html" gives documentId "abc",
    // version 3 and extension ".html". Fewer segments or a non-numeric version throw before any
    // lookup.
    String[] split = path.split("/");

    String documentId = split[0];

    Integer requestedVersion = Integer.parseInt(split[1]);

    type = getFileTypeFromPath(split[2], type);

    Optional<Document> optionalDocument = getRequestedDocument(documentId, requestedVersion);

    if (optionalDocument.isPresent()) {
      return getFileStreamByType(optionalDocument.get(), path, type);
    }

    // Null is returned when no document exists for the id or the requested version.
    return null;
  }

  /**
   * The extension keeps its leading dot, e.g. "abc.html" gives ".html". A segment without a dot
   * gives the given type.
   */
  private String getFileTypeFromPath(String fileName, String type) {
    String detectedType = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

    if (detectedType.isBlank()) {
      return type;
    }

    return detectedType;
  }

  /**
   * Retrieves the document with the informed <strong>documentId</strong> and <strong>version</strong>.
   *
   * @param documentId the unique {@link String} representing the entity
   * @param version the desired document version
   * @return the document entity
   */
  private Optional<Document> getRequestedDocument(final String documentId, final Integer version) {
    // The current document is fetched first; if it is absent, no versioned lookup is tried and the
    // result stays empty.
    Optional<Document> documentOpt = documentRepository.get(documentId);

    // When the stored version differs, the versioned metadata is loaded and given the current
    // document's library, which getFileStreamByType needs to locate the snapshot.
    if (documentOpt.isPresent() && !documentOpt.get().getVersion().equals(version)) {
      final Library library = documentOpt.get().getLibrary();
      documentOpt = documentRepository.getMetadata(documentId, version);
      documentOpt.ifPresent(doc -> doc.setLibrary(library));
    }

    return documentOpt;
  }

  /**
   * path is the full request path.
   */
  private FileInputStream getFileStreamByType(Document document, String path, String type)
          throws FileNotFoundException {
    final Library library = document.getLibrary();
    final Snapshot snapshot = snapshotRepository.get(document, library);
    // The returned path is used both as a folder holding the extracted entries and, in the else
    // branch, as a file to open itself.
    final String extractedPath = zipUtils.extractZipEntriesAndGetPath(snapshot);

    // For example, document "abc" with type ".html" opens "<extracted>/abc.html". The type must
    // therefore carry its leading dot.
    if (path.contains(document.getDocumentId())) {
      return new FileInputStream(
              Paths.get(extractedPath, document.getDocumentId() + type).toFile());
    } else {
      return new FileInputStream(extractedPath);
    }
  }
}
