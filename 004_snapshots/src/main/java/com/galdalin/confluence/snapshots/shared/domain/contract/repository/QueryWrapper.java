/*
 * Wraps a query object of type Q so that repositories can accept different query forms.
 */
package com.galdalin.confluence.snapshots.shared.domain.contract.repository;

public interface QueryWrapper<Q> {
    Q getQuery();
}
