/*
 * Builds a HAL paged response for a page of collections in which each collection carries its own
 * page of documents. from walks the root page of the NestedPaginationModel. For every collection,
 * it looks up the matching document page in the nested-page map by collection id and hands it to
 * PagedDocumentsResponseMapper. Page metadata and navigation links describe only the root
 * collections page and are rooted at the base URL plus the collections path. Each collection also
 * gets its own links, built from the id pattern.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.collection;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.document.PagedDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.PermissionResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.hal.CollectionDocumentsHalResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.hal.CollectionsPageHalResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.paging.NestedPaginationModel;
import com.galdalin.confluence.snapshots.shared.domain.model.paging.PageMetadata;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.GroupCollectionPermission;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.UserCollectionPermission;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.CrowdResultsResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class PagedCollectionDocumentsResponseMapper {

    private static final Logger log = LoggerFactory.getLogger(PagedCollectionDocumentsResponseMapper.class);
    /**
     * The {0} slot stands for the collection id. The pattern and the id are passed separately to
     * setLinks on each collection response.
     */
    public static final String COLLECTION_URL_PATTERN = "/rest/snapshots-api/latest/collection/{0}";
    public static final String COLLECTIONS_URL_TEMPLATE = "/rest/snapshots-api/latest/collection";

    private final ConfluenceUtils confluenceUtils;
    private final PagedDocumentsResponseMapper pagedDocumentsResponseMapper;
    private final CrowdResultsResponsePresenter userResultsResponsePresenter;

    public PagedCollectionDocumentsResponseMapper(ConfluenceUtils confluenceUtils,
                                                  PagedDocumentsResponseMapper pagedDocumentsResponseMapper,
                                                  CrowdResultsResponsePresenter userResultsResponsePresenter) {
        this.confluenceUtils = confluenceUtils;
        this.pagedDocumentsResponseMapper = pagedDocumentsResponseMapper;
        this.userResultsResponsePresenter = userResultsResponsePresenter;
    }

    /**
     * Collections keep the order of the root page. The metadata and links set here come from the
     * root page alone, so paging through collections is independent of the nested document pages.
     * For example, a root page holding two collections yields two entries, each with its own
     * document page.
     */
    public CollectionsPageHalResponse from(NestedPaginationModel<Collection, Document> collectionsAndDocsPages) {
        List<CollectionDocumentsHalResponse> collectionsAndDocuments = collectionsAndDocsPages.getRootPage().stream()
                .map(collection -> buildCollectionResponse(collection, collectionsAndDocsPages))
                .collect(Collectors.toList());

        CollectionsPageHalResponse response = new CollectionsPageHalResponse();
        response.setCollections(collectionsAndDocuments);
        response.setPage(PageMetadata.from(collectionsAndDocsPages.getRootPage()));
        response.setLinks(collectionsAndDocsPages.getRootPage(),
                confluenceUtils.getBaseUrl() + COLLECTIONS_URL_TEMPLATE);

        return response;
    }

    /**
     * Builds one collection entry. Like the non-paged mapper, it needs a non-null owner, because
     * the owner's user id is read directly.
     */
    private CollectionDocumentsHalResponse buildCollectionResponse(Collection collection, NestedPaginationModel<Collection, Document> collectionsAndDocsPages) {
        CollectionDocumentsHalResponse collectionResponse = new CollectionDocumentsHalResponse();
        collectionResponse.setId(collection.getCollectionId());
        collectionResponse.setName(collection.getName());
        collectionResponse.setOwner(userResultsResponsePresenter.fromUser(collection.getOwner().getUserId()));
        collectionResponse.setPermissions(mapPermissions(
                collection.getUserCollectionPermissions(),
                collection.getGroupCollectionPermissions()));

        // The nested pages are keyed by collection id. When the map has no entry for this
        // collection, the lookup gives null and that null is passed on to
        // pagedDocumentsResponseMapper.
        Page<Document> documents = collectionsAndDocsPages.getNestedPages().get(collection.getCollectionId());
        // The collection id goes along with the page so that the document-page mapper receives
        // which collection the documents belong to.
        collectionResponse.setDocumentsPage(pagedDocumentsResponseMapper.from(documents, collection.getCollectionId()));
        // The base URL is prefixed before the pattern, so the link is absolute, and the id fills
        // the pattern's placeholder.
        collectionResponse.setLinks(confluenceUtils.getBaseUrl() + COLLECTION_URL_PATTERN, collection.getCollectionId());
        return collectionResponse;
    }

    /**
     * Merges both permission sets into one, so both must be non-null. Each entity is resolved
     * through the presenter and paired with its permission type. Entries that compare equal as
     * PermissionResponse objects collapse into a single element of the returned set.
     */
    private Set<PermissionResponse> mapPermissions(Set<UserCollectionPermission> userPermissions,
                                                   Set<GroupCollectionPermission> groupPermissions) {
        return Stream.of(userPermissions, groupPermissions)
                .flatMap(java.util.Collection::stream)
                .map(permission -> PermissionResponse.builder()
                        .entity(userResultsResponsePresenter.from(permission.permissionEntityId, permission.permissionEntity))
                        .type(permission.permissionType)
                        .build())
                .collect(Collectors.toSet());
    }

}
