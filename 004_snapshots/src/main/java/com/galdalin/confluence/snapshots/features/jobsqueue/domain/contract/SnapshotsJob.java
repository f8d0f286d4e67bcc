/*
 * Abstract base for queued snapshot jobs, holding id, type, payload and queue time set by the
 * constructor; Lombok generates getters and the toString used in logs.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public abstract class SnapshotsJob {

  protected String jobId;

  protected SnapshotsJobType jobType;

  protected SnapshotsJobData jobData;

  protected Long queuedAt;

  public abstract String getJobEntityId();

  public SnapshotsJob(String jobId, SnapshotsJobType jobType, SnapshotsJobData jobData, Long queuedAt) {
    this.jobId = jobId;
    this.jobType = jobType;
    this.jobData = jobData;
    this.queuedAt = queuedAt;
  }
}
