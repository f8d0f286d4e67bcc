/*
 * Contract for converting a REST PublishRequest into the domain PublishParameters used by the
 * publishing service.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.mapper.contract;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishParameters;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.model.PublishRequest;

public interface PublishParameterMapper {
    PublishParameters from(PublishRequest publishRequest);
}
