package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts;

import com.galdalin.confluence.snapshots.shared.domain.contract.repository.DbRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoPagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoQueryWrapper;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.EntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Default active objects based entity repository
 *
 * @param <E> entity type (needs to extend {@link RawEntity}))
 * @param <P> entity primary key type
 * @param <M> model implementing {@link BaseModel}
 */
public interface AoRepository<E extends RawEntity<P>, P, M>
        extends DbRepository<P, M> {
    /** {@inheritDoc} */
    @Override
    default void save(M model) {
        // The mapper builds the entity and save() then persists it, so the mapper must return a
        // non-null entity for the model.
        E entity = this.getEntityMapper().from(model);
        entity.save();
    }

    /**
     * Gets an entity by primary key
     *
     * @param clazz static class of the entity used to retrieve its meta-data
     * @param primaryKey value (non-null)
     * @return optional with (potentially absent) result of type {@link M}
     */
    default Optional<M> get(Class<E> clazz, P primaryKey) {
        // An absent row gives a null entity, which is handed to the mapper; the result is empty
        // when the mapper returns null.
        E entity = this.getActiveObjects().get(clazz, primaryKey);
        return Optional.ofNullable(this.getEntityMapper().to(entity));
    }

    /**
     * Deletes an entity by primary key
     *
     * @param clazz static class of the entity used to retrieve its meta-data
     * @param primaryKey value (non-null)
     */
    default void delete(Class<E> clazz, P primaryKey) {
        // The entity is looked up first because ActiveObjects deletes entity instances, not keys.
        E entity = this.getActiveObjects().get(clazz, primaryKey);
        this.getActiveObjects().delete(entity);
    }

    /**
     * Gets the total count of the given entity
     *
     * @param clazz static class of the entity for retrieving meta-data
     * @return the count
     */
    default int count(Class<E> clazz) {
        // Counts every row of the table, without any filter.
        return this.getActiveObjects().count(clazz);
    }

    /**
     * Gets all the entities in their mapped (respective) models, by calling {@link
     * #getByQuery(Class, AoQueryWrapper)}
     *
     * @param clazz static class of the entity for retrieving meta-data
     * @return list, mapped (could be empty)
     */
    default List<M> getAll(Class<E> clazz) {
        // A fresh select-all query is built on each call, so no state carries over between calls.
        return this.getByQuery(clazz, new AoQueryWrapper(Query.select()));
    }

    /**
     * Gets all the entities in their mapped (respective) models, by calling {@link
     * #getByQuery(Class, AoQueryWrapper, AoPagingAndSorting)}
     *
     * @param clazz static class of the entity for retrieving meta-data
     * @param pagingAndSorting instance of paging and sorting (non-null)
     * @return list, mapped (could be empty)
     */
    default List<M> getAll(
            Class<E> clazz, AoPagingAndSorting pagingAndSorting) {
        return this.getByQuery(
                clazz, new AoQueryWrapper(Query.select()), pagingAndSorting);
    }

    /**
     * Retrieves the respective mapped models based on the given query, by calling {@link
     * #getByQuery(Class, AoQueryWrapper, AoPagingAndSorting)} with null as paging and sorting
     * params
     *
     * @param clazz static class of the entity for retrieving meta-data
     * @param queryWrapper query that will be run
     * @return mapped models list (could be empty)
     */
    default List<M> getByQuery(
            Class<E> clazz, AoQueryWrapper queryWrapper) {
        return this.getByQuery(clazz, queryWrapper, null);
    }

    /**
     * Retrieves the respective mapped models based on the given query and/or paging and sorting
     * taken arguments
     *
     * @param clazz static class of the entity for retrieving meta-data
     * @param queryWrapper query that will be run
     * @param pagingAndSorting paging and sorting instance, nullable
     * @return mapped models list (could be empty)
     */
    default List<M> getByQuery(
            Class<E> clazz,
            AoQueryWrapper queryWrapper,
            @Nullable AoPagingAndSorting pagingAndSorting) {
        // The query is reassigned from what the paging and sorting helper returns; the unpaged
        // path runs the wrapper's query as is.
        Query query = queryWrapper.getQuery();

        // Null means no limit, offset or ordering is added.
        if (pagingAndSorting != null) {
            query = pagingAndSorting.appendPagingAndSorting(query);
        }

        // find returns an array, so each element is mapped through the mapper, keeping the
        // database order.
        return Arrays.stream(this.getActiveObjects().find(clazz, query))
                .map((entity) -> this.getEntityMapper().to(entity))
                .collect(Collectors.toList());
    }

    /**
     * Contract for abstract method implemented by the class responsible for implementing the
     * mapping logic between {@link E} and {@link M}
     *
     * @return instance (not null), {@link EntityMapper}
     */
    EntityMapper<E, M> getEntityMapper();

    /**
     * Contract for abstract method which provides an {@link ActiveObjects} instance due to default
     * implementation
     *
     * @return instance (not null), {@link ActiveObjects}
     */
    ActiveObjects getActiveObjects();
}
