package com.galdalin.confluence.snapshots.features.publishing.domain.events;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.EventObject;

/**
 * Base of the publish events: the page the publication is about, and who raised it.
 */
public abstract class AbstractSnapshotsPublishEvent extends EventObject {

    private final AbstractPage content;

    protected AbstractSnapshotsPublishEvent(Object source, AbstractPage content) {
        super(source);
        this.content = content;
    }

    public AbstractPage getContent() {
        return content;
    }
}
