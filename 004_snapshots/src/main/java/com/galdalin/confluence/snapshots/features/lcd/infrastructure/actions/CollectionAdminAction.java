/*
 * Space admin action whose command returns SUCCESS and whose permission check depends on the
 * snapshot-manager annotation.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.actions;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

public class CollectionAdminAction extends SpaceAdminAction {

    public String doGetSpaceManager() {
        return SUCCESS;
    }

    /**
     * Builds a request from the current space's key and numeric id. Any exception, including one
     * from a missing space or from the annotation's handling, yields false.
     */
    public boolean checkPermissions() {
        try {
            SpaceBoundedRequest spaceBoundedRequest = new SpaceBoundedRequest(getSpace().getKey(),
                    String.valueOf(getSpace().getId()));
            return isSnapshotsManager(spaceBoundedRequest);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * This method will be used by {@link com.galdalin.confluence.snapshots.shared.infrastructure.aspects.SpaceSnapshotManagerRequestInterceptor}
     * for checking the user's permissions.
     */
    @IsSpaceSnapshotManager
    public boolean isSnapshotsManager(SpaceBoundedRequest spaceBoundedRequest) {
        // The body itself always returns true, so any refusal has to come from the annotation's
        // handling.
        return true;
    }
}
