/*
 * Publish event that records a failure message taken from the thrown exception.
 */
package com.galdalin.confluence.snapshots.features.publishing.domain.events;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Publish event that has failed to be published.
 */
public class SnapshotsErrorPublishEvent extends AbstractSnapshotsPublishEvent {

    private final String errorMessage;

    public SnapshotsErrorPublishEvent(Object source, AbstractPage content, Throwable exception) {
        super(source, content);
        // The cause's message is preferred over the exception's own message; for a wrapper whose
        // cause says "timeout", the stored message is "timeout".
        this.errorMessage = exception.getCause() != null
                ? exception.getCause().getMessage()
                : exception.getMessage();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
