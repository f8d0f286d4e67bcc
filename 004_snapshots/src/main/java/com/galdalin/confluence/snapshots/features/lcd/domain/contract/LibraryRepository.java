/*
 * Persists Library entities keyed by String ids through DbRepository, and adds a resolveLibrary
 * operation with no return value.
 */
package com.galdalin.confluence.snapshots.features.lcd.domain.contract;

import com.galdalin.confluence.snapshots.shared.domain.contract.repository.DbRepository;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;

public interface LibraryRepository extends DbRepository<String, Library> {
    void resolveLibrary(Library library);
}
