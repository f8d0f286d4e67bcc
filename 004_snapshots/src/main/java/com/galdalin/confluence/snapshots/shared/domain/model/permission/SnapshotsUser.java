package com.galdalin.confluence.snapshots.shared.domain.model.permission;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Name first, then the user key.
 */
@Getter
@AllArgsConstructor
public class SnapshotsUser {
    private final String username;
    private final String userId;
}
