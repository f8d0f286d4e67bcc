/*
 * Extends the base document view with the collections the document is linked to. The base builder
 * can only produce a BaseDocumentResponse, so the constructor copies each field of a built base
 * through the protected super constructor.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.BaseDocumentResponse;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * The base document fields plus the collections the document is linked to.
 */
@Getter
public class DocumentQueryResponse extends BaseDocumentResponse implements JsonSerializable {
    private final List<Collection> collections;

    public DocumentQueryResponse(BaseDocumentResponse base, List<Collection> collections) {
        // The arguments follow the base class field order, which Lombok's all-args constructor
        // uses. Swapping two String fields such as title and bodyUrl would still compile and
        // silently mix their values.
        super(base.getId(), base.getTitle(), base.getBodyUrl(), base.getContentVariants(), base.getPublishedAt(),
                base.getPublisher(), base.getVersion(), base.getConfluenceVersion(), base.getLibrary(), base.getParent());
        // The list is kept as passed in; later changes to it show through this response.
        this.collections = collections;
    }

    @Builder
    @Getter
    public static class Collection {
        private final String id;
        private final String name;
    }
}
