package com.galdalin.confluence.snapshots.features.publishing.domain.contracts;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;

/**
 * Storage for snapshot PDFs. Saving and reading take the library, while remove takes only the
 * document, with no library argument.
 */
public interface SnapshotRepository {

    /**
     * Saves a PDF representation of a provided document.
     * Once the content has been persisted, this operation will be
     * allowed to identify the location of the content via the snapshot URL.
     */
    void save(Snapshot snapshot, Library library);

    /**
     * Returns a previously saved PDF representation of a provided document.
     * The content retrieved will be depending on the location saved during persist.
     */
    Snapshot get(Document document, Library library);

    /**
     * Removes a saved PDF representation of a provided document.
     */
    void remove(Document document);
}
