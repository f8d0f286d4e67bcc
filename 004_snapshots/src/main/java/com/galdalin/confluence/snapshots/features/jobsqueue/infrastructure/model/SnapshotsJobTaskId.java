/*
 * Carries the id of a queued-jobs long running task so the id can be saved as a setting and looked
 * up again on a later run.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Domain entity for snapshots jobs task id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class SnapshotsJobTaskId implements JsonSerializable {

    /**
     * Holds the string form of a LongRunningTaskId, which the task runner parses back with
     * LongRunningTaskId.valueOf.
     */
    private String longRunningTaskId;
}
