/*
 * Builds a library response from a library and its documents: it takes the id from the library,
 * and each document becomes one entry through the inherited builderFrom. No paging or links are
 * added here, unlike the paged document mapper.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.BaseDocumentResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryDocumentsResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.CrowdResultsResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LibraryDocumentsResponseMapper extends BaseDocumentResponseMapper {
    private static final Logger log = LoggerFactory.getLogger(LibraryDocumentsResponseMapper.class);

    public LibraryDocumentsResponseMapper(ConfluenceUtils confluenceUtils, CrowdResultsResponsePresenter userResultsResponsePresenter) {
        super(confluenceUtils, userResultsResponsePresenter);
    }

    public LibraryDocumentsResponse from(@NotNull Library library, @NotNull Collection<Document> documents) {
        LibraryDocumentsResponse.LibraryDocumentsResponseBuilder libraryDocumentsBuilder = LibraryDocumentsResponse.builder()
                .id(library.getLibraryId());
        // Entries are added one at a time in the collection's iteration order.
        documents.forEach(doc -> libraryDocumentsBuilder.document(builderFrom(doc)));

        return libraryDocumentsBuilder.build();
    }
}
