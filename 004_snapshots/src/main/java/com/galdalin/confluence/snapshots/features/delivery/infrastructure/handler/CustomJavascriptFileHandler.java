/*
 * Serves the bundled enrichment script for any path containing its relative location, which
 * HtmlDeliveryPostProcess injects.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler;

import com.galdalin.confluence.snapshots.features.delivery.domain.contract.DocumentPathHandler;

import java.io.InputStream;

import org.springframework.stereotype.Component;

@Component
public class CustomJavascriptFileHandler implements DocumentPathHandler {

  @Override
  public boolean canHandlePath(String path, String type) {
    return DocumentPathUtils.pathRefersToCustomJSFile(path);
  }

  @Override
  public InputStream handleDocumentPath(String path, String type) {
    // Ignores path and type. The result is null if the classpath resource is absent.
    return getClass().getResourceAsStream("/js/delivery-content-enrichment.js");
  }
}
