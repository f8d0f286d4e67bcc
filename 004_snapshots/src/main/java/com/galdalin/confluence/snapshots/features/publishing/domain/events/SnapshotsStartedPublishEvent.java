package com.galdalin.confluence.snapshots.features.publishing.domain.events;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Publish event that has been created and sent down for publication.
 */
public class SnapshotsStartedPublishEvent extends AbstractSnapshotsPublishEvent {

    /**
     * Carries only the source and the page; no collections or user are attached.
     */
    public SnapshotsStartedPublishEvent(Object source, AbstractPage content) {
        super(source, content);
    }
}
