/*
 * Publish event with no extra state; its constructor only passes source and page to the parent.
 */
package com.galdalin.confluence.snapshots.features.publishing.domain.events;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Publish event that has been published successfully
 *
 */
public class SnapshotsSuccessPublishEvent extends AbstractSnapshotsPublishEvent {

    public SnapshotsSuccessPublishEvent(Object source, AbstractPage content) {
        super(source, content);
    }
}
