/*
 * Immutable view of a published document for the REST layer, built through the Lombok builder. The
 * all-args constructor is protected so that a subclass such as DocumentQueryResponse can copy
 * every field of a built instance. The nested ContentVariant and Library types carry the
 * per-format links and the owning library's id and space key.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserResponse;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * A published document as the REST endpoints show it.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public class BaseDocumentResponse {
    private final String id;
    private final String title;
    private final String bodyUrl;
    private final List<ContentVariant> contentVariants;
    private final String publishedAt;
    private final UserResponse publisher;
    /**
     * A boxed Integer, so it may be null when the builder never sets it; the same holds for
     * confluenceVersion.
     */
    private final Integer version;
    private final Integer confluenceVersion;
    /**
     * The nested Library type below, which holds only an id and a space key, not the shared domain
     * Library.
     */
    private final Library library;
    private final String parent;

    /**
     * One delivery link per format, e.g. "PDF" and its URL.
     */
    @AllArgsConstructor
    @Getter
    public static class ContentVariant {
        private final String name;
        private final String url;
    }

    @Builder
    @Getter
    public static class Library {
        private final String id;
        private final String spaceKey;
    }
}
