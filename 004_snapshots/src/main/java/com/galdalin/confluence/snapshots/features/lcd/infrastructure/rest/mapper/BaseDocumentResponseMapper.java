/*
 * Builds the shared REST representation of a document. It covers the core fields, one delivery
 * link per supported format, the publisher as rendered by the user presenter, and a small library
 * reference. Subclasses reuse the two injected collaborators and call builderFrom, then wrap or
 * extend its result with their own fields. A null document yields an empty response instead of an
 * exception.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.BaseDocumentResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.CrowdResultsResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;

import java.util.List;
import java.util.stream.Collectors;

public abstract class BaseDocumentResponseMapper {

    protected final ConfluenceUtils confluenceUtils;
    protected final CrowdResultsResponsePresenter userResultsResponsePresenter;

    protected BaseDocumentResponseMapper(ConfluenceUtils confluenceUtils,
                                         CrowdResultsResponsePresenter userResultsResponsePresenter) {
        this.confluenceUtils = confluenceUtils;
        this.userResultsResponsePresenter = userResultsResponsePresenter;
    }

    /**
     * With a null document the builder is built untouched, so every field keeps the builder's
     * default. Content variants follow the iteration order of Document.supportedDocumentFormat.
     * Each variant pairs the format's name with the delivery URL for that format, resolved against
     * the configured base delivery URL.
     */
    protected BaseDocumentResponse builderFrom(Document document) {
        BaseDocumentResponse.BaseDocumentResponseBuilder builder = BaseDocumentResponse.builder();
        if (document != null) {
            List<BaseDocumentResponse.ContentVariant> variants = Document.supportedDocumentFormat.stream()
                    .map(format -> new BaseDocumentResponse.ContentVariant(format.getValue().getName(),
                            document.getDeliveryUrl(confluenceUtils.getDeliveryUrl(), format)))
                    .collect(Collectors.toList());

            builder.id(document.getDocumentId())
                    .title(document.getTitle())
                    .bodyUrl(document.getDeliveryUrl(confluenceUtils.getDeliveryUrl()))
                    .contentVariants(variants)
                    .publishedAt(document.getPublishedAt() != null ? document.getPublishedAt().toString() : null)
                    .publisher(userResultsResponsePresenter.fromUser(document.getPublisherId()))
                    .version(document.getVersion() == 0 ? null : document.getVersion())
                    .confluenceVersion(document.getConfluenceVersion())
                    .library(convertToLibraryResponse(document))
                    .parent(document.getParent());
        }
        return builder.build();
    }

    /**
     * Returns null when either the document or its library is missing, so the response omits the
     * library rather than carrying an empty object.
     */
    protected BaseDocumentResponse.Library convertToLibraryResponse(Document document) {
        if (document != null && document.getLibrary() != null) {
            return BaseDocumentResponse.Library.builder()
                    .id(document.getLibrary().getLibraryId())
                    .spaceKey(document.getLibrary().getSpaceKey())
                    .build();
        }
        return null;
    }

}
