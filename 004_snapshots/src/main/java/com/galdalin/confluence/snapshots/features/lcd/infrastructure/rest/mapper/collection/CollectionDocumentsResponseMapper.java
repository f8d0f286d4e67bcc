/*
 * Turns one collection, or a group of them, into a response holding the collection's own fields,
 * its merged user and group permissions, and one base document response per contained document.
 * Each document response comes from the inherited builderFrom. The owner and every permission
 * entity are rendered through the shared presenter.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.collection;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.BaseDocumentResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.PermissionResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.CollectionDocumentsResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.GroupCollectionPermission;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.UserCollectionPermission;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.CrowdResultsResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CollectionDocumentsResponseMapper extends BaseDocumentResponseMapper{

    private static final Logger log = LoggerFactory.getLogger(CollectionDocumentsResponseMapper.class);

    public CollectionDocumentsResponseMapper(ConfluenceUtils confluenceUtils, CrowdResultsResponsePresenter userResultsResponsePresenter) {
        super(confluenceUtils, userResultsResponsePresenter);
    }

    /**
     * The collection and its owner must be non-null, since the owner's user id is read without a
     * check. Documents are appended one at a time through the builder's document method, in the
     * iteration order of getDocuments. Each document goes through the same base mapping used for
     * single-document responses.
     */
    public CollectionDocumentsResponse from(Collection collection) {
        CollectionDocumentsResponse.CollectionDocumentsResponseBuilder collectionDocumentsBuilder = CollectionDocumentsResponse.builder()
                .id(collection.getCollectionId())
                .owner(userResultsResponsePresenter.fromUser(collection.getOwner().getUserId()))
                .name(collection.getName())
                .description(collection.getDescription())
                .permissions(mapPermissions(collection.getUserCollectionPermissions(), collection.getGroupCollectionPermissions()));

        collection.getDocuments().forEach(doc -> collectionDocumentsBuilder.document(builderFrom(doc)));
        return collectionDocumentsBuilder.build();
    }

    /**
     * User and group permissions are streamed together into one set, so neither set may be null.
     * Each permission's entity id and entity are resolved by the presenter and paired with its
     * type. Results that compare equal as PermissionResponse objects appear only once.
     */
    private Set<PermissionResponse> mapPermissions(Set<UserCollectionPermission> userPermissions, Set<GroupCollectionPermission> groupPermissions) {
        return Stream.of(userPermissions, groupPermissions)
                .flatMap(java.util.Collection::stream)
                .map(permission -> PermissionResponse.builder()
                        .entity(userResultsResponsePresenter.from(permission.permissionEntityId, permission.permissionEntity))
                        .type(permission.permissionType)
                        .build())
                .collect(Collectors.toSet());
    }

    /**
     * Keeps the input order in a list, and each element goes through the single-collection
     * overload above.
     */
    public java.util.Collection<CollectionDocumentsResponse> from(java.util.Collection<Collection> collections) {
        return collections.stream().map(this::from).collect(Collectors.toList());
    }

}
