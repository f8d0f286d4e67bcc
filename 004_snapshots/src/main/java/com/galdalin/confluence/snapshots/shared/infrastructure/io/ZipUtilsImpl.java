/*
 * Unpacks zip archives held in memory into a directory on disk. extractZipEntriesAndGetPath picks
 * a temp directory from the snapshot's document id and version, unpacks the snapshot content there
 * and returns that directory. Entries whose normalized path would fall outside the target
 * directory are skipped with a warning.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.io;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.infrastructure.io.contract.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ZipUtilsImpl implements ZipUtils {

  /**
   * Read once when the class loads, so a later change to the system property has no effect here.
   */
  public static final String TMP_PATH = System.getProperty("java.io.tmpdir");

  @Override
  @SneakyThrows
  public void extractZipFromBytes(final byte[] data, final String destinationPath) {
    final Path targetDir = new File(destinationPath).toPath().toAbsolutePath();
    try (final ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(data))) {
      ZipEntry entry;
      while ((entry = zipIn.getNextEntry()) != null) {
        // For a target of /tmp/d/1, the entry "../x" normalizes to /tmp/d/x, which does not start
        // with the target and is skipped.
        final Path resolvedPath = targetDir.resolve(entry.getName()).normalize();
        if (!resolvedPath.startsWith(targetDir)) {
          log.warn("Entry with an illegal Path: \"" + entry.getName());
          // Entries escaping the target directory are not extracted
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(resolvedPath);
        } else {
          // Parents are created per file because an archive need not list a directory entry before
          // the files inside it.
          Files.createDirectories(resolvedPath.getParent());
          // Copies only the current entry, replacing the file of an earlier extraction.
          Files.copy(zipIn, resolvedPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }


  @Override
  @SneakyThrows
  public String extractZipEntriesAndGetPath(final Snapshot snapshot) {
    this.extractZipFromBytes(snapshot.getContent(), this.getZipTempPathFromDocument(snapshot.getDocument()));
    return this.getZipTempPathFromDocument(snapshot.getDocument());
  }

  private String getZipTempPathFromDocument(final Document document) {
    // With a temp dir of /tmp, document id "abc" and version 3, this gives /tmp/abc/3, so
    // extracting the same version again writes into the same directory.
    return Paths.get(TMP_PATH, document.getDocumentId(), String.valueOf(document.getVersion()))
       .toFile().getPath();
  }

}
