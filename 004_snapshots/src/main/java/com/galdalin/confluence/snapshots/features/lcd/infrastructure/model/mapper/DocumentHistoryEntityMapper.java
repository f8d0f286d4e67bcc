/*
 * Maps documents to and from history rows that record a document's published state. Each call to
 * from inserts a new row with a random UUID string as its id, so saving the same document twice
 * gives two history entries. Reading builds a Document from the row's fields plus the id of the
 * document it belongs to, without library or collections.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.DocumentHistoryEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.AoEntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.UUID;

import net.java.ao.DBParam;

public class DocumentHistoryEntityMapper extends AoEntityMapper<DocumentHistoryEntity, Document> {

  public DocumentHistoryEntityMapper(ActiveObjects activeObjects) {
    super(activeObjects);
  }

  @Override
  public DocumentHistoryEntity from(Document document) {
    // Column names are given as literals here. PUBLISHED_AT copies the document's own value rather
    // than the current time.
    return activeObjects.create(DocumentHistoryEntity.class,
      new DBParam("DOCUMENT_ID", document.getDocumentId()),
      new DBParam("VERSION", document.getVersion()),
      new DBParam("CONFLUENCE_VERSION", document.getConfluenceVersion()),
      new DBParam("TITLE", document.getTitle()),
      new DBParam("PUBLISHER_ID", document.getPublisherId()),
      new DBParam("PUBLISHER_NAME", document.getPublisherName()),
      new DBParam("PUBLISHED_AT", document.getPublishedAt()),
      new DBParam("ID", UUID.randomUUID().toString())
    );
  }

  @Override
  public Document to(DocumentHistoryEntity documentHistoryEntity) {
    // The documentId comes from the linked document entity; library and collections are left
    // unset.
    return Document.builder()
      .documentId(documentHistoryEntity.getDocument().getId())
      .version(documentHistoryEntity.getVersion())
      .confluenceVersion(documentHistoryEntity.getConfluenceVersion())
      .title(documentHistoryEntity.getTitle())
      .publisherId(documentHistoryEntity.getPublisherId())
      .publisherName(documentHistoryEntity.getPublisherName())
      .publishedAt(documentHistoryEntity.getPublishedAt())
      .build();
  }

  /**
   * The relation flag has no effect; the result equals to(documentHistoryEntity).
   */
  @Override
  public Document to(DocumentHistoryEntity documentHistoryEntity, boolean overrideFetchRelations) {
    return to(documentHistoryEntity);
  }
}
