package com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract;

/**
 * Stored by name in the JOB_TYPE column.
 */
public enum SnapshotsJobType {
  SNAPSHOT_PAGE
}
