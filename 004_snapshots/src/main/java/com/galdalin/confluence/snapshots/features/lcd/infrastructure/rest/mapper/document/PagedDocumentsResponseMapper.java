/*
 * Turns one Spring Data page of documents into a HAL-style page response that holds page metadata,
 * one entry per document with its own link, and page-level links for the owning collection. Each
 * document first goes through the inherited builderFrom, and its fields are then copied into a
 * DocumentHalResponse. Every link is absolute, made by putting the base URL from confluenceUtils
 * before a path template.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.document;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.BaseDocumentResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.BaseDocumentResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.hal.DocumentHalResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.hal.DocumentsPageHalResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.paging.PageMetadata;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.CrowdResultsResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class PagedDocumentsResponseMapper extends BaseDocumentResponseMapper {
    /**
     * The base URL plus this pattern, with {0} still in it, is handed to setLinks together with
     * each document's id.
     */
    public static final String DOCUMENT_URL_PATTERN = "/rest/snapshots-api/latest/document/{0}";
    /**
     * Unlike the document pattern, this one is filled in here with MessageFormat before the page
     * links are set.
     */
    public static final String COL_DOCUMENTS_URL_TEMPLATE = "/rest/snapshots-api/latest/collection/{0}/documents";

    public PagedDocumentsResponseMapper(ConfluenceUtils confluenceUtils, CrowdResultsResponsePresenter userResultsResponsePresenter) {
        super(confluenceUtils, userResultsResponsePresenter);
    }

    @Nullable
    public DocumentsPageHalResponse from(Page<Document> documentPage, String collectionId) {
        // A null page gives null rather than an empty response, so callers must check the result.
        if (documentPage == null) {
            return null;
        }

        DocumentsPageHalResponse docResponse = new DocumentsPageHalResponse();
        // Paging numbers come from the page itself, not from the size of the list built below.
        docResponse.setPage(PageMetadata.from(documentPage));

        List<DocumentHalResponse> documents = new ArrayList<>();
        // Only the current page's content is mapped, in its order; an empty page still gets
        // metadata and links.
        for (Document document : documentPage.getContent()) {
            BaseDocumentResponse baseDocument = builderFrom(document);
            DocumentHalResponse doc = DocumentHalResponse.builder()
                    .id(baseDocument.getId())
                    .title(baseDocument.getTitle())
                    .bodyUrl(baseDocument.getBodyUrl())
                    .contentVariants(baseDocument.getContentVariants())
                    .version(baseDocument.getVersion())
                    .confluenceVersion(baseDocument.getConfluenceVersion())
                    .publisher(baseDocument.getPublisher())
                    .publishedAt(baseDocument.getPublishedAt())
                    .parent(baseDocument.getParent())
                    .build();
            // The id is read back from the built object, so the link always matches the id in the
            // entry.
            doc.setLinks(confluenceUtils.getBaseUrl() + DOCUMENT_URL_PATTERN, doc.getId());
            documents.add(doc);
        }

        docResponse.setDocuments(documents);
        // MessageFormat puts collectionId in place of {0}, e.g. base URL plus
        // "/rest/snapshots-api/latest/collection/42/documents"; a null id renders as the text "null".
        docResponse.setLinks(documentPage, confluenceUtils.getBaseUrl() + MessageFormat.format(COL_DOCUMENTS_URL_TEMPLATE, collectionId));

        return docResponse;
    }
}
