/*
 * Processor contract: canHandle says whether a job fits, handle runs it.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract;

public interface SnapshotsJobHandler {
  void handle(SnapshotsJob snapshotJob);
  boolean canHandle(SnapshotsJob snapshotJob);
}
