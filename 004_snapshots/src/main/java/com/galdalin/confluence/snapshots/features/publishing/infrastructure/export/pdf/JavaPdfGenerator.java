/*
 * Exports a page to PDF in-process through Confluence's PDF exporter service, without any HTTP
 * call, and copies the result to the snapshot's file. It requires Confluence 7.20 or later. It
 * acts as the context user or, if there is none, the page's last modifier, checks that user's VIEW
 * permission, and runs the export with that user set as the thread's authenticated user. Its
 * HIGHEST_PRECEDENCE order puts it ahead of the session and PAT generators wherever Spring sorts
 * them.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf.contracts.PdfGenerator;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.PermissionException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.extra.flyingpdf.PdfExporterService;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.util.FileUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class JavaPdfGenerator implements PdfGenerator {
  private static final Logger log = LoggerFactory.getLogger(JavaPdfGenerator.class);
  private final ConfluenceUtils confluenceUtils;
  private final PdfExporterService pdfExporterService;
  private final PermissionManager permissionManager;

  public JavaPdfGenerator(
      ConfluenceUtils confluenceUtils,
      @ComponentImport PdfExporterService pdfExporterService,
      @ComponentImport PermissionManager permissionManager) {
    this.confluenceUtils = confluenceUtils;
    this.pdfExporterService = pdfExporterService;
    this.permissionManager = permissionManager;
  }

  @SneakyThrows
  @Override
  public void generate(ExportContext exportContext) {
    log.debug("Exporting pdf through java api mechanism");
    // Checked first, so older Confluence versions fail with a ResourceStateException before any
    // user or permission work is done.
    if (!canGenerate()) {
      throw new ResourceStateException("Running Confluence version is lower than required");
    }
    ConfluenceUser userForOperation = getUserForThread(exportContext, exportContext.getPage());
    checkAuthorization(userForOperation, exportContext.getPage());
    // The export runs as userForOperation. Closing the handle when the block exits restores the
    // thread's previous user, including when the export or the copy throws.
    try (AutoCloseable ignored = AuthenticatedUserThreadLocal.asUser(userForOperation)) {
      File internalPdf =
          pdfExporterService.createPdfForPage(userForOperation, exportContext.getPage(), "");
      Path pdfFilePath =
          exportContext
              .getRootPath()
              .resolve(exportContext.getDocument().getDocumentId() + PdfGenerator.PDF_FILE_SUFFIX);
      // Copies the PDF to rootPath/documentId plus the suffix, the same name the HTTP generators
      // write, so callers find it in the same place whichever generator ran.
      FileUtils.copyFile(internalPdf, pdfFilePath.toFile());
    }
  }

  /**
   * Same check and message as the HTTP generators: a user without VIEW permission gets a logged
   * PermissionException, and {1,number,#} keeps the id free of grouping separators.
   */
  private void checkAuthorization(ConfluenceUser user, ConfluenceEntityObject entityObject) {
    if (!permissionManager.hasPermission(user, Permission.VIEW, entityObject)) {
      String errorMessage =
          MessageFormat.format(
              "Error exporting page to PDF. The username {0} does not have permission to view the page id {1,number,#}.",
              user.getName(), entityObject.getId());
      log.error(errorMessage);
      throw new PermissionException(errorMessage);
    }
  }

  @Override
  public boolean canGenerate() {
    // True on Confluence 7.20 and later; false otherwise.
    return !confluenceUtils.isConfluenceLessThan7_20();
  }

  /**
   * orElse evaluates getLastModifier even when the context has a user, but the modifier is used
   * only when getUser returns null.
   */
  private ConfluenceUser getUserForThread(
      ExportContext exportContext, ContentEntityObject confluenceEntity) {
    return Optional.ofNullable(exportContext.getUser())
        .orElse(confluenceEntity.getLastModifier());
  }
}
