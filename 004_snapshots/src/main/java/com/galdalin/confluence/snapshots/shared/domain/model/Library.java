/*
 * Model of a library, identified by its id and a Confluence space key, with a set of collections
 * that starts empty and can be replaced.
 */
package com.galdalin.confluence.snapshots.shared.domain.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.Setter;

@Data
public class Library {
    private final String libraryId;
    private final String spaceKey;
    @Setter
    private Set<Collection> collections = new HashSet<>();
}
