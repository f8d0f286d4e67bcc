/*
 * Converts queued snapshot jobs between the domain SnapshotsJob and the Active Objects
 * SnapshotsJobEntity row. Reading picks the concrete job class from the stored job type name and
 * rebuilds its data from the JSON column. Writing serializes the job data to JSON and creates a
 * new row holding the id, data, type and queued time. The to direction only reads the entity,
 * while from inserts into the database through ActiveObjects.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model.mapper;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobType;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJobData;
import com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model.SnapshotsJobEntity;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper.AoEntityMapper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.core.JsonProcessingException;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;
import net.java.ao.DBParam;

/**
 * Snapshots Job entity mapper to/from Active Objects model
 */
@Slf4j
public class SnapshotsJobEntityMapper extends AoEntityMapper<SnapshotsJobEntity, SnapshotsJob> {

    public SnapshotsJobEntityMapper(ActiveObjects activeObjects) {
        super(activeObjects);
    }

    public SnapshotsJobEntityMapper(ActiveObjects activeObjects, boolean fetchRelations) {
        super(activeObjects, fetchRelations);
    }

    @Override
    public SnapshotsJob to(@Nullable SnapshotsJobEntity entity) {
        // Delegates using the fetchRelations flag set at construction.
        return this.to(entity, this.fetchRelations);
    }

    @Override
    public @Nullable SnapshotsJob to(@Nullable SnapshotsJobEntity entity, boolean overrideFetchRelations) {
        if (entity == null) { return null; }

        // valueOf needs the stored string to match a SnapshotsJobType constant name exactly, and
        // an unknown name throws IllegalArgumentException. That stored string is written by from
        // using getJobType().toString().
        SnapshotsJobType jobType = SnapshotsJobType.valueOf(entity.getJobType());
        switch (jobType) {
            case SNAPSHOT_PAGE -> {
                try {
                    // Rebuilds the job from the row: the id and queued time are copied, and the
                    // JSON job data is parsed into SnapshotPageJobData.
                    return SnapshotPageJob.builder()
                            .jobId(entity.getId())
                            .jobData(JsonDeserializable.fromJson(entity.getJobData(), SnapshotPageJobData.class))
                            .queuedAt(entity.getQueuedAt())
                            .build();
                } catch (JsonProcessingException e) {
                    // A JSON payload that cannot be parsed surfaces as an unchecked exception
                    // wrapping the Jackson error.
                    throw new RuntimeException(e);
                }
            }
        }
        // Reached for any job type without a case above, so callers get null for that type.
        return null;
    }

    @Override
    public SnapshotsJobEntity from(SnapshotsJob snapshotsJob) {
        try {
            // Java evaluates the arguments first, so the job data is serialized before create
            // runs. A serialization failure therefore stops the call before any row is inserted.
            return activeObjects.create(SnapshotsJobEntity.class,
                    new DBParam(SnapshotsJobEntity.Fields.ID.getField(), snapshotsJob.getJobId()),
                    new DBParam(SnapshotsJobEntity.Fields.JOB_DATA.getField(), snapshotsJob.getJobData().toJson()),
                    new DBParam(SnapshotsJobEntity.Fields.JOB_TYPE.getField(), snapshotsJob.getJobType().toString()),
                    new DBParam(SnapshotsJobEntity.Fields.QUEUED_AT.getField(), snapshotsJob.getQueuedAt()));
        } catch (JsonProcessingException e) {
            throw new SnapshotsException("Error while processing snapshots job data to Json.", e);
        }
    }
}
