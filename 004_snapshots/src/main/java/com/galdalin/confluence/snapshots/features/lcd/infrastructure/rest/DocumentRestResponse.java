/*
 * Binds the shared RestResponse to a DocumentQueryResponse payload as a package-private abstract
 * base, so only classes in this package can extend it.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.DocumentQueryResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

abstract class DocumentRestResponse extends RestResponse<DocumentQueryResponse> {
    /**
     * Takes any builder with a DocumentQueryResponse payload and leaves its other two type
     * parameters open.
     */
    protected DocumentRestResponse(RestResponseBuilder<DocumentQueryResponse, ?, ?> builder) {
        super(builder);
    }
}
