/*
 * Reports invalid input as a user-facing snapshots exception that always carries HTTP 400 Bad
 * Request, with or without a wrapped cause.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.exception;

import javax.ws.rs.core.Response;

public class ValidationException extends UserAwareSnapshotsException {

  private static final Response.Status status = Response.Status.BAD_REQUEST;

  public ValidationException(final String message) {
    super(message, status);
  }

  public ValidationException(final String message, final Throwable cause) {
    super(message, cause, status);
  }
}
