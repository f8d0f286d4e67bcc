/*
 * Database repository of SnapshotsJob keyed by String id, adding a limit-bounded sorted read and
 * bulk deletion by job ids.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract;

import com.galdalin.confluence.snapshots.shared.domain.contract.repository.DbRepository;

import java.util.Collection;
import java.util.List;

public interface SnapshotsJobRepository extends DbRepository<String, SnapshotsJob> {

  List<SnapshotsJob> getAllSortedByOldest(int limit);

  void deleteAll(Collection<String> jobIds);

}
