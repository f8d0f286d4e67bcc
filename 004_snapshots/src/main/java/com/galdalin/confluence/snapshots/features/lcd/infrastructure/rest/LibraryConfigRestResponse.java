/*
 * Binds the shared RestResponse to a LibraryConfigResponse payload as a package-private abstract
 * base for responses in this package.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryConfigResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

abstract class LibraryConfigRestResponse extends RestResponse<LibraryConfigResponse> {
    /**
     * Accepts only builders whose payload type is LibraryConfigResponse and passes them to
     * RestResponse.
     */
    protected LibraryConfigRestResponse(RestResponseBuilder<LibraryConfigResponse, ?, ?> builder) {
        super(builder);
    }
}
