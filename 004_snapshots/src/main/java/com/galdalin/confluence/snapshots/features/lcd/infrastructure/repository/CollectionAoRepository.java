/*
 * Stores collections through ActiveObjects, together with their permission rows, their links to
 * libraries and their links to documents. Saving and updating first check that the name is unique,
 * ignoring case and surrounding spaces, through the QueryDSL lookup in findByName. They then write
 * the collection row and replace its permission rows. Library-scoped and permission-filtered reads
 * build ActiveObjects queries that alias the collection table as COL, so their sort keys carry
 * that prefix. Deleting removes link, permission and document rows before the collection row, all
 * in one transaction.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.CollectionRepository;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionDocumentEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionLibraryEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.CollectionPermissionEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.LibraryEntity;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.mapper.CollectionEntityMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl.CollectionLibraryQueryDsl;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl.CollectionQueryDsl;
import com.galdalin.confluence.snapshots.shared.domain.contract.repository.QueryWrapper;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.SnapshotsUser;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.SortingParams;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts.AoEntityRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts.PagedAoRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoPagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoQueryWrapper;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.EntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.sql.SQLQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class CollectionAoRepository extends AoEntityRepository<CollectionEntity, Collection> implements CollectionRepository, PagedAoRepository<CollectionEntity, String, Collection> {
    /**
     * Not final because getEntityMapper creates it on first use from the ActiveObjects instance
     * and then reuses it.
     */
    private CollectionEntityMapper entityMapper;
    private final PermissionQueryBuilder permissionQueryBuilder;
    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public CollectionAoRepository(@ComponentImport ActiveObjects activeObjects, PermissionQueryBuilder permissionQueryBuilder, DatabaseAccessor databaseAccessor) {
        super(activeObjects);
        this.permissionQueryBuilder = permissionQueryBuilder;
        this.databaseAccessor = databaseAccessor;
    }

    @Override
    public EntityMapper getEntityMapper() {
        if (Objects.isNull(this.entityMapper)) {
            this.entityMapper = new CollectionEntityMapper(this.activeObjects);
        }

        return this.entityMapper;
    }

    @Override
    public void save(Collection collection) {
        // findByName trims and lowercases the name, so " Reports" and "reports" count as the same
        // name. The check runs before any write, so a clash leaves the store unchanged.
        if (findByName(collection.getName()).isPresent()) {
            throw new ResourceStateException("There can only be one collection with name: \"" + collection.getName() + "\"");
        }

        super.save(collection);

        // Runs after the collection row is written. It deletes every permission row with this
        // collection id and then inserts the current set.
        upsertCollectionPermissions(collection);
    }

    @Override
    public Optional<Collection> get(String collectionId) {
        return get(CollectionEntity.class, collectionId);
    }

    @Override
    public void delete(String collectionId) {
        // Link, permission and document rows that point at the collection are removed before the
        // collection row itself. The transaction means that a failure in any step leaves all four
        // tables as they were.
        getActiveObjects().executeInTransaction(() -> {
            unlinkCollectionFromLibraries(collectionId);
            removeCollectionPermissions(collectionId);
            removeCollectionFromDocuments(collectionId);
            super.delete(CollectionEntity.class, collectionId);
            return null;
        });
    }

    @Override
    public int count() {
        return count(CollectionEntity.class);
    }

    /**
     * Get all the collections.
     */
    @Override
    public List<Collection> getAll() {
        // The sort uses the stored NAME column as is, not a lowercased copy, unlike
        // getUnlinkedCollections.
        AoPagingAndSorting sortingByNameAsc = new AoPagingAndSorting(Collections.singletonList(new SortingParams(CollectionEntity.Fields.NAME.getField(), SortingParams.SortingDirection.ASC)));
        return getAll(CollectionEntity.class, sortingByNameAsc);
    }

    @Override
    public List<Collection> getAll(PagingAndSorting pagingAndSorting) {
        // The cast requires the ActiveObjects implementation of PagingAndSorting. Any other
        // implementation fails here with a ClassCastException.
        return getAll(CollectionEntity.class, (AoPagingAndSorting) pagingAndSorting);
    }

    @Override
    public List<Collection> getByQuery(QueryWrapper queryWrapper) {
        // The same cast rule applies to QueryWrapper, which must be an AoQueryWrapper.
        return getByQuery(CollectionEntity.class, (AoQueryWrapper) queryWrapper);
    }

    @Override
    public List<Collection> getByQuery(QueryWrapper queryWrapper, PagingAndSorting pagingAndSorting) {
        return getByQuery(CollectionEntity.class, (AoQueryWrapper) queryWrapper, (AoPagingAndSorting) pagingAndSorting);
    }

    /**
     * Works by delete-then-insert. After each call the stored rows match the given collection's
     * lists, so calling it twice with the same input gives the same result.
     */
    private void upsertCollectionPermissions(Collection collection) {
        removeCollectionPermissions(collection.getCollectionId());

        // With no user or group permissions, one row with DUMMY type and entity values is written
        // instead, so the collection still keeps a permission row after the upsert.
        if (collection.getGroupCollectionPermissions().isEmpty() && collection.getUserCollectionPermissions().isEmpty()) {
            activeObjects.create(CollectionPermissionEntity.class,
                    new DBParam(CollectionPermissionEntity.Fields.ID.getField(), UUID.randomUUID().toString()),
                    new DBParam(CollectionPermissionEntity.Fields.COLLECTION_ID.getField(), collection.getCollectionId()),
                    new DBParam(CollectionPermissionEntity.Fields.PERMISSION_TYPE.getField(), PermissionType.DUMMY),
                    new DBParam(CollectionPermissionEntity.Fields.PERMISSION_ENTITY_ID.getField(), PermissionEntity.DUMMY.name()),
                    new DBParam(CollectionPermissionEntity.Fields.PERMISSION_ENTITY_NAME.getField(), PermissionEntity.DUMMY.name()),
                    new DBParam(CollectionPermissionEntity.Fields.PERMISSION_ENTITY_TYPE.getField(), PermissionEntity.DUMMY)
            );
        } else {
            // User permissions are inserted before group permissions, and each row gets a fresh
            // random UUID as its id. A repeated entry in either list therefore becomes a separate
            // row.
            Stream.of(collection.getUserCollectionPermissions(), collection.getGroupCollectionPermissions())
                    .flatMap(java.util.Collection::stream)
                    .forEach(collectionPermission -> {
                        activeObjects.create(CollectionPermissionEntity.class,
                                new DBParam(CollectionPermissionEntity.Fields.ID.getField(), UUID.randomUUID().toString()),
                                new DBParam(CollectionPermissionEntity.Fields.COLLECTION_ID.getField(), collection.getCollectionId()),
                                new DBParam(CollectionPermissionEntity.Fields.PERMISSION_TYPE.getField(), collectionPermission.permissionType),
                                new DBParam(CollectionPermissionEntity.Fields.PERMISSION_ENTITY_ID.getField(), collectionPermission.permissionEntityId),
                                new DBParam(CollectionPermissionEntity.Fields.PERMISSION_ENTITY_NAME.getField(), collectionPermission.permissionEntityName),
                                new DBParam(CollectionPermissionEntity.Fields.PERMISSION_ENTITY_TYPE.getField(), collectionPermission.permissionEntity)
                        );
                    });
        }
    }

    @Override
    public void removeCollectionPermissions(String collectionId) {
        // Deletes by collection id with a bound parameter. Having no matching rows is not an
        // error.
        getActiveObjects().deleteWithSQL(CollectionPermissionEntity.class,
            CollectionPermissionEntity.Fields.COLLECTION_ID.getField() + " = ?",
            collectionId
        );
    }

    @Override
    public void removeCollectionFromDocuments(String collectionId) {
        // Deletes only the collection-document link rows. The documents themselves stay.
        getActiveObjects().deleteWithSQL(CollectionDocumentEntity.class,
            CollectionDocumentEntity.Fields.COLLECTION_ID.getField() + " = ?",
            collectionId
        );
    }

    @Override
    public Set<Collection> resolveCollectionsByName(Set<String> collectionNames) {
        Set<Collection> collections = new HashSet<>();

        // Each name goes through findByName, and the first one not found stops the loop with
        // ResourceNotFoundException. An empty input set returns an empty set.
        for (String collectionName : collectionNames) {
            Optional<Collection> optionalCollection = findByName(collectionName);
            Collection collection = optionalCollection.orElseThrow(() -> new ResourceNotFoundException("Collection " + collectionName + " not found"));
            collections.add(collection);
        }

        return collections;
    }

    @Override
    public void linkCollectionToLibrary(String collectionId, String libraryId) {
        // ActiveObjects get returns null for an unknown id, which the check below turns into a
        // ResourceStateException.
        CollectionEntity collectionEntity = getActiveObjects().get(CollectionEntity.class, collectionId);
        LibraryEntity libraryEntity = getActiveObjects().get(LibraryEntity.class, libraryId);

        if (null == libraryEntity || null == collectionEntity) {
            throw new ResourceStateException("Both Collection and Library must exist in order to be linked");
        }

        CollectionLibraryEntity[] currentLinks = getActiveObjects().find(CollectionLibraryEntity.class,
                Query.select().
                        where(CollectionLibraryEntity.Fields.COLLECTION_ID.getField() + " = ? AND " + CollectionLibraryEntity.Fields.LIBRARY_ID.getField() + " = ?",
                                collectionId,
                                libraryId));
        // A matching link row for the same collection and library pair rejects the request instead
        // of inserting another row.
        if (currentLinks.length == 1) {
            throw new ResourceStateException("Collection with id: " + collectionId + " is already linked to library with id: " + libraryId);
        }

        // The link row stores the ids read from the loaded entities, so both sides are known to
        // exist at insert time.
        getActiveObjects().create(CollectionLibraryEntity.class,
                new DBParam(CollectionLibraryEntity.Fields.ID.getField(), UUID.randomUUID().toString()),
                new DBParam(CollectionLibraryEntity.Fields.COLLECTION_ID.getField(), collectionEntity.getId()),
                new DBParam(CollectionLibraryEntity.Fields.LIBRARY_ID.getField(), libraryEntity.getId())
        );
    }

    @Override
    public void unlinkCollectionFromLibrary(String collectionId, String libraryId) {
        // Removes the link rows for this one pair. If none exist, nothing changes and no error is
        // raised.
        getActiveObjects().deleteWithSQL(CollectionLibraryEntity.class,
                CollectionLibraryEntity.Fields.COLLECTION_ID.getField() + " = ?  AND " + CollectionLibraryEntity.Fields.LIBRARY_ID.getField() + " = ?",
                collectionId, libraryId
        );
    }

    @Override
    public void unlinkCollectionFromLibraries(String collectionId) {
        // Removes every library link of the collection, whichever library it points to.
        getActiveObjects().deleteWithSQL(CollectionLibraryEntity.class,
                CollectionLibraryEntity.Fields.COLLECTION_ID.getField() + " = ? ",
                collectionId
        );
    }

    @Override
    public List<Collection> getAllByLibrary(String libraryId) {
        // The base query joins the link table as CLE and filters on the library. Giving
        // CollectionEntity the alias COL makes the join condition and the sort key below resolve.
        Query query = buildCollectionsByLibraryQuery(libraryId)
                .alias(CollectionEntity.class, "COL");
        // Both joined tables have an ID column, so the sort column is qualified with COL to stay
        // unambiguous.
        SortingParams sortByNameAsc = new SortingParams("COL." + CollectionEntity.Fields.NAME.getField(), SortingParams.SortingDirection.ASC);
        AoPagingAndSorting sortingByNameAsc = new AoPagingAndSorting(Collections.singletonList(sortByNameAsc));

        return getByQuery(new AoQueryWrapper(query), sortingByNameAsc);
    }

    /**
     * Get all the collections that are allowed to the user.
     *
     * @return all the collections that are allowed to the user.
     */
    @Override
    public List<Collection> getAllAllowed() {
        // The sort key assumes that the query returned by PermissionQueryBuilder also aliases
        // CollectionEntity as COL.
        Query permissionsQuery = permissionQueryBuilder.buildQueryFor(CollectionEntity.class);
        SortingParams sortByNameAsc = new SortingParams("COL." + CollectionEntity.Fields.NAME.getField(), SortingParams.SortingDirection.ASC);
        AoPagingAndSorting sortingByNameAsc = new AoPagingAndSorting(Collections.singletonList(sortByNameAsc));

        return getByQuery(new AoQueryWrapper(permissionsQuery), sortingByNameAsc);
    }

    @Override
    public List<Collection> getAllAllowedByLibrary(String libraryId, PermissionType permissionToApply) {
        // The library-filtered query is passed as the base query, so the permission filter for
        // permissionToApply is combined with the library join rather than replacing it.
        PermissionQueryBuilder.PermissionQueryContext queryContext = PermissionQueryBuilder.PermissionQueryContext.builder()
                .baseQuery(buildCollectionsByLibraryQuery(libraryId))
                .permissionToApply(permissionToApply)
                .build();

        Query query = permissionQueryBuilder.buildQueryFor(CollectionEntity.class, queryContext);
        SortingParams sortByNameAsc = new SortingParams("COL." + CollectionEntity.Fields.NAME.getField(), SortingParams.SortingDirection.ASC);
        AoPagingAndSorting sortingByNameAsc = new AoPagingAndSorting(Collections.singletonList(sortByNameAsc));

        return getByQuery(new AoQueryWrapper(query), sortingByNameAsc);
    }

    @Override
    public List<Collection> getUnlinkedCollections(String libraryId) {
        // The query runs on a connection supplied by DatabaseAccessor. The second lambda only logs
        // when the run fails.
        return databaseAccessor.run(dbConnection -> queryUnlinkedCollections(dbConnection.query().query(), libraryId),
                () -> log.error("Error while getting unlinked collections"));
    }

    private List<Collection> queryUnlinkedCollections(SQLQuery<?> query, String libraryId) {
        CollectionQueryDsl collections = CollectionQueryDsl.Q_COLLECTION_DSL;
        // The library id sits in the LEFT JOIN condition rather than in WHERE, so the IS NULL
        // filter keeps collections with no link to this library. For example, when asking about
        // L1, a collection linked to L1 and L2 gets a joined row with a non-null LIBRARY_ID and is
        // dropped. A collection linked only to L2 finds no row that meets the join condition, gets
        // null and is kept.
        CollectionLibraryQueryDsl collLibrary = CollectionLibraryQueryDsl.Q_COL_LIB_DSL;

        // The lowercased name is added to the selected columns so that the DISTINCT query can
        // order by it. Some databases require the ORDER BY expressions of a SELECT DISTINCT to
        // appear in the select list.
        StringExpression lowerNameColumn = collections.NAME.lower().as("lower_name");

        // Columns for select
        List<Expression<?>> selectColumns = new ArrayList<>();
        selectColumns.addAll(Arrays.asList(collections.all()));
        selectColumns.add(lowerNameColumn);

        // SQL inspired by:
        /*
        SELECT DISTINCT *
            FROM AO_ED7B54_COLLECTION col
            LEFT JOIN AO_ED7B54_COL_LIB cl
            ON col."ID" = cl."COLLECTION_ID" AND cl."LIBRARY_ID" = 'some-library-id'
            WHERE  cl."LIBRARY_ID" is NULL
            ORDER BY lower(col."NAME") ASC;
         */
        SQLQuery<Tuple> unlinkedCollectionsQuery = query.select(selectColumns.toArray(new Expression[0])).distinct()
                .from(collections)
                .leftJoin(collLibrary).on(collections.ID.eq(collLibrary.COLLECTION_ID).and(collLibrary.LIBRARY_ID.eq(libraryId)))
                .where(collLibrary.LIBRARY_ID.isNull())
                .orderBy(lowerNameColumn.asc());

        // Logs the rendered SQL at debug level, including the library id.
        log.debug("Executing sql query to get unlinked collections given a libraryId (" + libraryId + "):" + unlinkedCollectionsQuery.toString());

        // Rows are mapped straight to Collection rather than through the entity mapper. The last
        // two constructor arguments are null, so these results carry only id, owner, name and
        // description.
        return unlinkedCollectionsQuery.fetch().stream()
                .map(row -> new Collection(
                        row.get(collections.ID),
                        new SnapshotsUser(row.get(collections.OWNER_NAME), row.get(collections.OWNER_ID)),
                        row.get(collections.NAME),
                        row.get(collections.DESCRIPTION),
                        null,
                        null
                ))
                .collect(Collectors.toList());
    }

    /**
     * Returns a query that joins and filters on the library but does not alias CollectionEntity.
     * Callers must alias it as COL, either directly or through PermissionQueryBuilder, before
     * running it.
     */
    private static Query buildCollectionsByLibraryQuery(String libraryId) {
        Query query = Query.select();
        query.alias(CollectionLibraryEntity.class, "CLE");
        query.join(CollectionLibraryEntity.class, "COL." + CollectionEntity.Fields.ID.getField() + " = CLE." + CollectionLibraryEntity.Fields.COLLECTION_ID.getField());
        query.where("CLE." + CollectionLibraryEntity.Fields.LIBRARY_ID.getField() + " = ?", libraryId);
        return query;
    }

    /**
     * Get the collection if it is allowed to the user.
     *
     * @param collectionId the collection to bring.
     * @return a collection if it is allowed and exists.
     */
    @Override
    public Optional<Collection> getAllowed(String collectionId) {
        // Narrows the query to one collection id before the permission filter is applied. The
        // result is empty when the filtered query returns no row, whether the id is unknown or the
        // row is filtered out.
        Query colByIdQuery = Query.select().where("COL." + CollectionEntity.Fields.ID + " = ?", collectionId);
        Query permissionsQuery = permissionQueryBuilder.buildQueryFor(CollectionEntity.class, colByIdQuery);

        return getByQuery(new AoQueryWrapper(permissionsQuery)).stream().findFirst();
    }

    /**
     * Update the name, description and permissions of the collection if it exists.
     *
     * @param collectionToUpdate the collection to update.
     * @throws ResourceStateException if another collection already has the new name.
     */
    @Override
    public void update(Collection collectionToUpdate) {
        // Looks the collection up by id. When exactly one row is not found, the method returns
        // without writing anything and without raising an error.
        CollectionEntity[] collectionEntities = activeObjects.find(CollectionEntity.class, Query.select()
                .where(CollectionEntity.Fields.ID.getField() + "= ?", collectionToUpdate.getCollectionId()));

        if (collectionEntities.length == 1) {
            CollectionEntity storedCollectionEntity = collectionEntities[0];
            Collection storedCollection = (Collection) getEntityMapper().to(storedCollectionEntity);

            if (storedCollection != null) {
                // A name found by findByName passes when it belongs to this same collection, so
                // renaming "docs" to "Docs" is allowed while taking another collection's name
                // throws.
                validateNewCollectionNameUniqueGuard(collectionToUpdate, storedCollection);

                // Name and description are stored trimmed. StringUtils.trim returns null for null
                // input, so a null description is stored as null.
                storedCollectionEntity.setName(StringUtils.trim(collectionToUpdate.getName()));
                storedCollectionEntity.setDescription(StringUtils.trim(collectionToUpdate.getDescription()));

                storedCollectionEntity.save();

                // Permissions are replaced from the incoming object, not from the stored one. An
                // update with empty permission lists leaves only the DUMMY row.
                upsertCollectionPermissions(collectionToUpdate);
            }
        }
    }

    @Override
    public Page<Collection> getAllAllowed(Pageable request) {
        // Here the ordering is set on the Query itself, and the Pageable supplies only paging to
        // getAll. The prefix again assumes the COL alias from the permission query.
        Query permissionsQuery = permissionQueryBuilder.buildQueryFor(CollectionEntity.class).order("COL." + CollectionEntity.Fields.NAME.getField() + " ASC");

        return getAll(request, CollectionEntity.class, permissionsQuery);
    }

    private void validateNewCollectionNameUniqueGuard(Collection collectionToUpdate, Collection storedCollection) {
        // Collections are compared by id, not by name, because findByName matches without regard
        // to case.
        Optional<Collection> byName = findByName(collectionToUpdate.getName());

        if (byName.isPresent()) {
            if (!Objects.equals(byName.get().getCollectionId(), storedCollection.getCollectionId())) {
                throw new ResourceStateException("There can only be one collection with name: \"" + collectionToUpdate.getName() + "\"");
            }
        }
    }

    @Override
    public Optional<Collection> findByName(String collectionName) {
        // Runs the lookup through DatabaseAccessor, which yields lowercased-name matching that the
        // ActiveObjects queries here do not use. The second lambda logs on failure.
        return databaseAccessor.run(dbConnection -> queryByName(dbConnection.query().query(), collectionName),
                () -> log.error("Error while getting collection by name (case insensitive)"));
    }

    private Optional<Collection> queryByName(SQLQuery<?> query, String collectionName) {
        // Compares lower(NAME) with the trimmed, lowercased argument, so " Reports " matches a
        // stored "reports". A null name throws at trim. When several rows match, the first
        // returned row wins.
        Optional<String> collectionId = query
                .select(CollectionQueryDsl.Q_COLLECTION_DSL.all()).from(CollectionQueryDsl.Q_COLLECTION_DSL)
                .where(CollectionQueryDsl.Q_COLLECTION_DSL.NAME.lower()
                        .eq(collectionName.trim().toLowerCase()))
                .fetch().stream().map(row -> row.get(CollectionQueryDsl.Q_COLLECTION_DSL.ID)).findFirst();

        if (collectionId.isPresent()) {
            // Only the id is taken from the QueryDSL row, and the collection is reloaded through
            // get, so the result is built by the entity mapper like other reads.
            return get(collectionId.get());
        }

        return Optional.empty();
    }

}
