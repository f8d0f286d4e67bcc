/*
 * Binds the generic RestResponse to a LibraryDocumentsResponse payload; the class is abstract and
 * package-private, so only subclasses in this package can build it.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryDocumentsResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

abstract class LibraryDocumentsRestResponse extends RestResponse<LibraryDocumentsResponse> {
    /**
     * Wildcards accept any subclass builder typed for this payload.
     */
    protected LibraryDocumentsRestResponse(RestResponse.RestResponseBuilder<LibraryDocumentsResponse, ?, ?> builder) {
        super(builder);
    }
}
