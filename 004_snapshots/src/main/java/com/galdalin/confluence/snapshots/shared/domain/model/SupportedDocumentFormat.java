/*
 * Lists the formats that documents can be delivered in; each constant carries a DocumentFormat
 * with its extension, MIME type and display name.
 */
package com.galdalin.confluence.snapshots.shared.domain.model;

public enum SupportedDocumentFormat {
    PDF(DocumentFormat.builder().extension(".pdf").mimeType("application/pdf").name("PDF").build()),
    HTML(DocumentFormat.builder().extension(".html").mimeType("text/html").name("HTML").build());

    private final DocumentFormat value;

    private SupportedDocumentFormat(DocumentFormat value) {
        this.value = value;
    }

    /**
     * Document reads the extension from here when it builds delivery URLs.
     */
    public DocumentFormat getValue() {
        return value;
    }
}
