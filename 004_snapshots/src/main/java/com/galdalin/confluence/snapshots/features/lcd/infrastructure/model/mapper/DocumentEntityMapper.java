/*
 * Converts ActiveObjects document rows into domain Document objects and creates document rows from
 * them. Reading copies the scalar fields, always maps the linked library, and maps the document's
 * collections only when relation fetching is requested. The helper collection and library mappers
 * are built with fetching off, so nested collections come back without documents and the library
 * without collections. Writing requires the document's library to exist already and throws
 * otherwise.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionDocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.DocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.LibraryEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.AoEntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.DBParam;

/**
 * Maps DocumentEntity <-> Document
 *
 */
public class DocumentEntityMapper extends AoEntityMapper<DocumentEntity, Document> {

  /**
   * Both helpers are created together on the first non-null to call, with relation fetching off so
   * mapping does not lead back into documents.
   */
  private CollectionEntityMapper collectionEntityMapper;
  private LibraryEntityMapper libraryEntityMapper;

  public DocumentEntityMapper(ActiveObjects activeObjects) {
    super(activeObjects);
  }

  public DocumentEntityMapper(ActiveObjects activeObjects, boolean fetchRelations) {
    super(activeObjects, fetchRelations);
  }

  @Nullable
  @Override
  public Document to(DocumentEntity documentEntity) {
    return to(documentEntity, this.fetchRelations);
  }

  @Nullable
  @Override
  public Document to(DocumentEntity documentEntity, boolean overrideFetchRelations) {
    // Returns before the helper setup, so a null input never creates the helpers.
    if (documentEntity == null) {
      return null;
    }

    if (Objects.isNull(collectionEntityMapper) || Objects.isNull(libraryEntityMapper)) {
      collectionEntityMapper = new CollectionEntityMapper(this.activeObjects, false);
      libraryEntityMapper = new LibraryEntityMapper(this.activeObjects, false);
    }

    Document document = Document.builder()
        .documentId(documentEntity.getId())
        .version(documentEntity.getVersion())
        .confluenceVersion(documentEntity.getConfluenceVersion())
        .title(documentEntity.getTitle())
        .publisherId(documentEntity.getPublisherId())
        .publisherName(documentEntity.getPublisherName())
        .publishedAt(documentEntity.getPublishedAt())
        .build();

    // The library is mapped whatever overrideFetchRelations says.
    document.setLibrary(libraryEntityMapper.to(documentEntity.getLibrary()));
    document.setCollections(fetchCollections(documentEntity, overrideFetchRelations));

    return document;
  }

  /**
   * Each collection entity goes through the helper whose fetchRelations is false, so the returned
   * collections have empty document lists. Returns a new empty set when fetchRelations is false.
   */
  private Set<Collection> fetchCollections(DocumentEntity documentEntity, boolean fetchRelations) {
    if (fetchRelations) {
      return Arrays.stream(documentEntity.getCollections())
          .map(entity -> this.collectionEntityMapper.to(entity))
          .collect(Collectors.toSet());
    } else {
      return new HashSet<>();
    }
  }

  /**
   * Unwraps a collection-document join row to its document; a null row gives null.
   */
  @Nullable
  public Document to(CollectionDocumentEntity collectionDocumentEntity, boolean overrideFetchRelations) {
    return collectionDocumentEntity == null
        ? null : to(collectionDocumentEntity.getDocument(), overrideFetchRelations);
  }

  @Override
  public DocumentEntity from(Document document) {
    // The document must have a non-null library. Its id is looked up first, so a missing library
    // raises SnapshotsException before any insert happens.
    LibraryEntity libraryEntity = activeObjects.get(LibraryEntity.class, document.getLibrary().getLibraryId());

    if (libraryEntity == null) {
      throw new SnapshotsException("The provided library does not exist.");
    }

    // PUBLISHED_AT is set to the current time at insert, ignoring the document's own publishedAt.
    // The library id written is the one just checked.
    return activeObjects.create(DocumentEntity.class,
      new DBParam(DocumentEntity.Fields.DOCUMENT_ID.getField(), document.getDocumentId()),
      new DBParam(DocumentEntity.Fields.VERSION.getField(), document.getVersion()),
      new DBParam(DocumentEntity.Fields.CONFLUENCE_VERSION.getField(), document.getConfluenceVersion()),
      new DBParam(DocumentEntity.Fields.TITLE.getField(), document.getTitle()),
      new DBParam(DocumentEntity.Fields.PUBLISHER_ID.getField(), document.getPublisherId()),
      new DBParam(DocumentEntity.Fields.PUBLISHER_NAME.getField(), document.getPublisherName()),
      new DBParam(DocumentEntity.Fields.PUBLISHED_AT.getField(), System.currentTimeMillis()),
      new DBParam(DocumentEntity.Fields.LIBRARY_ID.getField(), document.getLibrary().getLibraryId())
    );
  }
}
