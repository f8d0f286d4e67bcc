/*
 * Declares a one-method contract for turning a shared Document into an implementation-chosen type
 * T.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper;

import com.galdalin.confluence.snapshots.shared.domain.model.Document;

public interface DocumentMapper<T> {
    T from(Document document);
}
