/*
 * Stores and queries queued snapshot jobs in Active Objects. Generic reads, counts and deletes go
 * to AoEntityRepository with the SnapshotsJobEntity class, and rows are converted through
 * SnapshotsJobEntityMapper. The domain-level PagingAndSorting and QueryWrapper arguments are cast
 * to their Active Objects subtypes, so callers must pass AoPagingAndSorting and AoQueryWrapper
 * instances. On top of the generic operations, it offers an oldest-first fetch and a bulk delete
 * by id list issued as one SQL statement.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.repository;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobRepository;
import com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model.SnapshotsJobEntity;
import com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model.mapper.SnapshotsJobEntityMapper;
import com.galdalin.confluence.snapshots.shared.domain.contract.repository.QueryWrapper;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PaginationParams;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.SortingParams;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts.AoEntityRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoPagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.AoQueryWrapper;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.EntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link SnapshotsJobRepository} implementation using Active Objects for persistence
 */
@Component
public class SnapshotsJobAoRepository extends AoEntityRepository<SnapshotsJobEntity, SnapshotsJob>
        implements SnapshotsJobRepository {

    /**
     * Created lazily by getEntityMapper rather than in the constructor.
     */
    private SnapshotsJobEntityMapper entityMapper;

    @Autowired
    protected SnapshotsJobAoRepository(ActiveObjects activeObjects) {
        super(activeObjects);
    }

    @Override
    public EntityMapper getEntityMapper() {
        // Builds the mapper on first use with the constructor that takes no fetchRelations flag,
        // then returns the same instance on later calls.
        if (this.entityMapper == null) {
            this.entityMapper = new SnapshotsJobEntityMapper(this.activeObjects);
        }
        return this.entityMapper;
    }

    @Override
    public Optional<SnapshotsJob> get(String snapshotsJobId) {
        return super.get(SnapshotsJobEntity.class, snapshotsJobId);
    }

    @Override
    public void delete(String snapshotsJobId) {
        super.delete(SnapshotsJobEntity.class, snapshotsJobId);
    }

    @Override
    public List<SnapshotsJob> getAll() { return super.getAll(SnapshotsJobEntity.class); }

    @Override
    public List<SnapshotsJob> getAll(PagingAndSorting pagingAndSorting) {
        // The cast throws ClassCastException for any PagingAndSorting that is not an
        // AoPagingAndSorting.
        return super.getAll(SnapshotsJobEntity.class, (AoPagingAndSorting) pagingAndSorting);
    }

    @Override
    public List<SnapshotsJob> getAllSortedByOldest(int limit) {
        // Ascending order on the queued time puts the earliest queued jobs first, so once the
        // limit is applied the oldest jobs are the ones returned.
        List<SortingParams> sortingParams = Collections.singletonList(new SortingParams(SnapshotsJobEntity.Fields.QUEUED_AT.toString(),
                SortingParams.SortingDirection.ASC));
        PaginationParams paginationParams = new PaginationParams(limit, 0);
        return getAll(new AoPagingAndSorting(paginationParams, sortingParams));
    }

    @Override
    public void deleteAll(Collection<String> jobIds) {
        // An empty collection would produce an empty IN list, so the delete statement is skipped
        // entirely.
        if (!jobIds.isEmpty()) {
            // One placeholder per id keeps the ids as bound parameters. For example, three ids
            // give " ID IN (?,?,?)", and the ids are passed in the collection's iteration order.
            String deleteInClause = jobIds.stream().map(p -> "?").collect(Collectors.joining(","));
            getActiveObjects().deleteWithSQL(SnapshotsJobEntity.class, " ID IN (" + deleteInClause +")", jobIds.toArray());
        }
    }

    @Override
    public int count() { return super.count(SnapshotsJobEntity.class); }

    @Override
    public List<SnapshotsJob> getByQuery(QueryWrapper queryWrapper) {
        return super.getByQuery(SnapshotsJobEntity.class, (AoQueryWrapper) queryWrapper);
    }

    @Override
    public List<SnapshotsJob> getByQuery(QueryWrapper queryWrapper, PagingAndSorting pagingAndSorting) {
        return super.getByQuery(SnapshotsJobEntity.class, (AoQueryWrapper) queryWrapper,
                (AoPagingAndSorting) pagingAndSorting);
    }
}
