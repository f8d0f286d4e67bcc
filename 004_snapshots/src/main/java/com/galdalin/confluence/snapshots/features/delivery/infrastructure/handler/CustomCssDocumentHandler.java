/*
 * Serves the bundled custom stylesheet for any path containing its relative location, which
 * HtmlDeliveryPostProcess injects.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler;

import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DocumentPathHandler;

import java.io.InputStream;

import org.springframework.stereotype.Component;

@Component
public class CustomCssDocumentHandler implements DocumentPathHandler {

  @Override
  public boolean canHandlePath(String path, String type) {
    return DocumentPathUtils.pathRefersToCustomCssDocument(path);
  }

  @Override
  public InputStream handleDocumentPath(String path, String type) {
    // Ignores path and type. The result is null if the classpath resource is absent.
    return getClass().getResourceAsStream("/css/custom-styles.css");
  }
}
