/*
 * Stores documents, their version history and their placement in collection trees through Active
 * Objects, and uses QueryDSL SQL for the recursive and anti-join reads. Writes go through upsert,
 * which copies the current row into the history table before it bumps the version; save is
 * refused. Collection membership lives in link rows that carry a parent id, so linking, unlinking
 * and moving all edit those rows, and linkDocumentToCollection requires a parent to be linked in
 * the same collection. Reads come from the current table, the history table or SQL run through the
 * database accessor, and are mapped back to Document models.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.DocumentRepository;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionDocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.DocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.DocumentHistoryEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper.DocumentEntityMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper.DocumentHistoryEntityMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl.CollectionDocumentQueryDsl;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl.CollectionLibraryQueryDsl;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl.DocumentQueryDsl;
import com.galdalin.confluence.snapshots.shared.domain.contract.repository.QueryWrapper;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts.AoEntityRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts.PagedAoRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoPagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoQueryWrapper;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentAoRepository extends AoEntityRepository<DocumentEntity, Document>
        implements DocumentRepository, PagedAoRepository<DocumentEntity, String, Document> {

    private static final Logger log = LoggerFactory.getLogger(DocumentAoRepository.class);
    /**
     * Built lazily on the first getEntityMapper call, so code in this class reads it through that
     * getter rather than the field.
     */
    private DocumentEntityMapper entityMapper;
    private DocumentHistoryEntityMapper historyEntityMapper;
    private final DatabaseAccessor databaseAccessor;
    private final PermissionQueryBuilder permissionQueryBuilder;

    @Autowired
    public DocumentAoRepository(@ComponentImport ActiveObjects activeObjects,
                                DatabaseAccessor databaseAccessor,
                                PermissionQueryBuilder permissionQueryBuilder) {
        super(activeObjects);
        this.databaseAccessor = databaseAccessor;
        this.permissionQueryBuilder = permissionQueryBuilder;
        // The history mapper is created eagerly here, unlike the entity mapper, and is used by
        // upsert and getMetadata.
        this.historyEntityMapper = new DocumentHistoryEntityMapper(activeObjects);
    }

    @Override
    public DocumentEntityMapper getEntityMapper() {
        if (entityMapper == null) {
            this.entityMapper = new DocumentEntityMapper(activeObjects);
        }
        return this.entityMapper;
    }

    @Override
    public void save(Document model) {
        // Plain saves are rejected because only upsert keeps the version counter and the history
        // copy; any caller reaching this gets a SnapshotsException.
        throw new SnapshotsException("A document should be saved using the \"upsert\" method");
    }

    @Override
    public void delete(String id) {
        // History rows are removed by DOCUMENT_ID before the document row itself, so no history of
        // a deleted document is left behind.
        getActiveObjects().deleteWithSQL(
                DocumentHistoryEntity.class,
                "DOCUMENT_ID = ?",
                id
        );

        delete(DocumentEntity.class, id);
    }

    @Override
    public int count() {
        return count(DocumentEntity.class);
    }

    @Override
    public Optional<Document> get(String documentId) {
        return get(DocumentEntity.class, documentId);
    }

    @Override
    public List<Document> getAll() {
        return getAll(DocumentEntity.class);
    }

    @Override
    public List<Document> getAll(PagingAndSorting pagingAndSorting) {
        return getAll(DocumentEntity.class, (AoPagingAndSorting) pagingAndSorting);
    }

    @Override
    public List<Document> getByQuery(QueryWrapper queryWrapper) {
        return getByQuery(DocumentEntity.class, (AoQueryWrapper) queryWrapper);
    }

    @Override
    public List<Document> getByQuery(QueryWrapper queryWrapper, PagingAndSorting pagingAndSorting) {
        return getByQuery(DocumentEntity.class, (AoQueryWrapper) queryWrapper, (AoPagingAndSorting) pagingAndSorting);
    }

    @Override
    public void addDocumentToExistingCollections(Document document, Set<Collection> collections) {
        // Replaces the document's membership wholesale: every existing link row for it, in any
        // collection, is deleted before the given collections are linked again.
        CollectionDocumentEntity[] cdEntities = getActiveObjects().find(CollectionDocumentEntity.class, Query.select().where(CollectionDocumentEntity.Fields.DOCUMENT_ID.getField() + " = ?", document.getDocumentId()));
        for (CollectionDocumentEntity cdEntity : cdEntities) {
            getActiveObjects().delete(cdEntity);
        }
        for (Collection collection : collections) {
            // The re-created links get a null parent, so the document becomes a root in each
            // collection and any earlier nesting is lost; an empty set leaves it in no collection.
            linkDocumentToCollection(document.getDocumentId(), collection.getCollectionId(), null);
        }
    }

    @Override
    public void linkDocumentToCollection(String documentId, String collectionId, String parent) {
        // Both rows are looked up by primary key, and a missing one fails before any link row is
        // read or written.
        DocumentEntity documentEntity = getActiveObjects().get(DocumentEntity.class, documentId);
        CollectionEntity collectionEntity = getActiveObjects().get(CollectionEntity.class, collectionId);

        if (documentEntity == null || collectionEntity == null) {
            throw new ResourceStateException("Document and collection provided must exist");
        }

        CollectionDocumentEntity[] currentLinks = getActiveObjects().find(CollectionDocumentEntity.class,
                Query.select().where(CollectionDocumentEntity.Fields.COLLECTION_ID.getField() + " = ?", collectionId));
        // A non-blank parent must already have a link row in this collection; for example, linking
        // D under P in collection C fails unless P was linked to C first. A blank parent skips the
        // check and means the root.
        if (StringUtils.isNotBlank(parent) &&
                Arrays.stream(currentLinks).noneMatch(cd -> cd.getDocument().getId().equals(parent))) {
            throw new ResourceStateException("Parent document must be already linked in the collection");
        }

        // An existing link for the same document is reused, so calling this twice never creates a
        // duplicate row and only changes the parent.
        CollectionDocumentEntity collectionDocumentEntity = Arrays.stream(currentLinks)
                .filter(link -> link.getDocument().getId().equals(documentId)).findFirst().orElse(null);

        if (collectionDocumentEntity == null) {
            // New link rows get a random UUID id, and trimToNull stores a blank or whitespace
            // parent as null, which matches the root case above.
            getActiveObjects().create(CollectionDocumentEntity.class,
                    new DBParam(CollectionDocumentEntity.Fields.ID.getField(), UUID.randomUUID().toString()),
                    new DBParam(CollectionDocumentEntity.Fields.COLLECTION_ID.getField(), collectionEntity.getId()),
                    new DBParam(CollectionDocumentEntity.Fields.DOCUMENT_ID.getField(), documentEntity.getId()),
                    new DBParam(CollectionDocumentEntity.Fields.PARENT_ID.getField(), StringUtils.trimToNull(parent)));
        } else {
            // Re-parents in place; a null or blank parent moves the document to the collection
            // root.
            collectionDocumentEntity.setParentId(StringUtils.trimToNull(parent));
            collectionDocumentEntity.save();
        }
    }

    @Override
    public java.util.Collection<String> getDescendantsIds(String documentId, String collectionId) {
        // The second argument is a callback that only writes an error log when the database call
        // fails.
        return databaseAccessor.run(dbConnection ->
                        buildDocumentDescendantsRecursiveQuery(dbConnection.query().query(), documentId, collectionId).fetch(),
                () -> log.error("Error while getting descendants ids")
        );
    }

    /**
     * Builds a recursive CTE over the link rows of one collection. The anchor selects the direct
     * children of documentId, and each recursive step adds rows whose parent is a document already
     * in the CTE. For a chain where A is the parent of B and B is the parent of C in collection X,
     * asking for A yields B from the anchor and C from the first recursive step; A itself is never
     * returned.
     */
    private SQLQuery<String> buildDocumentDescendantsRecursiveQuery(SQLQuery<?> query, String documentId, String collectionId) {
        CollectionDocumentQueryDsl docs = new CollectionDocumentQueryDsl("docs");
        CollectionDocumentQueryDsl cteChildren = new CollectionDocumentQueryDsl("cteChildren");
        // The CTE path and the cteChildren alias share a name, so the cteChildren columns in the
        // recursive branch refer to rows produced by earlier iterations.
        EntityPathBase<CollectionDocumentQueryDsl> cte = new EntityPathBase<>(CollectionDocumentQueryDsl.class, "cteChildren");

        SQLQuery<String> documentDescendantsQuery = query
                .withRecursive(cte, CollectionDocumentQueryDsl.Q_COL_DOC_DSL.DOCUMENT_ID, CollectionDocumentQueryDsl.Q_COL_DOC_DSL.PARENT_ID).as(SQLExpressions.unionAll(
                        SQLExpressions.select(docs.DOCUMENT_ID, docs.PARENT_ID).from(docs)
                                .where(docs.PARENT_ID.eq(documentId).and(docs.COLLECTION_ID.eq(collectionId)))
                        ,
                        SQLExpressions.select(docs.DOCUMENT_ID, docs.PARENT_ID).from(docs, cte)
                                .where(cteChildren.DOCUMENT_ID.eq(docs.PARENT_ID).and(docs.COLLECTION_ID.eq(collectionId)))
                ))
                .select(cteChildren.DOCUMENT_ID).from(cte)
                .distinct();
        // Logs the rendered SQL at debug level, with the ids concatenated into the message.
        log.debug("Executing sql query to get descendantsIds given a documentId (" + documentId + ") and a collectionId (" + collectionId + "):" + documentDescendantsQuery);
        return documentDescendantsQuery;
    }

    /**
     * Removes a document from one collection without orphaning its subtree: its direct children
     * are lifted to its own parent in that collection, then its link row is deleted. Nothing
     * happens when the document does not exist.
     */
    @Override
    public void unlinkDocumentFromCollection(String documentId, String collectionId) {
        get(documentId).ifPresent(document -> {
            // Move up all the direct children of the collection document to unlink one level
            CollectionDocumentEntity[] childrenOfDocument = getActiveObjects().find(CollectionDocumentEntity.class, Query
                    .select().where(CollectionDocumentEntity.Fields.COLLECTION_ID + " = ? AND " +
                            CollectionDocumentEntity.Fields.PARENT_ID + " = ? ", collectionId, documentId));
            // The parent in this collection is on the document's own link row
            CollectionDocumentEntity[] documentLink = getActiveObjects().find(CollectionDocumentEntity.class, Query.select().where(
                    CollectionDocumentEntity.Fields.COLLECTION_ID + " = ? AND " + CollectionDocumentEntity.Fields.DOCUMENT_ID + " = ? ", collectionId, documentId));
            // Where A is the parent of B and B is the parent of C, unlinking B sets C's parent to
            // A; if B was a root or had no link row, C becomes a root with a null parent. Children
            // are re-parented before the delete, so none is left pointing at a removed link.
            Stream.of(childrenOfDocument).forEach(child -> {
                child.setParentId(documentLink.length == 0 ? null : documentLink[0].getParentId());
                child.save();
            });

            // Delete document from collection
            getActiveObjects().deleteWithSQL(CollectionDocumentEntity.class,
                    CollectionDocumentEntity.Fields.COLLECTION_ID + " = ? AND " + CollectionDocumentEntity.Fields.DOCUMENT_ID.getField() + " = ? ",
                    collectionId, documentId);
        });
    }

    /**
     * Moves link rows from the origin to the target collection, keeping each row's id and parent
     * id. The target must exist and must not already hold any of the ids, so a move cannot create
     * a second link for the same document there; ids that are not linked in the origin are
     * ignored.
     */
    @Override
    public void moveToCollection(java.util.Collection<String> documentIds, String originCollectionId, String targetCollectionId) {
        CollectionEntity collectionEntity = getActiveObjects().get(CollectionEntity.class, targetCollectionId);

        if (collectionEntity == null) {
            throw new ResourceStateException("Target collection must exist");
        }

        if (Arrays.stream(collectionEntity.getDocuments()).map(BaseEntity::getId).anyMatch(documentIds::contains)) {
            throw new ResourceStateException("Target collection must not contain any of the documents to be moved");
        }

        CollectionDocumentEntity[] currentLinks = getActiveObjects().find(CollectionDocumentEntity.class,
                Query.select().where(CollectionDocumentEntity.Fields.COLLECTION_ID.getField() + " = ?", originCollectionId));

        Arrays.stream(currentLinks)
                .filter(link -> documentIds.contains(link.getDocument().getId()))
                .forEach(link -> {
                    link.setCollection(getActiveObjects().get(CollectionEntity.class, targetCollectionId));
                    link.save();
                });
    }

    @Override
    public Page<Document> getAllByCollection(String collectionId, Pageable request) {
        // Pages over the link rows of the collection rather than over document rows, and passes
        // each through the entity mapper with false as its flag; ordering and page size come from
        // the Pageable handed to the inherited getAll.
        Query docQuery = Query.select().where(" COLLECTION_ID = ?", collectionId);
        return getAll(request, CollectionDocumentEntity.class, docQuery, entity -> getEntityMapper().to(entity, false));
    }

    @Override
    public void upsert(Document document) {
        try {
            DocumentEntity previousDocument = activeObjects.get(DocumentEntity.class, document.getDocumentId());
            if (previousDocument != null) {
                // The current row is copied into the history table before any field changes, so
                // history holds the exact state of the version being replaced. For example, with
                // version 3 stored, history gains a version 3 row and the document becomes version
                // 4.
                DocumentHistoryEntity documentHistoryEntity = historyEntityMapper.from(getEntityMapper().to(previousDocument, false));
                documentHistoryEntity.save();

                previousDocument.setVersion(previousDocument.getVersion() + 1);
                previousDocument.setConfluenceVersion(document.getConfluenceVersion());
                previousDocument.setTitle(document.getTitle());
                previousDocument.setPublisherId(document.getPublisherId());
                previousDocument.setPublisherName(document.getPublisherName());
                // The publish time of an update is the server clock at the moment of upsert, not a
                // value taken from the incoming document.
                previousDocument.setPublishedAt(System.currentTimeMillis());
                previousDocument.save();
            } else {
                // First insert: the mapper builds the row from the document and the version starts
                // at 1, so there is no history row for version 1 until the next upsert.
                DocumentEntity documentEntity = getEntityMapper().from(document);
                documentEntity.setVersion(1);
                documentEntity.save();
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown unchanged, so callers still see the original
            // exception.
            log.error("Error while upserting document", e);
            throw e;
        }
    }

    @Override
    public Optional<Document> getAllowed(String id) {
        // The document table is aliased as DOC so this condition can be combined with the query
        // the permission builder derives from it; a document that the resulting query filters out
        // yields an empty Optional.
        Query docByIdQuery = Query.select()
                .alias(DocumentEntity.class, "DOC")
                .where("DOC." + DocumentEntity.Fields.DOCUMENT_ID.getField() + " = ? ", id);
        Query permissionsQuery = permissionQueryBuilder.buildQueryFor(DocumentEntity.class, docByIdQuery);
        // Only the first match is used, and an id that matches no row gives an empty Optional.
        return getByQuery(new AoQueryWrapper(permissionsQuery)).stream().findFirst();
    }

    @Override
    public Optional<Document> getMetadata(String documentId, Integer version) {
        // Older versions live in the history table, so it is checked first, and the current table
        // is searched only when no history row matches. With the document at version 4, asking for
        // 3 reads history, asking for 4 reads the current row and asking for 5 returns empty.
        Query query = Query.select().where("DOCUMENT_ID = ? AND VERSION = ?", documentId, version);
        DocumentHistoryEntity[] oldVersions = activeObjects.find(DocumentHistoryEntity.class, query);

        if (ArrayUtils.isNotEmpty(oldVersions))
            return Optional.ofNullable(historyEntityMapper.to(oldVersions[0]));

        query = Query.select().where(
                DocumentEntity.Fields.DOCUMENT_ID.getField() + " = ? AND " +
                        DocumentEntity.Fields.VERSION.getField() + " = ?",
                documentId, version);
        DocumentEntity[] currentVersions = activeObjects.find(DocumentEntity.class, query);

        return ArrayUtils.isEmpty(currentVersions) ? Optional.empty() :
                Optional.ofNullable(getEntityMapper().to(currentVersions[0], false));
    }

    @Override
    public List<Document> getUnlinkedDocuments(String libraryId) {
        return databaseAccessor.run(dbConnection ->
                        queryUnlinkedDocuments(dbConnection.query().query(), libraryId),
                () -> log.error("Error while getting unlinked documents")
        );
    }

    /**
     * Lists the library's documents that have no link row in any collection belonging to that
     * library. The left join against the set of linked ids, aliased noDocument, keeps every
     * document, and the null check then keeps only those with no match, which gives an anti-join.
     * Results are sorted by title without regard to case.
     */
    private List<Document> queryUnlinkedDocuments(SQLQuery<?> query, String libraryId) {
        CollectionDocumentQueryDsl collDocument = CollectionDocumentQueryDsl.Q_COL_DOC_DSL;
        CollectionLibraryQueryDsl collLibrary = CollectionLibraryQueryDsl.Q_COL_LIB_DSL;
        DocumentQueryDsl document = DocumentQueryDsl.Q_DOCUMENT_DSL;
        StringPath noDocument = Expressions.stringPath("noDocument");

        // The lowered title is selected as well as ordered on, since a SELECT DISTINCT query
        // generally requires its ORDER BY expressions to appear in the select list.
        StringExpression lowerTitleColumn = document.TITLE.lower().as("lower_title");
        List<Expression<?>> selectColumns = new ArrayList<>();
        selectColumns.addAll(Arrays.asList(document.all()));
        selectColumns.add(lowerTitleColumn);

        SQLQuery<Tuple> unlinkedDocumentsQuery = query
                .select(selectColumns.toArray(new Expression[0])).distinct()
                .from(document)
                .leftJoin(
                        SQLExpressions.select(collDocument.DOCUMENT_ID).from(collDocument)
                                .join(collLibrary).on(collDocument.COLLECTION_ID.eq(collLibrary.COLLECTION_ID))
                                .where(collLibrary.LIBRARY_ID.eq(libraryId)),
                        noDocument)
                .on(document.DOCUMENT_ID.eq(Expressions.stringPath(noDocument, "DOCUMENT_ID")))
                .where(Expressions.stringPath(noDocument, "DOCUMENT_ID").isNull().and(document.LIBRARY_ID.eq(libraryId)))
                .orderBy(lowerTitleColumn.asc());
        log.debug("Executing sql query to get unlinked documents given a libraryId (" + libraryId + "):" + unlinkedDocumentsQuery);

        // Numeric columns are read as strings and parsed, so a null or non-numeric version,
        // Confluence version or publish time throws NumberFormatException.
        return unlinkedDocumentsQuery.fetch().stream().map(row ->
                        Document.builder()
                                .documentId(row.get(document.DOCUMENT_ID))
                                .version(Integer.parseInt(row.get(document.VERSION)))
                                .confluenceVersion(Integer.parseInt(row.get(document.CONFLUENCE_VERSION)))
                                .title(row.get(document.TITLE))
                                .publisherId(row.get(document.PUBLISHER_ID))
                                .publisherName(row.get(document.PUBLISHER_NAME))
                                .publishedAt(Long.parseLong(row.get(document.PUBLISHED_AT)))
                                .build()
                )
                .collect(Collectors.toList());
    }
}
