/*
 * Maps a document to the query response. It pairs the base fields produced by the inherited
 * builderFrom with the document's collections, each reduced to its id and name. As a Spring
 * component implementing DocumentMapper, it is the query-specific variant of the shared base
 * mapping.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.DocumentQueryResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.CrowdResultsResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DocumentQueryResponseMapper extends BaseDocumentResponseMapper implements DocumentMapper<DocumentQueryResponse> {

    private static final Logger log = LoggerFactory.getLogger(DocumentQueryResponseMapper.class);

    public DocumentQueryResponseMapper(ConfluenceUtils confluenceUtils, CrowdResultsResponsePresenter userResultsResponsePresenter) {
        super(confluenceUtils, userResultsResponsePresenter);
    }

    @Override
    public DocumentQueryResponse from(Document document) {
        // The base part and the collection list are built independently from the same document, so
        // both tolerate a null document in the same way.
        return new DocumentQueryResponse(builderFrom(document), convertToCollectionResponse(document));
    }

    /**
     * A null document gives a null list, while a document without collections gives an empty list.
     * A non-null document must return a non-null collection from getCollections, because it is
     * streamed directly.
     */
    private List<DocumentQueryResponse.Collection> convertToCollectionResponse(Document document) {
        if (document == null) {
            return null;
        }
        return document.getCollections().stream()
                .map(collection -> DocumentQueryResponse.Collection.builder()
                        .id(collection.getCollectionId())
                        .name(collection.getName())
                        .build()
                )
                .collect(Collectors.toList());
    }

}
