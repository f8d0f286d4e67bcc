package com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract;

/**
 * Queue of snapshot jobs that are stored now and executed later in limited batches.
 */
public interface QueuedJobsService {
  void queueJob(SnapshotsJob job);

  /**
   * Executes the maximum amount of jobs provided
   */
  int executeSnapshotsQueuedJobs(int limit);

  int countSnapshotsQueuedJobs();
}
