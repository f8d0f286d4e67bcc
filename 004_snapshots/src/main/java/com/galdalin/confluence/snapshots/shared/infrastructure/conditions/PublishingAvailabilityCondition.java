/*
 * Web-interface condition that shows its element only when the license manager reports the
 * Publishing app as available. Any exception from that check is logged and treated as unavailable.
 * That way a failing license lookup hides the element instead of propagating to the caller.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.conditions;

import com.galdalin.confluence.snapshots.shared.infrastructure.licensing.SnapshotsLicenseManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingAvailabilityCondition extends BaseConfluenceCondition {
    private static final Logger log = LoggerFactory.getLogger(PublishingAvailabilityCondition.class);

    private final SnapshotsLicenseManager snapshotsLicenseManager;

    public PublishingAvailabilityCondition(SnapshotsLicenseManager snapshotsLicenseManager) {
        this.snapshotsLicenseManager = snapshotsLicenseManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        try {
            return snapshotsLicenseManager.isPublishingAvailable();
        }
        catch (Exception e) {
            log.error("There was an error trying to validate the availability of the Publishing App", e);
            return false;
        }
    }
}
