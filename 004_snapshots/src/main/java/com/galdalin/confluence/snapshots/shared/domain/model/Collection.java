/*
 * Domain model of a collection: an owner, a name, a description, sets of user and group
 * permissions, and a list of documents that can be changed after construction. Equality and
 * hashing use the id alone. The short constructor draws a random id and passes everything on to
 * the full constructor. The full constructor turns null permission sets into empty HashSets, so
 * callers can iterate them without checking for null. getViewerUrl appends the collection id, a
 * page id and a version to the viewer base URL it is given.
 */
package com.galdalin.confluence.snapshots.shared.domain.model;

import com.galdalin.confluence.snapshots.shared.domain.model.permission.GroupCollectionPermission;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.SnapshotsUser;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.UserCollectionPermission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.UriBuilder;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equal by collection id only. Null permission sets become empty sets; documents start empty.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Collection {
    /**
     * Only this field takes part in equals and hashCode, so two instances with the same id but
     * different names or permissions are equal in sets and maps.
     */
    @EqualsAndHashCode.Include
    private final String collectionId;
    private final SnapshotsUser owner;
    private final String name;
    private final String description;
    private final Set<UserCollectionPermission> userCollectionPermissions;
    private final Set<GroupCollectionPermission> groupCollectionPermissions;
    /**
     * This is the one non-final field, and its setter replaces the whole list at once.
     */
    @Setter
    private List<Document> documents = new ArrayList<>();

    /**
     * A new collection: it gets a fresh random id.
     */
    public Collection(SnapshotsUser owner, String name, String description,
                      Set<UserCollectionPermission> userCollectionPermissions,
                      Set<GroupCollectionPermission> groupCollectionPermissions) {
        // randomUUID gives a 36-character hyphenated type-4 UUID string, and that string becomes
        // the id.
        this(UUID.randomUUID().toString(), owner, name, description, userCollectionPermissions, groupCollectionPermissions);
    }

    public Collection(String collectionId, SnapshotsUser owner, String name, String description,
                      Set<UserCollectionPermission> userCollectionPermissions,
                      Set<GroupCollectionPermission> groupCollectionPermissions) {
        this.collectionId = collectionId;
        this.owner = owner;
        this.name = name;
        this.description = description;
        // A set that is passed in is stored as the same reference, not copied, so later changes to
        // that set show through this collection.
        this.userCollectionPermissions = userCollectionPermissions != null ? userCollectionPermissions : new HashSet<>();
        this.groupCollectionPermissions = groupCollectionPermissions != null ? groupCollectionPermissions : new HashSet<>();
    }

    /**
     * The viewer URL with the collection id, page id and document version as query parameters.
     */
    public String getViewerUrl(String collectionViewerUrl, long latestVersionId, int documentVersion) {
        // UriBuilder encodes each value and appends it to any query already on the base URL. For
        // example, id abc, 1001 and 3 give ...?collectionId=abc&pageId=1001&version=3.
        // latestVersionId is sent under the name pageId.
        return UriBuilder.fromUri(collectionViewerUrl)
                .queryParam("collectionId", collectionId)
                .queryParam("pageId", latestVersionId)
                .queryParam("version", documentVersion)
                .build()
                .toString();
    }
}
