/*
 * Turns the shared paging and sorting settings into clauses on an ActiveObjects Query. The
 * inherited paginationParams supplies the limit and offset. The inherited sortingParamsList
 * becomes one comma-joined ORDER text.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model;

import com.galdalin.confluence.snapshots.shared.domain.model.repository.PaginationParams;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.SortingParams;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.java.ao.Query;

import org.springframework.data.domain.Pageable;

/**
 * Implementation for {@link PagingAndSorting} specifications with {@link Query} usage
 */
public class AoPagingAndSorting
        extends PagingAndSorting<Query> {
    public AoPagingAndSorting() { }

    public AoPagingAndSorting(PaginationParams paginationParams) {
        super(paginationParams);
    }

    public AoPagingAndSorting(List<SortingParams> sortingParamsList) {
        super(sortingParamsList);
    }

    public AoPagingAndSorting(PaginationParams paginationParams,
                              List<SortingParams> sortingParamsList) {
        super(paginationParams, sortingParamsList);
    }

    public AoPagingAndSorting(Pageable pageable) {
        super(pageable);
    }

    /**
     * Limit is applied before offset, and each call's result is reassigned, so the returned query
     * carries both clauses.
     */
    @Override
    public Query appendPaginationClause(Query query) {
        query = query.limit(this.paginationParams.getLimit());

        return query.offset(this.paginationParams.getOffset());
    }

    @Override
    public Query appendSortingClause(Query query) {
        return query.order(this.generateOrderClause());
    }

    /**
     * Each entry becomes its field, a space and its direction's toString, joined by commas, e.g.
     * TITLE ascending and CREATED descending give "TITLE ASC,CREATED DESC". A null or empty list
     * yields null instead of an empty string.
     */
    @Override
    @Nullable
    protected String generateOrderClause() {
        return this.sortingParamsList != null && !this.sortingParamsList.isEmpty()
                ? this.sortingParamsList.stream().map(sortingParams ->
                        sortingParams.getField() + " "
                                + sortingParams.getDirection().toString()
                )
                .collect(Collectors.joining(","))
                : null;
    }
}
