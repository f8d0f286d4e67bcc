/*
 * Serves a document's HTML page. A view event is published first. The bytes are then fetched
 * through CommonDocumentFileHandler, with the type appended as an extension when the path has
 * none. The fetched page is passed through DeliveryPostProcess so the stylesheet and script links
 * are injected. SnapshotsDeliveryEventListener receives the event and counts the view.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler;

import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DeliveryPostProcess;
import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DocumentPathHandler;
import com.galdalin.confluence.snapshots.features.delivery.domain.events.SnapshotViewDocumentEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HtmlViewDocumentHandler implements DocumentPathHandler {

  private final DeliveryPostProcess deliveryPostProcess;
  private final CommonDocumentFileHandler commonDocumentFileHandler;
  private final EventPublisher eventPublisher;
  public HtmlViewDocumentHandler(@Autowired DeliveryPostProcess deliveryPostProcess,
                                 @Autowired CommonDocumentFileHandler commonFileHandler,
                                 @ComponentImport EventPublisher eventPublisher) {
    this.deliveryPostProcess = deliveryPostProcess;
    this.commonDocumentFileHandler = commonFileHandler;
    this.eventPublisher = eventPublisher;
  }

  @Override
  public boolean canHandlePath(String path, String type) {
    // The custom CSS exclusion keeps the stylesheet path with the CSS handler even if the HTML
    // check would also accept it.
    return
        !DocumentPathUtils.pathRefersToCustomCssDocument(path) &&
        DocumentPathUtils.pathRefersToHtmlDocument(path, type);
  }

  @Override
  public InputStream handleDocumentPath(String path, String type) {
    // Publishing happens before the lookup, so the event is sent even when fetching or
    // post-processing then throws.
    eventPublisher.publish( new SnapshotViewDocumentEvent());
    // Example: "abc/3/abc" with type "html" is fetched as "abc/3/abc.html"; "abc/3/abc.html" as it is.
    return deliveryPostProcess
        .process(commonDocumentFileHandler.handleDocumentPath(path.contains(".") ? path : path + "." + type, type));
  }
}
