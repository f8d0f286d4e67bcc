/*
 * Converts ActiveObjects collection rows into domain Collection objects and creates collection
 * rows from them. Reading a collection fills owner, name, description and permission sets straight
 * from the entity. When relations are fetched, it also loads the collection's documents through a
 * join query and maps each one with a DocumentEntityMapper whose relation fetching is off. Because
 * that helper never maps a document's collections, mapping stops after one level instead of
 * cycling from document back to collection. The helper mappers are created lazily on the first to
 * call and then kept on the instance.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionDocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.DocumentEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.GroupCollectionPermission;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.SnapshotsUser;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.UserCollectionPermission;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.AoEntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps CollectionEntity <-> Collection
 *
 */
public class CollectionEntityMapper extends AoEntityMapper<CollectionEntity, Collection> {

  /**
   * Created lazily in to(CollectionEntity, boolean) with fetchRelations false; mapToDocument
   * relies on it being set before getDocuments runs.
   */
  private DocumentEntityMapper documentEntityMapper;
  private LibraryEntityMapper libraryEntityMapper;

  public CollectionEntityMapper(ActiveObjects activeObjects) {
    super(activeObjects);
  }

  public CollectionEntityMapper(ActiveObjects activeObjects, boolean fetchRelations) {
    super(activeObjects, fetchRelations);
  }

  @Nullable
  @Override
  public Collection to(CollectionEntity collectionEntity) {
    // Uses the mapper's own fetchRelations default instead of a per-call choice.
    return to(collectionEntity, fetchRelations);
  }

  @Nullable
  @Override
  public Collection to(CollectionEntity collectionEntity, boolean overrideFetchRelations) {
    // Runs before the null check, so even a null entity leaves both helpers set; if either one is
    // missing, both are rebuilt.
    if (Objects.isNull(documentEntityMapper) || Objects.isNull(libraryEntityMapper)) {
      documentEntityMapper = new DocumentEntityMapper(this.activeObjects, false);
      libraryEntityMapper = new LibraryEntityMapper(this.activeObjects, false);
    }

    if (collectionEntity != null) {
      Collection collection = new Collection(
          collectionEntity.getId(),
          new SnapshotsUser(collectionEntity.getOwnerName(), collectionEntity.getOwnerId()),
          collectionEntity.getName(),
          collectionEntity.getDescription(),
          this.getUserCollectionPermissions(collectionEntity),
          this.getGroupCollectionPermissions(collectionEntity)
      );
      // Documents are attached after construction; with overrideFetchRelations false this is an
      // empty list, not null.
      collection.setDocuments(getDocuments(collectionEntity, overrideFetchRelations));
      return collection;
    } else {
      return null;
    }
  }

  /**
   * Only GROUP permissions end up here. USER ones go to getUserCollectionPermissions, and any other
   * type is left out of both sets.
   */
  private Set<GroupCollectionPermission> getGroupCollectionPermissions(CollectionEntity collectionEntity) {
    return Arrays.stream(collectionEntity.getPermissions())
        .filter(permission -> permission.getPermissionEntityType().equals(PermissionEntity.GROUP))
        .map(permission -> new GroupCollectionPermission(
            permission.getPermissionEntityName(),
            permission.getPermissionType()
        ))
        .collect(Collectors.toSet());
  }

  /**
   * Keeps only USER permissions; unlike the group variant, it also copies the permission entity
   * id.
   */
  private Set<UserCollectionPermission> getUserCollectionPermissions(CollectionEntity collectionEntity) {
    return Arrays.stream(collectionEntity.getPermissions())
        .filter(permission -> permission.getPermissionEntityType().equals(PermissionEntity.USER))
        .map(permission -> new UserCollectionPermission(
            permission.getPermissionEntityName(),
            permission.getPermissionEntityId(),
            permission.getPermissionType()
        ))
        .collect(Collectors.toSet());
  }

  /**
   * Loads the collection's documents from the CollectionDocumentEntity join rows, with each join
   * row also supplying its document's parent id. Returns a new empty list, without querying, when
   * fetchRelations is false.
   */
  private List<Document> getDocuments(CollectionEntity collectionEntity, boolean fetchRelations) {
    if (fetchRelations) {
      // The document table is aliased DOC, so this condition links DOC's document id to the join
      // row's document id column. Ordering by DOC's title means a collection holding documents
      // titled B and A comes back as A, B.
      String joinWithDocCondition = "DOC." + DocumentEntity.Fields.DOCUMENT_ID.getField()
          + " = " + CollectionDocumentEntity.Fields.DOCUMENT_ID.getField();

      Query query = Query.select()
          .alias(DocumentEntity.class, "DOC")
          .join(DocumentEntity.class, joinWithDocCondition)
          .where(CollectionDocumentEntity.Fields.COLLECTION_ID.getField() + " = ?",
              collectionEntity.getId())
          .order("DOC." + DocumentEntity.Fields.TITLE.getField() + " ASC");

      CollectionDocumentEntity[] documentsInCollection
          = activeObjects.find(CollectionDocumentEntity.class, query);

      return Arrays.stream(documentsInCollection)
          .map(this::mapToDocument)
          .collect(Collectors.toList());
    }
    return new ArrayList<>();
  }

  @Nullable
  @Override
  public CollectionEntity from(Collection collection) {
    // Inserts a new row keyed by the domain collection id. Name and description are trimmed, so "
    // Docs " is stored as "Docs" and a null stays null. Permissions and documents are not written
    // here.
    return activeObjects.create(CollectionEntity.class,
        new DBParam(CollectionEntity.Fields.ID.getField(), collection.getCollectionId()),
        new DBParam(CollectionEntity.Fields.OWNER_ID.getField(), collection.getOwner().getUserId()),
        new DBParam(CollectionEntity.Fields.OWNER_NAME.getField(), collection.getOwner().getUsername()),
        new DBParam(CollectionEntity.Fields.NAME.getField(), StringUtils.trim(collection.getName())),
        new DBParam(CollectionEntity.Fields.DESCRIPTION.getField(), StringUtils.trim(collection.getDescription())));
  }

  /**
   * The document is mapped by the helper with fetchRelations false, so it carries its library but
   * an empty collection set. The parent id is taken from the join row, not from the document
   * itself.
   */
  private Document mapToDocument(CollectionDocumentEntity collectionDocumentEntity) {
    final Document document = documentEntityMapper.to(collectionDocumentEntity.getDocument());
    document.setParent(collectionDocumentEntity.getParentId());
    return document;
  }
}
