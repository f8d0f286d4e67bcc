/*
 * Model of a published document, plus the logic that derives its download URL. Instances are made
 * through the Lombok builder. getDeliveryUrl returns null when documentId is missing, when version
 * is still the default 0, or when the format is not in the supported list. Otherwise it appends
 * the format's extension to a path of id, version and id; HTML gets no extension.
 */
package com.galdalin.confluence.snapshots.shared.domain.model;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import lombok.Builder;
import lombok.Data;
import lombok.Setter;
import lombok.Singular;

@Data
@Builder
public class Document {
    /**
     * Holds both enum constants, so the contains check passes for any non-null format; a null
     * format makes List.of's contains throw NullPointerException.
     */
    public static final List<SupportedDocumentFormat> supportedDocumentFormat = List.of(SupportedDocumentFormat.PDF, SupportedDocumentFormat.HTML);

    @Setter
    private String documentId;

    /**
     * Final with a builder default, so it can only be set through the builder and is 0 otherwise,
     * which blocks URL building.
     */
    @Builder.Default
    private final Integer version = 0;

    @Setter
    private Integer confluenceVersion;

    @Setter
    private String title;

    @Setter
    private String publisherId;

    @Setter
    private String publisherName;

    /**
     * Final and without a setter, so it is fixed once built.
     */
    private final Long publishedAt;

    @Setter
    private Library library;

    /**
     * The builder gets methods to add collections one at a time or in bulk.
     */
    @Singular
    private Set<Collection> collections;

    @Setter
    private String parent;

    private URI getDeliveryUri(String urlForDownloadEndpoint) {
        // Repeated template names take the same value, so id "abc" and version 3 under "/download"
        // give "/download/abc/3/abc".
        return UriBuilder.fromPath(urlForDownloadEndpoint)
                .path("/{id}/{version}/{id}")
                .build(documentId, version);
    }

    public String getDeliveryUrl(String urlForDownloadEndpoint) {
        return getDeliveryUrl(urlForDownloadEndpoint, SupportedDocumentFormat.PDF);
    }

    public String getDeliveryUrl(String urlForDownloadEndpoint, SupportedDocumentFormat documentFormat) {
        if (documentId == null || version == 0 || !supportedDocumentFormat.contains(documentFormat)) {
            return null;
        }

        var extension = documentFormat.getValue().getExtension();
        if (documentFormat == SupportedDocumentFormat.HTML) {
            // With the extension cleared, an HTML URL ends at the trailing id, while PDF gives
            // "/download/abc/3/abc.pdf".
            extension = "";
        }

        return getDeliveryUri(urlForDownloadEndpoint)
                .toString() + extension;
    }
}
