package com.galdalin.confluence.snapshots.shared.domain.model;

import lombok.Builder;
import lombok.Getter;

/**
 * The extension keeps its leading dot, e.g. ".pdf".
 */
@Builder
@Getter
public class DocumentFormat {
    private final String extension;
    private final String mimeType;
    private final String name;
}
