/*
 * Turns a RestResponse into an output type O. Every default overload builds a RestResponse and
 * funnels into the single abstract from(RestResponse), so an implementation only has to override
 * that one method.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter;

import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestError;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

import javax.ws.rs.core.Response;

/**
 * Abstraction, responsible for making the transformation of {@link RestResponse}.
 *
 */
public interface RestResponsePresenter<O, I> {

    O from(RestResponse<I> response);

    default O from(I data) {
        return from(RestResponse.<I>builder().data(data).build());
    }

    default O from(RestError error) {
        return from(RestResponse.<I>builder().error(error).build());
    }

    /**
     * The status and message become a RestError, so a call with 404 and "x" reaches
     * from(RestResponse) as a response that carries only an error.
     */
    default O from(int errorStatus, String errorMessage) {
        return from(RestError.builder().statusCode(errorStatus).message(errorMessage).build());
    }

    default O from(Response.Status errorStatus, String errorMessage) {
        return from(errorStatus.getStatusCode(), errorMessage);
    }
}
