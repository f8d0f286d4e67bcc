package com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.stereotype.Component;

/**
 * {@link RestResponse} presenter that renders the response into a Json {@link String} object.
 * It's a default {@link RestResponsePresenter} implementation.
 *
 */
@Component
public class JsonRestResponsePresenter<I extends JsonSerializable> implements RestResponsePresenter<String, I> {

    @Override
    public String from(RestResponse<I> response) {

        // Jackson's checked JsonProcessingException is rethrown as the unchecked
        // SnapshotsException, keeping the cause, so callers of from() need no throws clause.
        try {
            return response.toJson();
        } catch (JsonProcessingException e) {
            throw new SnapshotsException("Error while processing snapshots job data to Json.", e);
        }
    }
}
