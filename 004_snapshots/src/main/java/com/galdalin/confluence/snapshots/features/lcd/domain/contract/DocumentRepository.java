/*
 * Contract for storing Document records keyed by String ids. It adds upsert, version-specific
 * metadata reads, paged listing per collection, and linking documents to collections under a
 * parent id. Batch moves between collections take a collection of ids.
 */
package com.galdalin.confluence.snapshots.features.lcd.domain.contract;

import com.galdalin.confluence.snapshots.shared.domain.contract.repository.DbRepository;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DocumentRepository extends DbRepository<String, Document> {

    void upsert(Document document);

    Optional<Document> getAllowed(String documentId);

    Optional<Document> getMetadata(final String documentId, final Integer version);

    Page<Document> getAllByCollection(final String collectionId, final Pageable pageable);

    List<Document> getUnlinkedDocuments(String libraryId);

    @Deprecated
    void addDocumentToExistingCollections(Document document, Set<Collection> collections);

    void linkDocumentToCollection(String documentId, String collectionId, String parent);

    /**
     * java.util.Collection is fully qualified because the imported model Collection takes the
     * simple name.
     */
    java.util.Collection<String> getDescendantsIds(String documentId, String collectionId);

    void unlinkDocumentFromCollection(String documentId, String collectionId);

    void moveToCollection(java.util.Collection<String> documentIds, String fromCollectionId, String toCollectionId);
}
