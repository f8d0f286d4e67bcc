/*
 * Converts a source object of type T into a LibraryConfig.
 */
package com.galdalin.confluence.snapshots.features.lcd.domain.contract;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;

public interface LibraryConfigMapper<T> {
    LibraryConfig from(final T source);
}
