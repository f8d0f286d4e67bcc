/*
 * Exports a stored document by loading its publisher and the page at the document's recorded
 * version into one ExportContext. It then runs each injected export step that reports it can
 * handle the export, in the list's order. Spring sorts the injected step list by each step's
 * @Order, so the steps share and change that single context one after another. The returned string
 * is the root path the steps leave in the context.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export;

import com.galdalin.confluence.snapshots.features.publishing.domain.contracts.DocumentExporter;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts.DocumentExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceDocumentExporter implements DocumentExporter {
    private static final Logger log = LoggerFactory.getLogger(ConfluenceDocumentExporter.class);

    private final List<DocumentExportStep<Void, ExportContext>> exportSteps;
    private final UserAccessor userAccessor;
    private final ContentEntityManager contentEntityManager;

    @Autowired
    public ConfluenceDocumentExporter(
            List<DocumentExportStep<Void, ExportContext>> exportSteps,
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport ContentEntityManager contentEntityManager) {
        this.exportSteps = exportSteps;
        this.userAccessor = userAccessor;
        this.contentEntityManager = contentEntityManager;
    }

    @Override
    public String export(Document document) {
        Validate.notNull(document, "Document cannot be null");

        UserKey publisherId = new UserKey(document.getPublisherId());
        ConfluenceUser user = userAccessor.getUserByKey(publisherId);
        // A missing publisher is only logged; the context is still built with a null user and each
        // step decides how to treat it.
        if (user == null) {
            log.error("Error getting user for publisher: {}", document.getPublisherId());
        }

        ExportContext exportContext = ExportContext.builder()
            .withDocument(document)
            .withPage(getVersionedPage(document))
            .withUser(user)
            .build();

        exportSteps.stream().filter(DocumentExportStep::canHandle).forEach(exportStep -> exportStep.handle(exportContext));

        // The root path is whatever the executed steps stored in the shared context.
        return exportContext.getRootPath().toString();
    }

    private AbstractPage getVersionedPage(Document document) {
        Long pageId = Long.valueOf(document.getDocumentId());
        AbstractPage currentPageVersion = (AbstractPage) contentEntityManager.getById(pageId);
        // Example: the current page is at version 7 and the document was published at version 5,
        // so version 5 is loaded. If the versions match, or no page is found, the lookup result is
        // returned unchanged.
        if (currentPageVersion != null && currentPageVersion.getVersion() != document.getConfluenceVersion()) {
            AbstractPage versionedPage = (AbstractPage) contentEntityManager.getOtherVersion(currentPageVersion, document.getConfluenceVersion());

            // copy the space of the current version onto the historical version
            versionedPage.setSpace(currentPageVersion.getSpace());

            return versionedPage;
        }

        return currentPageVersion;
    }
}
