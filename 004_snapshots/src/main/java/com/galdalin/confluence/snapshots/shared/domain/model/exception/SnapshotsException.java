/*
 * Unchecked base exception holding a message and an optional cause, so callers need no throws
 * clauses.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.exception;

public class SnapshotsException extends RuntimeException {

    public SnapshotsException(String message) {
        super(message);
    }

    public SnapshotsException(String message, Throwable cause) {
        super(message, cause);
    }
}
