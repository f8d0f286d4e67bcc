/*
 * Declares a conversion from some input type to the library configuration REST response.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryConfigResponse;

public interface LibraryConfigResponseMapper<T> {
    LibraryConfigResponse from(T input);
}
