/*
 * Binds the shared RestResponse to a LibraryCollectionsResponse payload as a package-private
 * abstract base for responses in this package.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryCollectionsResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

abstract class LibraryCollectionsRestResponse extends RestResponse<LibraryCollectionsResponse> {
    /**
     * Only subclasses can call this constructor, and they hand their builder straight to
     * RestResponse.
     */
    protected LibraryCollectionsRestResponse(RestResponseBuilder<LibraryCollectionsResponse, ?, ?> builder) {
        super(builder);
    }
}
