/*
 * Decides whether a Confluence web item is shown for the current space. The space key and numeric
 * id are wrapped in a request and passed to a method whose annotation carries the snapshot-manager
 * check, and any exception along the way hides the item.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.actions.conditions;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotSpaceManagerCondition extends BaseConfluenceCondition {
    private static final Logger log = LoggerFactory.getLogger(SnapshotSpaceManagerCondition.class);

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        try {
            // The id goes through String.valueOf, so a space with id 123 yields "123"; a context
            // with no space throws here and ends in the catch below.
            SpaceBoundedRequest request = new SpaceBoundedRequest(
                    webInterfaceContext.getSpace().getKey(),
                    String.valueOf(webInterfaceContext.getSpace().getId())
            );
            return isSnapshotsManager(request);
        } catch (Exception e) {
            // Deny on error
            return false;
        }
    }

    // The permission check is done by the aspect bound to @IsSpaceSnapshotManager; it throws when access is denied
    @IsSpaceSnapshotManager
    public boolean isSnapshotsManager(SpaceBoundedRequest spaceBoundedRequest) {
        return true;
    }
}
