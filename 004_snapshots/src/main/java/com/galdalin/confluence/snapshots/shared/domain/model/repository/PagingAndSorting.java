/*
 * Carries a limit/offset pair and an ordered list of sort fields, and lets subclasses turn them
 * into clauses on a query of type Q. Constructors fill whatever the caller leaves out. Pagination
 * defaults to 100 rows from offset 0 and sorting defaults to none. A sort-only construction turns
 * pagination off. appendPagingAndSorting is the entry point: it checks each part is enabled and
 * passes the query through the matching abstract hook, feeding each hook's returned query into the
 * next.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.data.domain.Pageable;

public abstract class PagingAndSorting<Q> {
  public static final int DEFAULT_PAGE_SIZE = 100;
  public static final int DEFAULT_PAGE_OFFSET = 0;

  /**
   * A limit of -1 fails the greater-than-zero test in isPaginationEnabled, so no pagination clause
   * is appended.
   */
  public static final PaginationParams PAGINATION_DISABLED = new PaginationParams(-1, 0);

  protected final PaginationParams paginationParams;
  protected final List<SortingParams> sortingParamsList;

  /**
   * The list is a mutable ArrayList, so callers that get it through getSortingParamsList can add
   * sort fields later.
   */
  protected PagingAndSorting() {
    paginationParams = new PaginationParams(DEFAULT_PAGE_SIZE, DEFAULT_PAGE_OFFSET);
    sortingParamsList = new ArrayList<>();
  }

  protected PagingAndSorting(PaginationParams paginationParams) {
    this.paginationParams = paginationParams;
    sortingParamsList = new ArrayList<>();
  }

  protected PagingAndSorting(List<SortingParams> sortingParamsList) {
    paginationParams = PAGINATION_DISABLED;
    this.sortingParamsList = sortingParamsList;
  }

  protected PagingAndSorting(
      PaginationParams paginationParams, List<SortingParams> sortingParamsList) {
    this.paginationParams = paginationParams;
    this.sortingParamsList = sortingParamsList;
  }

  /**
   * Math.toIntExact throws ArithmeticException if the Pageable offset exceeds int range. Each
   * Sort.Order keeps its property name, and any order that is not ascending becomes DESC.
   */
  protected PagingAndSorting(Pageable pageable) {
    paginationParams = new PaginationParams(pageable.getPageSize(), Math.toIntExact(pageable.getOffset()));
    sortingParamsList =
        pageable
            .getSort()
            .toList()
            .stream()
            .map(
                sort ->
                    new SortingParams(
                        sort.getProperty(),
                        sort.isAscending()
                            ? SortingParams.SortingDirection.ASC
                            : SortingParams.SortingDirection.DESC))
            .collect(Collectors.toList());
  }

  public abstract Q appendPaginationClause(Q query);

  public abstract Q appendSortingClause(Q query);

  /**
   * A null params object, or a limit of 0 or below, leaves pagination off.
   */
  public boolean isPaginationEnabled() {
    return paginationParams != null && paginationParams.getLimit() > 0;
  }

  public boolean isSortingEnabled() {
    return sortingParamsList != null && !sortingParamsList.isEmpty();
  }

  /**
   * The pagination clause is appended before the sorting clause. A null query is returned as null
   * without calling either hook.
   */
  public Q appendPagingAndSorting(Q query) {
    if (query != null) {
      if (isPaginationEnabled()) {
        query = appendPaginationClause(query);
      }
      if (isSortingEnabled()) {
        query = appendSortingClause(query);
      }
    }
    return query;
  }

  @Nullable
  protected abstract String generateOrderClause();

  public PaginationParams getPaginationParams() {
    return paginationParams;
  }

  public List<SortingParams> getSortingParamsList() {
    return sortingParamsList;
  }
}
