/*
 * Holds a macro's collections, their names, an optional current document, the page and the user,
 * with Lombok-generated accessors and builder.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.macro;

import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

/**
 * DTO class to keep content macro parameters values.
 */
@Data
@Builder
public class PublishingMacroParameters {
    /**
     * The builder adds collections one at a time and builds an empty list if none are added.
     */
    @Singular
    private List<Collection> collections;
    /**
     * Stays empty rather than null when the builder leaves it unset.
     */
    @Builder.Default
    private Optional<Document> currentDocument = Optional.empty();
    private Set<String> collectionNames;
    private AbstractPage page;
    private ConfluenceUser user;

}
