/*
 * Turns the page in the context into a PDF by passing the whole context to the first PdfGenerator
 * that reports it can generate. Ordered third, it runs after the HTML has been exported and
 * cleaned.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts.DocumentExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf.contracts.PdfGenerator;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Generates a PDF file of the page attached to the {@link ExportContext}.
 */
@Component
@Order(3)
public class PagePdfExportStep implements DocumentExportStep<Void, ExportContext> {
    private static final Logger log = LoggerFactory.getLogger(PagePdfExportStep.class);

    /**
     * Injected in Spring's bean order, which decides which generator is used when several report
     * they can generate.
     */
    private final List<PdfGenerator> pdfGenerators;

    @Autowired
    public PagePdfExportStep(List<PdfGenerator> pdfGenerators) {
        this.pdfGenerators = pdfGenerators;
    }

    @Override
    public Void handle(ExportContext exportContext) {
        if (exportContext.getDocument() == null) {
            throw new SnapshotsException("Document cannot be null");
        }

        // Unlike the HTML export step, a missing page is an error here rather than a silent no-op.
        if (exportContext.getPage() != null) {
            PdfGenerator pdfGenerator = pdfGenerators.stream().filter(gen -> gen.canGenerate()).findFirst()
                .orElseThrow(() -> new SnapshotsException("No PdfGenerator can process the request"));

            pdfGenerator.generate(exportContext);
        } else {
            throw new SnapshotsException("The content is not a page");
        }

        return null;
    }

    @Override
    public boolean canHandle() {
        return true;
    }
}
