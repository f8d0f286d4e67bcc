package com.galdalin.confluence.snapshots.features.publishing.domain.contracts;

import com.galdalin.confluence.snapshots.shared.domain.model.Document;

/**
 * Turns a document into PDF content, returned as a String.
 */
public interface DocumentExporter {

    /**
     * Generate a PDF for the current document.
     *
     * @param document the document metadata.
     * @return the generated PDF content.
     */
    String export(Document document);
}
