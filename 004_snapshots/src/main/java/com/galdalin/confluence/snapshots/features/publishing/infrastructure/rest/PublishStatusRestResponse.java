/*
 * Abstract base for REST responses carrying a PublishStatusSummary payload; subclasses pass their
 * builder up to RestResponse.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatusSummary;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

abstract class PublishStatusRestResponse extends RestResponse<PublishStatusSummary> {

    protected PublishStatusRestResponse(RestResponse.RestResponseBuilder<PublishStatusSummary, ?, ?> builder) {
        super(builder);
    }

}
