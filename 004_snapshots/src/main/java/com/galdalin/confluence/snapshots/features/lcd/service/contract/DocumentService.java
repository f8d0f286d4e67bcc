package com.galdalin.confluence.snapshots.features.lcd.service.contract;

import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;

import java.util.Optional;

/**
 * Document operations keyed by string ids. Linking and moving take an optional parent document id
 * last. All four arguments of move are strings, so swapping them still compiles.
 */
public interface DocumentService {

    /**
     * Gets a document based on it's id.
     *
     * @param documentId id of the document to retrieve.
     */
    Optional<Document> get(String documentId);

    /**
     * Gets a document's metadata based on it's id and version.
     *
     * @param documentId id of the document to retrieve.
     * @param documentVersion version of the document.
     */
    Optional<Document> getMetadata(String documentId, Integer documentVersion);

    /**
     * Links a document to a collection.
     *
     * @param documentId id of the document to link.
     * @param collectionId id of the collection to link.
     * @param parent id of the parent document in the collection; blank or null for none.
     * @return the collection the document was added to.
     */
    Collection linkDocumentToCollection(String documentId, String collectionId, String parent);

    /**
     * Unlinks a document from a collection.
     *
     * @param documentId id of the document to unlink.
     * @param collectionId id of the collection to unlink.
     */
    void unlinkDocumentFromCollection(String documentId, String collectionId);

    /**
     * Moves a document from a source collection to a target.
     *
     * @param documentId id of the document to be moved.
     * @param sourceCollectionId id of the collection to unlink the document from.
     * @param targetCollectionId id of the collection to link the document to.
     * @param parent id of the new parent document in the target collection; blank or null for none.
     * @return the collection the document was moved to.
     */
    Collection move(String documentId, String sourceCollectionId, String targetCollectionId, String parent);

    /**
     * Removes a document.
     *
     * @param documentId id of the document to remove.
     */
    void delete(String documentId);

    /**
     * Inserts or updates a document with its latest version
     *
     * @param document The document information
     */
    void upsert(Document document);
}
