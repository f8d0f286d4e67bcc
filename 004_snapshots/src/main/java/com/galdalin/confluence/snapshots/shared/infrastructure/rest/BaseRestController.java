/*
 * Gives REST resources shared helpers that turn exceptions into JAX-RS responses in two styles.
 * The wrapped style builds the body through the injected RestResponsePresenter, while the
 * non-wrapped style puts the bare message string in the body. User-aware exceptions are logged at
 * debug level, and unexpected ones are logged at error level and answered with status 500.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRestController {
    private static final Logger log = LoggerFactory.getLogger(BaseRestController.class);
    protected final RestResponsePresenter<String, Object> restPresenter;

    public BaseRestController(RestResponsePresenter<String, Object> restPresenter) {
        this.restPresenter = restPresenter;
    }

    /**
     * The wrapped handlers call the presenter, so they depend on PluginContainerManager having
     * returned one here.
     */
    public BaseRestController() {
        this.restPresenter = PluginContainerManager.getComponent(RestResponsePresenter.class);
    }

    /**
     * Answers with HTTP 200 and carries the exception's own status inside the presented body, so
     * clients must read the body, not the HTTP code, to see the failure.
     */
    protected Response handleUserAwareException(String loggingMessage, UserAwareSnapshotsException exception) {
        return handleUserAwareException(
                loggingMessage,
                exception,
                Response.Status.OK,
                restPresenter.from(exception.getStatus(), exception.getMessage())
        );
    }

    /**
     * Here the HTTP status is the exception's own status, and the given message serves both as the
     * log text and as the plain body.
     */
    protected Response handleNonWrappedResponseException(String userOrientedErrorMessage, UserAwareSnapshotsException exception) {
        return handleUserAwareException(
                userOrientedErrorMessage,
                exception,
                exception.getStatus(),
                userOrientedErrorMessage
        );
    }

    private Response handleUserAwareException(String loggingMessage, UserAwareSnapshotsException exception, Response.Status status, Object responseEntity) {
        log.debug(loggingMessage, exception);
        return Response.status(status).entity(responseEntity).build();
    }

    protected Response handleUnexpectedException(String userOrientedErrorMessage, Exception exception) {
        return handleUnexpectedException(
                userOrientedErrorMessage,
                exception,
                restPresenter.from(Response.Status.INTERNAL_SERVER_ERROR, userOrientedErrorMessage)
        );
    }

    protected Response handleUnexpectedNonWrappedResponseException(String userOrientedErrorMessage, Exception exception) {
        return handleUnexpectedException(
                userOrientedErrorMessage,
                exception,
                userOrientedErrorMessage
        );
    }

    private Response handleUnexpectedException(String userOrientedErrorMessage, Exception exception, Object responseEntity) {
        log.error(userOrientedErrorMessage, exception);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseEntity).build();
    }
}
