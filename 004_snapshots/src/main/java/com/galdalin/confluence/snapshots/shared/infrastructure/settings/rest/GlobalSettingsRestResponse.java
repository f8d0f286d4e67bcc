/*
 * Abstract RestResponse fixed to GlobalSettings data and named as the GET endpoint's documented
 * 200 response type; its constructor only forwards a builder to RestResponse.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.settings.rest;

import com.galdalin.confluence.snapshots.shared.domain.model.settings.GlobalSettings;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

/**
 * Wrapper {@link GlobalSettings} object into {@link RestResponse} object
 *
 */
abstract class GlobalSettingsRestResponse extends RestResponse<GlobalSettings> {
    protected GlobalSettingsRestResponse(RestResponse.RestResponseBuilder<GlobalSettings, ?, ?> builder) {
        super(builder);
    }
}
