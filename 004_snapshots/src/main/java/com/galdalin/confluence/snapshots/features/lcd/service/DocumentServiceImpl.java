/*
 * Manages documents and where they sit inside collections, checking the current user's rights on
 * each collection touched. Link, move and unlink each run a guard that gathers every failure
 * message into a set. If any message is found, one exception joining them with "; " is thrown
 * before any change: link and move raise ResourceStateException, unlink raises
 * PermissionException. Unlink, move and delete run their repository writes inside the SAL
 * transaction template. Reads remove any collection the user may not view, and link and move
 * return the re-read collection, or null if it is gone.
 */
package com.galdalin.confluence.snapshots.features.lcd.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.CollectionRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.DocumentRepository;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.DocumentService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.PermissionException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.domain.permission.CollectionPermissionChecker;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DocumentServiceImpl implements DocumentService {

    private final DocumentRepository documentRepository;
    private final CollectionRepository collectionRepository;
    private final TransactionTemplate transactionTemplate;
    private final CollectionPermissionChecker collectionPermissionChecker;

    public DocumentServiceImpl(DocumentRepository documentRepository,
                               CollectionRepository collectionRepository,
                               TransactionTemplate transactionTemplate,
                               CollectionPermissionChecker collectionPermissionChecker) {
        this.documentRepository = documentRepository;
        this.collectionRepository = collectionRepository;
        this.transactionTemplate = transactionTemplate;
        this.collectionPermissionChecker = collectionPermissionChecker;
    }

    /**
     * Mutates the loaded document in place, replacing its collection set with a new set that holds
     * only collections the current user can view.
     */
    @Override
    public Optional<Document> get(final String documentId) {
        Optional<Document> document = documentRepository.get(documentId);

        // Filter linked collections for user permissions before return document to view
        document.ifPresent(doc -> doc.setCollections(doc.getCollections()
                .stream()
                .filter(col -> collectionPermissionChecker.isUserViewerOfCollection(UserUtils.getCurrentUser(), col))
                .collect(Collectors.toSet())));

        return document;
    }

    @Override
    public Optional<Document> getMetadata(String documentId, Integer version) {
        return documentRepository.getMetadata(documentId, version);
    }

    @Override
    public Collection linkDocumentToCollection(final String documentId, final String collectionId, final String parent) {
        // Permission failures are raised here as ResourceStateException, because they share one
        // exception with the not-found and parent errors.
        Set<String> errors = safeGuardLinkDocument(documentId, collectionId, parent);

        if (!errors.isEmpty()) {
            throw new ResourceStateException(String.join("; ", errors));
        }

        documentRepository.linkDocumentToCollection(documentId, collectionId, parent);
        // Re-reads the collection after linking so the result includes the new link; gives null if
        // the collection has vanished.
        return collectionRepository.get(collectionId).orElse(null);
    }

    /**
     * The checks are independent and all of them run, so a single call can report several
     * problems, such as an unknown document whose parent is itself.
     */
    private Set<String> safeGuardLinkDocument(final String documentId, final String collectionId, final String parent) {
        Set<String> errorMessages = new HashSet<>();
        if(documentRepository.get(documentId).isEmpty()) {
            errorMessages.add("Document " + documentId + " not found");
        }
        Optional<Collection> collectionOptional = collectionRepository.get(collectionId);
        if(collectionOptional.isEmpty()) {
            errorMessages.add("Collection " + collectionId + " not found");
        }
        if(collectionOptional.isPresent() && !collectionPermissionChecker.isUserEditorOfCollection(UserUtils.getCurrentUser(), collectionOptional.get())) {
            errorMessages.add(
                    "User " + UserUtils.getCurrentUser().getName() + " does not have permission to link document to collection " + collectionOptional.get().getName() + "."
            );
        }
        // A blank parent skips this check. Otherwise the parent must already be one of the
        // collection's documents: parent "p" against a collection holding "a" and "b" adds an
        // error.
        if(StringUtils.isNotBlank(parent) && collectionOptional.isPresent() && collectionOptional.get().getDocuments().stream().map(Document::getDocumentId).noneMatch(id -> id.equals(parent))) {
            errorMessages.add("Parent document " + parent + " must exist on collection to be linked");
        }
        // Objects.equals also counts a null document id with a null parent as equal, which adds
        // this error.
        if(Objects.equals(documentId, parent)) {
            errorMessages.add("Document " + documentId + " parent cannot be itself");
        }
        return errorMessages;
    }

    @Override
    public void unlinkDocumentFromCollection(final String documentId, final String collectionId) {
        // Only the collection is checked here. An unknown document or collection id adds no error,
        // and the repository call still runs.
        Set<String> errors = safeGuardUnLinkDocument(collectionId);

        if (!errors.isEmpty()) {
            throw new PermissionException(String.join("; ", errors));
        }

        // The lambda returns null only because the template's callback must return a value.
        transactionTemplate.execute(() -> {
            documentRepository.unlinkDocumentFromCollection(documentId, collectionId);
            return null;
        });
    }

    private Set<String> safeGuardUnLinkDocument(final String collectionId) {
        Set<String> errorMessages = new HashSet<>();
        Optional<Collection> collectionOptional = collectionRepository.get(collectionId);
        if(collectionOptional.isPresent() && !collectionPermissionChecker.isUserEditorOfCollection(UserUtils.getCurrentUser(), collectionOptional.get())) {
            errorMessages.add(
                    "User " + UserUtils.getCurrentUser().getName() + " does not have permission to unlink document from collection " + collectionOptional.get().getName() + "."
            );
        }
        return errorMessages;
    }

    @Override
    public Collection move(String documentId, String originCollectionId, String targetCollectionId, String parent) {
        Set<String> errors = safeGuardMoveDocument(documentId, originCollectionId, targetCollectionId, parent);

        if (!errors.isEmpty()) {
            throw new ResourceStateException(String.join("; ", errors));
        }

        transactionTemplate.execute(() -> {
            // Descendants are read within the origin collection before anything changes, so both
            // the cycle check and the moved set use the old tree.
            java.util.Collection<String> descendantsIds = documentRepository.getDescendantsIds(documentId, originCollectionId);

            // Rejects a parent inside the moved subtree, since moving A under its descendant C
            // would form a cycle. The exception is thrown from within execute, after the guard has
            // passed.
            if (descendantsIds != null && descendantsIds.contains(parent)) {
                throw new ResourceStateException("Document cannot be moved underneath its descendants");
            }

            // Across collections the document moves together with all its descendants, so A with
            // descendants B and C moves the set {A, B, C}. Within one collection nothing moves,
            // and only the parent link below changes.
            if (!originCollectionId.equals(targetCollectionId)) {
                Set<String> documentsToBeMoved = descendantsIds == null ? new HashSet<>() : new HashSet<>(descendantsIds);
                documentsToBeMoved.add(documentId);
                documentRepository.moveToCollection(documentsToBeMoved, originCollectionId, targetCollectionId);
            }

            // Runs in both cases and attaches the document under the new parent in the target
            // collection.
            documentRepository.linkDocumentToCollection(documentId, targetCollectionId, parent);

            return null;
        });

        // Read after the transaction; returns the target collection, or null if it no longer
        // exists.
        return collectionRepository.get(targetCollectionId).orElse(null);
    }

    @Override
    public void delete(String documentId) {
        // Each linked collection is unlinked through unlinkDocumentFromCollection, so the editor
        // check runs once per collection. A PermissionException on any one of them stops the loop
        // before the document delete is reached. An unknown document id does nothing.
        transactionTemplate.execute(() -> {
                    documentRepository.get(documentId).ifPresent(document -> {
                        document.getCollections()
                                .stream()
                                .forEach(collection -> unlinkDocumentFromCollection(documentId, collection.getCollectionId()));
                        documentRepository.delete(documentId);
                    });
                    return null;
                }
        );
    }

    @Override
    public void upsert(Document document) {
        documentRepository.upsert(document);
    }

    /**
     * Origin and target are each looked up and checked. When both are the same forbidden
     * collection, the set merges the two identical messages into one permission error.
     */
    private Set<String> safeGuardMoveDocument(String documentId, String originCollectionId, String targetCollectionId, String parent) {
        Set<String> errorMessages = new HashSet<>();
        if(get(documentId).isEmpty()) {
            errorMessages.add("Document " + documentId + " not found");
        }
        Stream.of(originCollectionId, targetCollectionId).forEach(id -> {
            Optional<Collection> optionalCollection = collectionRepository.get(id);
            if(optionalCollection.isEmpty()) {
                errorMessages.add("Collection " + id + " not found");
            } else {
                if(!collectionPermissionChecker.isUserEditorOfCollection(UserUtils.getCurrentUser(), optionalCollection.get())) {
                    errorMessages.add(
                            "User " + UserUtils.getCurrentUser().getName() + " does not have permission to edit collection " + optionalCollection.get().getName() + "."
                    );
                }
            }
        });
        if(Objects.equals(documentId, parent)) {
            errorMessages.add("Document parent cannot be itself");
        }
        return errorMessages;
    }
}
