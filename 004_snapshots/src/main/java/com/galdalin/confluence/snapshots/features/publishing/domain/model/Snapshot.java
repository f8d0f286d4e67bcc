package com.galdalin.confluence.snapshots.features.publishing.domain.model;

import com.galdalin.confluence.snapshots.shared.domain.model.Document;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The stored archive (zip bytes) of one document version.
 */
@AllArgsConstructor
@Getter
public class Snapshot {
    private final Document document;
    private final byte[] content;
}
