/*
 * Holds the inputs for one publish request (target collection names, page and user) and checks
 * that all of them are present before use.
 */
package com.galdalin.confluence.snapshots.features.publishing.domain.model;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.HashSet;
import java.util.Set;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder
@Getter
public class PublishParameters {

    @Singular
    private final Set<String> collectionNames;
    private final AbstractPage page;
    private final ConfluenceUser user;

    /**
     * All failures are collected before throwing, so one call reports every missing input at once.
     */
    public void validate() {
        var messages = new HashSet<String>();
        if (this.page == null) {
            messages.add("No page nor blogpost was found for requested id.");
        }
        if (this.collectionNames == null || this.collectionNames.isEmpty()) {
            messages.add("At least one collection is required to link the document.");
        }
        if (this.user == null) {
            messages.add("No user was found for requested id.");
        }
        // The messages sit in a HashSet, so the order of the "; "-joined text is not fixed; a
        // missing page and a missing user give two messages in either order.
        if (!messages.isEmpty()) {
            throw new ValidationException(String.join("; ", messages));
        }
    }
}
