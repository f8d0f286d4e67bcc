/*
 * Transforms a delivered document stream and returns the stream to serve instead.
 */
package com.galdalin.confluence.snapshots.features.delivery.domain.contract;

import java.io.InputStream;

public interface DeliveryPostProcess {
  public InputStream process(InputStream content);
}
