/*
 * Holds one page of query results, the count of all matches and the paging and sorting settings
 * that produced the page, so callers can work out how many pages exist.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.repository;

import java.util.List;

public class PaginationResults<R> {
  /**
   * Counts every match, not only the entries in results; getTotalPages divides this by the limit.
   */
  private long totalResults;
  private List<R> results;
  /**
   * Must be non-null and carry pagination params, because getTotalPages reads the limit through
   * it.
   */
  private PagingAndSorting pagingAndSorting;

  public long getTotalPages() {
    // Rounds up, so a partial last page counts: 250 results at limit 100 gives 3. A limit of 0
    // throws ArithmeticException.
    long limit = pagingAndSorting.getPaginationParams().getLimit();
    return Math.abs((totalResults + limit - 1) / limit);
  }

  public long getTotalResults() {
    return this.totalResults;
  }

  public List<R> getResults() {
    return this.results;
  }

  public PagingAndSorting getPagingAndSorting() {
    return this.pagingAndSorting;
  }

  public PaginationResults(long totalResults, List<R> results, PagingAndSorting pagingAndSorting) {
    this.totalResults = totalResults;
    this.results = results;
    this.pagingAndSorting = pagingAndSorting;
  }
}
