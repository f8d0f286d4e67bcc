package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.CollectionDocumentsResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

/**
 * Pins RestResponse to CollectionDocumentsResponse so the generic type can be named as a class
 * literal.
 */
abstract class CollectionDocumentRestResponse extends RestResponse<CollectionDocumentsResponse> {
    protected CollectionDocumentRestResponse(RestResponseBuilder<CollectionDocumentsResponse, ?, ?> builder) {
        super(builder);
    }
}
