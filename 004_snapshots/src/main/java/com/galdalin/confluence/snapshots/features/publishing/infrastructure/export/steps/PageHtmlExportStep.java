/*
 * Produces the HTML snapshot of the context's page through Confluence's export manager and records
 * where the output lives for the later steps; it runs first among the steps. It picks the acting
 * user, checks that this user can view the page, and runs the export as that user. It then derives
 * the root folder from the returned path and the page's space key. Finally it renames the exported
 * HTML file after the document id and stores that file as the document path. Nothing happens when
 * the context has no page.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts.DocumentExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.PermissionException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.importexport.DefaultExportContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.impl.ExportScope;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Exports the page to HTML using the Confluence {@link ImportExportManager}.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PageHtmlExportStep implements DocumentExportStep<Void, ExportContext> {
    private static final Logger log = LoggerFactory.getLogger(PageHtmlExportStep.class);

    private static final String HTML_TYPE = "TYPE_HTML";

    private static final String HTML_FILE_SUFFIX = ".html";

    private final ImportExportManager importExportManager;
    private final PermissionManager permissionManager;
    private final ConfluenceUtils confluenceUtils;

    public PageHtmlExportStep(
            @ComponentImport ImportExportManager importExportManager,
            @ComponentImport PermissionManager permissionManager,
            ConfluenceUtils confluenceUtils) {
        this.importExportManager = importExportManager;
        this.permissionManager = permissionManager;
        this.confluenceUtils = confluenceUtils;
    }

    @Override
    @SneakyThrows
    public Void handle(ExportContext exportContext) {
        if (exportContext.getDocument() == null) {
            throw new ValidationException("Document cannot be null");
        }

        // With no page the step returns without setting the root path or the document path.
        if (exportContext.getPage() != null) {
            ConfluenceUser userForOperation = getUserForThread(exportContext, exportContext.getPage());
            checkAuthorization(userForOperation, exportContext.getPage());

            // The chosen user is bound to the thread for the export; try-with-resources closes the
            // handle returned by asUser when the block exits, including when an exception is
            // thrown.
            try (AutoCloseable ignored = AuthenticatedUserThreadLocal.asUser(userForOperation)) {
                DefaultExportContext context = new DefaultExportContext();
                // Only this page is exported, as HTML, without its child pages but with its
                // attachments.
                context.setExportScope(ExportScope.PAGE);
                context.setType(HTML_TYPE);
                context.setExportHierarchy(false);
                context.setExportAttachments(true);
                context.setUser(userForOperation);
                context.addWorkingEntity(exportContext.getPage());
                context.setContentTree(new ContentTree());

                String exportedPath = importExportManager.exportAs(context, null);
                String folderWrappingPage = exportContext.getPage().getLatestVersion().getSpaceKey();
                // Example: if exportAs returns /work/export/result and the space key is DOC, the
                // root path becomes /work/export/DOC. The space key is read from the latest
                // version, so a historical page version still resolves to its space's folder.
                exportContext.setRootPath(Paths.get(exportedPath).getParent().resolve(folderWrappingPage));
                renamePageFilename(exportContext);
            }
        }

        return null;
    }

    @Override
    public boolean canHandle() {
        // Checked before any context exists, so the step is skipped for every document whenever
        // isConfluence9OrHigher returns true.
        return !confluenceUtils.isConfluence9OrHigher();
    }

    private void renamePageFilename(ExportContext exportContext) throws FileNotFoundException {
        // Takes the first file ending in .html inside the root folder and fails with
        // FileNotFoundException if there is none. @SneakyThrows on handle lets that checked
        // exception escape unwrapped.
        File htmlPage = Stream.of(exportContext.getRootPath().toFile().listFiles())
            .filter(file -> file.getName().endsWith(HTML_FILE_SUFFIX))
            .findFirst()
            .orElseThrow(FileNotFoundException::new);

        // Example: document id 4711 gives 4711.html in the same folder, which HtmlCleanerStep then
        // reads and rewrites.
        String htmlDocumentFilename = exportContext.getDocument().getDocumentId() + HTML_FILE_SUFFIX;
        File htmlDocumentFile = exportContext.getRootPath().resolve(htmlDocumentFilename).toFile();
        htmlPage.renameTo(htmlDocumentFile);

        exportContext.setDocumentPath(htmlDocumentFile.toPath());
    }

    private ConfluenceUser getUserForThread(ExportContext exportContext, ContentEntityObject confluenceEntity) {
        // Falls back to the page's last modifier when the context holds no publisher user.
        return Optional.ofNullable(exportContext.getUser()).orElse(confluenceEntity.getLastModifier());
    }

    private void checkAuthorization(ConfluenceUser user, ConfluenceEntityObject entityObject) {
        if (!permissionManager.hasPermission(user, Permission.VIEW, entityObject)) {
            // The {1,number,#} pattern prints the id without grouping separators, for example
            // 1234567 rather than 1,234,567.
            String errorMessage = MessageFormat.format(
                "Error exporting page to HTML. The username {0} does not have permission to view the page id {1,number,#}.",
                user.getName(), entityObject.getId());

            log.error(errorMessage);
            throw new PermissionException(errorMessage);
        }
    }
}
