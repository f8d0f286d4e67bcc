/*
 * Contract for unpacking zip bytes into a directory, and for unpacking a snapshot and returning
 * where it went.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.io.contract;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;

public interface ZipUtils {

   void extractZipFromBytes(byte[] data, String destinationPath);

   String extractZipEntriesAndGetPath(final Snapshot snapshot);

}
