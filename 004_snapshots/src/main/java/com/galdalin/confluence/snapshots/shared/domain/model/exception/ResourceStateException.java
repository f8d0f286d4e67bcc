/*
 * Signals a conflicting resource state: both constructors forward the message, and any cause, to
 * the parent along with the CONFLICT status.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.exception;

import javax.ws.rs.core.Response;

public class ResourceStateException extends UserAwareSnapshotsException {
    private static Response.Status status = Response.Status.CONFLICT;

    public ResourceStateException(String message) {
        super(message, status);
    }

    public ResourceStateException(String message, Throwable cause) {
        super(message, cause, status);
    }
}
