/*
 * Publishes a Confluence page into a space's library and removes it again. publishAsync fires a
 * started event on the caller's thread, then, off that thread, checks the space's library config
 * and runs a new transaction as the publishing user. That transaction checks the user's collection
 * rights, upserts the document, links it to the requested collections and saves an exported
 * snapshot. It finishes with a success or error event. unpublishFromLibrary runs synchronously,
 * deleting the stored document and snapshot and firing an unpublish event in its own transaction.
 */
package com.galdalin.confluence.snapshots.features.publishing.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.CollectionService;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.DocumentService;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.LibraryService;
import com.galdalin.confluence.snapshots.features.publishing.domain.contracts.DocumentExporter;
import com.galdalin.confluence.snapshots.features.publishing.domain.contracts.SnapshotRepository;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsDocumentUnpublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsErrorPublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsStartedPublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsSuccessPublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishParameters;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.PublishDocumentService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.permission.CollectionPermissionChecker;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.FileInputStream;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import lombok.Lombok;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotsPublishDocumentService implements PublishDocumentService {
    private static final Logger log = LoggerFactory.getLogger(SnapshotsPublishDocumentService.class);

    private final DocumentExporter documentExporter;
    private final SnapshotRepository snapshotRepository;
    private final CollectionService collectionService;
    private final DocumentService documentService;
    private final LibraryService libraryService;
    private final EventPublisher eventPublisher;
    /**
     * Used for both the library-config lookup and the publish and unpublish transactions, since
     * the async stages run outside any caller transaction.
     */
    private final TransactionalHostContextAccessor transactionalAccessor;
    private final PageService pageService;
    private final CollectionPermissionChecker collectionPermissionChecker;

    @Autowired
    public SnapshotsPublishDocumentService(
            DocumentExporter documentExporter,
            SnapshotRepository snapshotRepository,
            CollectionService collectionService,
            DocumentService documentService,
            LibraryService libraryService,
            @ComponentImport EventPublisher eventPublisher,
            @ComponentImport TransactionalHostContextAccessor transactionalAccessor,
            @ComponentImport PageService pageService,
            CollectionPermissionChecker collectionPermissionChecker
    ) {
        this.documentExporter = documentExporter;
        this.snapshotRepository = snapshotRepository;
        this.collectionService = collectionService;
        this.documentService = documentService;
        this.libraryService = libraryService;
        this.eventPublisher = eventPublisher;
        this.transactionalAccessor = transactionalAccessor;
        this.pageService = pageService;
        this.collectionPermissionChecker = collectionPermissionChecker;
    }

    /**
     * Stages run on the common fork-join pool, because supplyAsync and the *Async variants get no
     * executor here. The thread-local Confluence user is therefore not carried over, which is why
     * each stage re-applies parameters.getUser().
     */
    @Override
    public CompletableFuture<Void> publishAsync(PublishParameters parameters) {
        AbstractPage page = parameters.getPage();
        // Published before any async stage is scheduled, so listeners always see the started event
        // before the success or error event.
        eventPublisher.publish(new SnapshotsStartedPublishEvent(page, page));

        // thenComposeAsync flattens the CompletableFuture<Document> returned by
        // publishDocumentInTransaction, so the next stage receives the Document itself.
        return CompletableFuture.supplyAsync(() -> getLibraryConfig(parameters))
                .thenComposeAsync(libraryConfig -> publishDocumentInTransaction(libraryConfig.getLibrary(), parameters))
                .thenAcceptAsync(document -> {
                    log.debug("Publish event sent for document {}, page {}", document.getDocumentId(), page.getId());
                    eventPublisher.publish(new SnapshotsSuccessPublishEvent(document, page));
                }).exceptionally(e -> {
                    eventPublisher.publish(new SnapshotsErrorPublishEvent(page, page, e));
                    // Stage failures arrive wrapped in CompletionException. For example, a
                    // SnapshotsException from getLibraryConfig comes in as
                    // CompletionException(cause = that exception), is unwrapped here and rethrown
                    // unchanged, while any other cause is wrapped in a new SnapshotsException.
                    Throwable mainCauseException = e.getCause() != null ? e.getCause() : e;
                    log.error("Exception while publishing the document in async method with params: " +parameters, mainCauseException);

                    if (mainCauseException instanceof SnapshotsException) {
                        throw (SnapshotsException) mainCauseException;
                    } else {
                        throw new SnapshotsException("Error publishing document with parameters: " + parameters, mainCauseException);
                    }
                });
    }

    /**
     * Runs in a transaction as the publishing user. It maps the page's space into the API Space
     * model that LibraryService.getConfig expects and fails when no config exists or it is not
     * enabled.
     */
    private LibraryConfig getLibraryConfig(PublishParameters parameters) {
        return transactionalAccessor.doInTransaction(() -> {
            // The try-with-resources closes the user wrapper on every exit. Because
            // AutoCloseable.close declares Exception, the generic catch below is required, and it
            // wraps anything that is not a SnapshotsException.
            try (AutoCloseable userWrapper = AuthenticatedUserThreadLocal.asUser(parameters.getUser())) {
                // The space comes from the page's latest version, not from the page object passed
                // in.
                Space pageSpace = parameters.getPage().getLatestVersion().getSpace();
                com.atlassian.confluence.api.model.content.Space spaceToPublish = com.atlassian.confluence.api.model.content.Space.builder()
                        .key(pageSpace.getKey())
                        .id(pageSpace.getId())
                        .name(pageSpace.getName())
                        .build();
                Optional<LibraryConfig> libraryConfig = libraryService.getConfig(spaceToPublish);
                if (libraryConfig.isEmpty() || !libraryConfig.get().isEnabled()) {
                    throw new ResourceStateException("No library configuration found or not initialized for space key: " + spaceToPublish.getKey());
                }
                return libraryConfig.get();
            } catch (SnapshotsException e) {
                throw e;
            } catch (Exception e) {
                throw new SnapshotsException("There was an error retrieving the library config", e);
            }
        });
    }

    /**
     * Must run inside the publish transaction. It resolves the requested collections, checks that
     * the user is an editor of an existing or requested collection, and only then writes. A
     * rejected user therefore leaves nothing stored.
     */
    private Document storeDocumentAndLinkCollections(Library library, PublishParameters publishParameters) {
        try (AutoCloseable userWrapper = AuthenticatedUserThreadLocal.asUser(publishParameters.getUser())) {
            Set<Collection> collections = collectionService.resolveCollectionsByName(publishParameters.getCollectionNames());
            Document document = getDocument(library, publishParameters);

            // Check if current user is CONTRIBUTOR of at least one of the incoming collections or the existing ones
            Set<Collection> linkedCols = documentService.get(document.getDocumentId())
                    .orElse(Document.builder().build()).getCollections();
            // Example: the document is already linked to collection A where the user is an editor,
            // and the request names collection B where they are not. The check passes because A is
            // in the combined stream.
            boolean isEditorOnAnyCollection = Stream.of(linkedCols, collections)
                    .flatMap(Set::stream)
                    .anyMatch(collection -> collectionPermissionChecker.isUserEditorOfCollection(publishParameters.getUser(), collection));

            if (!isEditorOnAnyCollection) {
                String username = publishParameters.getUser() != null ? publishParameters.getUser().getName() : null;
                throw new SnapshotsException("User '" + username + "' must be CONTRIBUTOR of at least one collection the document is or will be linked to");
            }

            documentService.upsert(document);

            // Links only collections that do not already list this document id, so re-publishing
            // into the same collection adds no duplicate link. The third argument is passed as
            // null.
            collections.stream()
                    .filter(collection -> !isDocumentInCollection(collection, document.getDocumentId()))
                    .forEach(collection -> documentService.linkDocumentToCollection(document.getDocumentId(), collection.getCollectionId(), null));

            // Re-read after upsert and linking so the returned Document carries its current links.
            // An empty result here makes get() throw NoSuchElementException, which the catch below
            // wraps in a SnapshotsException.
            return documentService.get(document.getDocumentId()).get();
        } catch (SnapshotsException e) {
            throw e;
        } catch (Exception e) {
            throw new SnapshotsException("Exception while storing the document in database", e);
        }
    }

    private boolean isDocumentInCollection (Collection collection, String documentId) {
        return collection.getDocuments().stream().map(Document::getDocumentId).anyMatch(docId -> docId.equals(documentId));
    }

    /**
     * Throws for a null publisher before any field is read, because the publisher key and name are
     * required for the document.
     */
    private Document getDocument(Library library, PublishParameters parameters) {
        AbstractPage page = parameters.getPage();
        ConfluenceUser publisher = parameters.getUser();

        if (publisher == null) {
            throw new SnapshotsException("Publisher is null for page "+page.getId());
        }

        // The document id is taken from the page's latest version, while confluenceVersion records
        // the version of the page object given. Publishing through an older version object
        // therefore keeps the same document id but records that older version number.
        return Document.builder()
                .documentId(page.getLatestVersion().getIdAsString())
                .confluenceVersion(page.getVersion())
                .title(page.getTitle())
                .publisherId(publisher.getKey().getStringValue())
                .publisherName(publisher.getName())
                .library(library)
                .build();
    }

    /**
     * Exports the document to a file path, reads the whole file into memory and saves it as a
     * Snapshot for the library. sneakyThrow rethrows checked exceptions such as IOException
     * unwrapped, so the surrounding transaction callback sees the original exception.
     */
    private void createSnapshot(Document document, Library library) {
        try {
            String contentPath = documentExporter.export(document);
            try (FileInputStream content = new FileInputStream(contentPath)) {
                Snapshot snapshot = new Snapshot(document, IOUtils.toByteArray(content));
                snapshotRepository.save(snapshot, library);
            }
        } catch (Throwable ex) {
            throw Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Uses REQUIRES_NEW so storing, linking and the snapshot save commit or fail as one unit. An
     * export failure after the upsert propagates out of the same callback.
     */
    private CompletableFuture<Document> publishDocumentInTransaction(Library library, PublishParameters parameters) {
        log.debug("Publishing document Async");
        return CompletableFuture.supplyAsync(() ->
                transactionalAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, () -> {
                    Document document = storeDocumentAndLinkCollections(library, parameters);
                    createSnapshot(document, library);
                    return document;
                })
        );
    }

    /**
     * The id is parsed as a long before the existence check, so a non-numeric id throws
     * NumberFormatException even when no document exists. The page is looked up before that check
     * too.
     */
    @Override
    public void unpublishFromLibrary(String documentId) {
        Optional<Document> document = documentService.get(documentId);
        Page page = pageService.getIdPageLocator(Long.parseLong(documentId)).getPage();

        // An unknown document is only logged; no transaction is opened and no event is published.
        if (document.isEmpty()) {
            log.warn("Document {} does not exists", documentId);
            return;
        }

        // Deletion, snapshot removal and the unpublish event share one new transaction. Any
        // exception is logged and rethrown so it escapes doInTransaction.
        transactionalAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, () -> {
            try {
                documentService.delete(documentId);
                snapshotRepository.remove(document.get());
                eventPublisher.publish(new SnapshotsDocumentUnpublishEvent(document.get(), page));
            } catch (Exception e) {
                log.error("Error while unpublishing the document", e);
                throw e;
            }
            return null;
        });
    }
}
