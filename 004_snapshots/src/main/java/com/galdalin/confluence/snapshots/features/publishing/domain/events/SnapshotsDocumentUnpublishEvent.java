package com.galdalin.confluence.snapshots.features.publishing.domain.events;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Publish event that is unpublished for a selected collection(s).
 *
 */
public class SnapshotsDocumentUnpublishEvent extends AbstractSnapshotsPublishEvent {

    /**
     * Carries only the source and the page; the collections it was unpublished from are not part
     * of the event.
     */
    public SnapshotsDocumentUnpublishEvent(Object source, AbstractPage content) {
        super(source, content);
    }
}
