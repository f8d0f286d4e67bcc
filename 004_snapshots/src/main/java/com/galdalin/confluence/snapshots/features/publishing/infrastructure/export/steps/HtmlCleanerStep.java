/*
 * Rewrites the exported HTML page in place. It parses the file at the context's document path as
 * UTF-8, removes the breadcrumb, page metadata, attachment list and footer blocks, and sets the
 * head title and the title span to the page title. It then writes the result back over the same
 * file. Ordered second, it runs after PageHtmlExportStep, which sets the document path.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts.DocumentExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
public class HtmlCleanerStep implements DocumentExportStep<Void, ExportContext> {
    private static final Logger log = LoggerFactory.getLogger(HtmlCleanerStep.class);

    private static final String BREADCRUMB_CSS = "body div[id='page'] div[id='main'] div[id='main-header'] div[id='breadcrumb-section']";

    /**
     * Attribute selectors such as [class='page-metadata'] match only when the attribute equals the
     * whole string, so an element carrying extra classes is not removed.
     */
    private static final String PAGE_METADATA_CSS = "body div[id='page'] div[id='main'] div[id='content'] div[class='page-metadata']";

    private static final String ATTACHMENTS_LIST_CSS = "body div[id='page'] div[id='main'] div[id='content'] div[class='pageSection group']";

    private static final String FOOTER_CSS = "body div[id='page'] div[id='footer']";

    private static final String HEADER_TITLE = "head title";

    private static final String BODY_TITLE = "body span[id='title-text']";

    @Override
    @SneakyThrows
    public Void handle(ExportContext exportContext) {
        // Joining with commas forms one selector group, so a single select call finds every block
        // to remove.
        String allElementsToRemoveCss = String.join(",",
            BREADCRUMB_CSS, PAGE_METADATA_CSS, ATTACHMENTS_LIST_CSS, FOOTER_CSS);
        String allElementsToReplaceTitle = String.join(",",
                HEADER_TITLE, BODY_TITLE);

        Document jsoupDocument = Jsoup.parse(exportContext.getDocumentPath().toFile(), StandardCharsets.UTF_8.name());
        jsoupDocument.select(allElementsToRemoveCss).stream().forEach(Node::remove);
        jsoupDocument.select(allElementsToReplaceTitle).parallelStream().forEach(node -> node.text(exportContext.getPage().getTitle()));

        InputStream targetStream = new ByteArrayInputStream(jsoupDocument.html().getBytes(StandardCharsets.UTF_8));
        // REPLACE_EXISTING is needed because the target is the same file that was just parsed.
        Files.copy(targetStream, exportContext.getDocumentPath(), StandardCopyOption.REPLACE_EXISTING);

        return null;
    }

    @Override
    public boolean canHandle() {
        return true;
    }
}
