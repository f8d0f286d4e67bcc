/*
 * Signals a missing resource: both constructors pass the message, and the cause when given, to the
 * parent together with the NOT_FOUND status.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.exception;

import javax.ws.rs.core.Response;

public class ResourceNotFoundException extends UserAwareSnapshotsException {
    private static Response.Status status = Response.Status.NOT_FOUND;

    public ResourceNotFoundException(String message) {
        super(message, status);
    }

    public ResourceNotFoundException(String message, Throwable cause) {
        super(message, cause, status);
    }
}
