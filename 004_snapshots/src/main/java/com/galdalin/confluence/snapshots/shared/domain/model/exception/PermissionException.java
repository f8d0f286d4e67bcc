/*
 * Signals a forbidden operation: each constructor hands its message, and the cause if given, to
 * the parent together with the FORBIDDEN status.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.exception;

import javax.ws.rs.core.Response;

public class PermissionException extends UserAwareSnapshotsException {
    private static Response.Status status = Response.Status.FORBIDDEN;

    public PermissionException(String message) {
        super(message, status);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause, status);
    }
}
