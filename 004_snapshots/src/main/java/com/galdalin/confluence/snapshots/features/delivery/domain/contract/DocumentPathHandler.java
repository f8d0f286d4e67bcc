/*
 * Lets a handler claim a request path and type, then open that content as a stream.
 */
package com.galdalin.confluence.snapshots.features.delivery.domain.contract;

import java.io.InputStream;

public interface DocumentPathHandler {
  boolean canHandlePath(String path, String type);

  InputStream handleDocumentPath(String path, String type);
}
