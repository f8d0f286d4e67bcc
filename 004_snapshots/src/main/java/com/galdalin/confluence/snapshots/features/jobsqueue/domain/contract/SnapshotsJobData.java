package com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

public interface SnapshotsJobData extends JsonSerializable {

  // unchecked cast to the job data type expected by the caller
  default <T extends SnapshotsJobData> T as() {
    // A wrong target type fails only where the result is used, with ClassCastException.
    return (T) this;
  }

}
