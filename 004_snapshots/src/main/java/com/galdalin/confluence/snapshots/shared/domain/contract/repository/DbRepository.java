/*
 * Generic persistence contract over model type M keyed by primary key type P: save, lookup,
 * delete, count and listing, each listing optionally paged and sorted or filtered by a
 * QueryWrapper.
 */
package com.galdalin.confluence.snapshots.shared.domain.contract.repository;

import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;

import java.util.List;
import java.util.Optional;

public interface DbRepository<P, M> {
    void save(M model);
    Optional<M> get(P primaryKey);
    void delete(P primaryKey);
    int count();
    List<M> getAll();
    List<M> getAll(PagingAndSorting pagingAndSorting);
    List<M> getByQuery(QueryWrapper queryWrapper);
    List<M> getByQuery(QueryWrapper queryWrapper, PagingAndSorting pagingAndSorting);
}
