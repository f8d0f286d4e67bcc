/*
 * Defines the contract for PDF export generators: callers check canGenerate before generate, which
 * works from an ExportContext; PDF_FILE_SUFFIX holds the PDF format's extension.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf.contracts;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.shared.domain.model.SupportedDocumentFormat;

public interface PdfGenerator {
    String PDF_FILE_SUFFIX = SupportedDocumentFormat.PDF.getValue().getExtension();

    void generate(ExportContext exportContext);

    boolean canGenerate();
}
