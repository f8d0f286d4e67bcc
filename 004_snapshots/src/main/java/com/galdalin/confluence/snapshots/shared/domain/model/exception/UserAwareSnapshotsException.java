package com.galdalin.confluence.snapshots.shared.domain.model.exception;

import javax.ws.rs.core.Response;

/**
 * An error the user may be told about, with the HTTP status that fits it.
 */
public class UserAwareSnapshotsException extends SnapshotsException {
    private final Response.Status status;

    public UserAwareSnapshotsException(String message, Response.Status status) {
        super(message);
        this.status = status;
    }

    public UserAwareSnapshotsException(String message, Throwable cause, Response.Status status) {
        super(message, cause);
        this.status = status;
    }

    public Response.Status getStatus() {
        return status;
    }
}
