/*
 * Contract for publishing content asynchronously from PublishParameters, with a future that
 * completes when publishing ends, and for removing published content from a library by its content
 * id.
 */
package com.galdalin.confluence.snapshots.features.publishing.service.contract;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishParameters;

import java.util.concurrent.CompletableFuture;

public interface PublishDocumentService {
    CompletableFuture<Void> publishAsync(PublishParameters publishParameters);
    void unpublishFromLibrary(String contentId);
}
