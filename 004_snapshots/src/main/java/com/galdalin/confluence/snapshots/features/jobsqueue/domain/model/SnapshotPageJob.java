/*
 * Represents a queued job that snapshots a single page. The constructor fixes the job type to
 * SNAPSHOT_PAGE, and the entity id is read from the content id in the job data.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.domain.model;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobType;

import lombok.Builder;
import lombok.ToString;

/**
 * Domain entity for model a Snapshot Page Entity job
 */
@ToString(callSuper = true)
public class SnapshotPageJob extends SnapshotsJob {
    @Builder
    public SnapshotPageJob(String jobId, SnapshotPageJobData jobData, Long queuedAt) {
        super(jobId, SnapshotsJobType.SNAPSHOT_PAGE, jobData, queuedAt);
    }

    @Override
    public String getJobEntityId() {
        // The unwrapped data is cast to SnapshotPageJobData, so job data of any other class raises
        // ClassCastException.
        return ((SnapshotPageJobData) jobData.as()).getContentId();
    }
}
