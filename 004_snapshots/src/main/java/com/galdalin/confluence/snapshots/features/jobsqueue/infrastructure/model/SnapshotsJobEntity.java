/*
 * Defines an Active Objects entity for rows of the SnapJobsQueue table, each holding a job type,
 * job data text and a queued-at number, plus an enum of database column names for use in queries.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SnapJobsQueue")
public interface SnapshotsJobEntity extends BaseEntity {

  @NotNull String getJobType();

  void setJobType(String jobType);

  /**
   * Unlimited length lets job data exceed the default string column size.
   */
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  String getJobData();

  void setJobData(String jobData);

  @NotNull Long getQueuedAt();

  void setQueuedAt(Long queuedAt);

  // Enum defining model's properties names
  enum Fields {
    /**
     * ID has no getter here and comes from BaseEntity.
     */
    ID("ID"),
    JOB_TYPE("JOB_TYPE"),
    JOB_DATA("JOB_DATA"),
    QUEUED_AT("QUEUED_AT");

    // Field's database name
    private final String field;

    public String getField() {
      return field;
    }

    Fields(final String field) {
      this.field = field;
    }
  }
}
