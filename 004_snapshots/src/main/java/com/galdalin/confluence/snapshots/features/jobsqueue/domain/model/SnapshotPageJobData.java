package com.galdalin.confluence.snapshots.features.jobsqueue.domain.model;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobData;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Page, version and user captured when the job was queued; stored as JSON in JOB_DATA.
 */
@AllArgsConstructor
@Getter
@ToString
public class SnapshotPageJobData implements SnapshotsJobData {
    private final String contentId;
    private final int confluenceVersion;
    private final String userId;
    private final String username;
    private final Set<String> collectionNames;
}
