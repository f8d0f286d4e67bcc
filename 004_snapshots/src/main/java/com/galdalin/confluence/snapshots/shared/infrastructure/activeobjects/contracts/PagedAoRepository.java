package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts;

import com.galdalin.confluence.snapshots.shared.domain.model.repository.PaginationParams;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoPagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.EntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * Repository method signatures for operations with models that have corresponding entity AO
 * implementations
 *
 * @param <E> entity type
 * @param <P> primary key
 * @param <M> model type
 */
public interface PagedAoRepository<E extends RawEntity<P>, P, M> {
    /**
     * Maps through to(entity, false), passing false as overrideFetchRelations for every row.
     */
    default Page<M> getAll(Pageable pageRequest, Class<E> clazz, Query query) {
        return this.getAll(pageRequest, clazz, query,
                entity -> this.getEntityMapper().to(entity, false));
    }

    default <E extends RawEntity<P>, P, M> Page<M> getAll(Pageable pageRequest,
                                                          Class<E> clazz,
                                                          Query query,
                                                          Function<E, M> mapper) {
        // Counted before the pagination clause is added, so the total covers all matching rows,
        // not just this page. Found rather than counted: a count of a distinct query with joins
        // counts the joined rows.
        int totalElements = this.getActiveObjects().find(clazz, query).length;

        // For page index 2 with size 20 the offset is 40; the long offset is narrowed to int.
        AoPagingAndSorting pagingAndSorting = new AoPagingAndSorting(PaginationParams.builder()
                .limit(pageRequest.getPageSize())
                .offset((int) pageRequest.getOffset())
                .build());

        // Only limit and offset are added here; ordering must already be in the query.
        query = pagingAndSorting.appendPaginationClause(query);

        List<M> entitiesList = Arrays.stream(this.getActiveObjects().find(clazz, query))
                .map(entity -> mapper.apply(entity))
                .collect(Collectors.toList());

        // The page holds at most pageSize items while the total reports the full count.
        return new PageImpl<>(entitiesList, pageRequest, totalElements);
    }

    ActiveObjects getActiveObjects();
    EntityMapper<E, M> getEntityMapper();
}
