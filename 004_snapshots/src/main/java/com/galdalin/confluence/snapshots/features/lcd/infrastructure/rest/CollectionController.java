/*
 * Exposes collection operations as JAX-RS JSON endpoints under /collection: create, update,
 * delete, full and paged listing, paged documents of one collection, and linking or unlinking a
 * collection to a library space. Each handler turns the request into domain objects, delegates to
 * CollectionService, and wraps the result through a response mapper and the inherited
 * restPresenter. Every handler catches UserAwareSnapshotsException separately from any other
 * exception and passes it to the matching base-class handler, so failures come back as responses
 * rather than propagating. Permission triples in create and update requests are split into user
 * and group permission sets by the two private helpers at the end.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.collection.CollectionDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.collection.PagedCollectionDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.document.PagedDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.CollectionCreateRequest;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.CollectionUpdateRequest;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.CollectionService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.paging.NestedPaginationModel;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.GroupCollectionPermission;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.SnapshotsUser;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.UserCollectionPermission;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal.HalRestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

@Api("/collection")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Path("/collection")
@Slf4j
public class CollectionController extends BaseRestController {

    /**
     * Collaborators come from one of the two constructors below. restPresenter, used by every
     * handler, is inherited from BaseRestController.
     */
    private final CollectionService collectionService;
    private final CollectionDocumentsResponseMapper collectionDocumentsResponseMapper;
    private final PagedCollectionDocumentsResponseMapper pagedCollectionsMapper;
    private final PagedDocumentsResponseMapper pagedDocumentsMapper;
    private final UserUtils userUtils;

    /**
     * Spring-wired path: the presenter goes to the base class, and the remaining collaborators are
     * stored here.
     */
    @Autowired
    public CollectionController(RestResponsePresenter<String, Object> restPresenter,
                                CollectionService collectionService,
                                CollectionDocumentsResponseMapper collectionDocumentsResponseMapper,
                                PagedCollectionDocumentsResponseMapper pagedCollectionsMapper,
                                PagedDocumentsResponseMapper pagedDocumentsMapper,
                                UserUtils userUtils) {
        super(restPresenter);
        this.collectionService = collectionService;
        this.collectionDocumentsResponseMapper = collectionDocumentsResponseMapper;
        this.pagedCollectionsMapper = pagedCollectionsMapper;
        this.pagedDocumentsMapper = pagedDocumentsMapper;
        this.userUtils = userUtils;
    }

    // looks up the dependencies from the plugin container
    @Inject
    public CollectionController() {
        // This constructor calls BaseRestController's no-argument constructor implicitly, so
        // restPresenter holds whatever that constructor sets rather than a value looked up here.
        this.collectionService = PluginContainerManager.getComponent(CollectionService.class);
        this.collectionDocumentsResponseMapper = PluginContainerManager.getComponent(CollectionDocumentsResponseMapper.class);
        this.pagedCollectionsMapper = PluginContainerManager.getComponent(PagedCollectionDocumentsResponseMapper.class);
        this.pagedDocumentsMapper = PluginContainerManager.getComponent(PagedDocumentsResponseMapper.class);
        this.userUtils = PluginContainerManager.getComponent(UserUtils.class);
    }

    @POST
    @Path("/")
    @IsSpaceSnapshotManager
    @ApiOperation("Create Collection")
    @ApiResponses({
      @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = CollectionDocumentRestResponse.class),
      @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
      @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
      @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response createCollection(@NotNull final CollectionCreateRequest collectionRequest) {
        try {
            // Validation runs first, so a rejected request never reaches the user lookups in the
            // permission helpers or the service.
            collectionRequest.validate();

            // The current user becomes the owner. The permission triples are split into user and
            // group sets, and an unknown user name aborts creation with ResourceNotFoundException
            // before the service is called.
            Collection collection = new Collection(
                    new SnapshotsUser(userUtils.getCurrentUserName(), userUtils.getCurrentUserId()),
                    collectionRequest.getName(),
                    collectionRequest.getDescription(),
                    getUserCollectionPermissions(collectionRequest.getPermissions()),
                    getGroupCollectionPermissions(collectionRequest.getPermissions()));

            // The space id travels separately from the Collection, which is built without one.
            collectionService.create(collection, collectionRequest.getSpaceId());

            // The response maps the same Collection instance that was passed to create, so it
            // shows whatever state that object holds once the service returns.
            return Response.ok(restPresenter.from(collectionDocumentsResponseMapper.from(collection))).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error creating collection with name: " + collectionRequest.getName(), ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error creating collection with name" + collectionRequest.getName(), ex);
        }
    }

    @PUT
    @Path("/{collectionId}")
    @IsSpaceSnapshotManager
    @ApiOperation("Update Collection")
    @ApiResponses({
      @ApiResponse(code = 200, message = "200 - Empty"),
      @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
      @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
      @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response updateCollection(@PathParam("collectionId") String collectionId,
                                     @NotNull final CollectionUpdateRequest updateRequest) {
        try {
            // Validated before the permission helpers run, as in create, so an invalid body never
            // triggers user lookups.
            updateRequest.validate();

            // The id comes from the path, and the owner is passed as null. Only the name,
            // description and permissions are taken from the request body.
            Collection collection = new Collection(collectionId,
                    null,
                    updateRequest.getName(),
                    updateRequest.getDescription(),
                    getUserCollectionPermissions(updateRequest.getPermissions()),
                    getGroupCollectionPermissions(updateRequest.getPermissions()));

            collectionService.update(collection);
            // Success returns 204 No Content with an empty body.
            return Response.noContent().build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error updating collection with name: " + updateRequest.getName(), ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error updating collection with name: " + updateRequest.getName(), ex);
        }
    }

    @DELETE
    @Path("/{collectionId}")
    @IsSpaceSnapshotManager
    @ApiOperation("Delete Collection")
    @ApiResponses({
      @ApiResponse(code = 200, message = "200 - Empty"),
      @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
      @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
      @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response deleteCollection(@PathParam("collectionId") String collectionId,
                                     SpaceBoundedRequest deleteRequest) {
        try {
            // The request body is validated, but only the path id is passed to the service. Its
            // space id plays no part in the delete itself.
            deleteRequest.validate();

            collectionService.delete(collectionId);
            return Response.noContent().build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error deleting collection with id = " + collectionId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error deleting collection with id = " + collectionId, ex);
        }
    }

    @GET
    @Path("/all")
    @ApiOperation(
            value = "Retrieve All Collections",
            notes = "Retrieve All Collections with their respective documents ordered alphabetically.")
    @ApiResponses({
      @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = CollectionDocumentRestResponse.class),
      @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
      @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
      @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response getCollections() {
        try {
            // Fully qualified because the imported domain Collection class shadows
            // java.util.Collection in this file.
            java.util.Collection<Collection> collections = collectionService.getAllAllowed();
            return Response.ok(restPresenter.from(collectionDocumentsResponseMapper.from(collections))).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error getting all collections", ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error getting all collections", ex);
        }
    }

    @GET
    @ApiOperation("Not used from our UI components. " +
            "It's was implemented to be ready when UI start using pagination. " +
            "Not delete!! as it can be used as it is or with required modifications of that time. " +
            "Retrieves pages of collections that contains page of documents. This does not work for hierarchical " +
            "representations of documents but who know how UI will be for using pagination")
    @Path("/paged")
    public Response getPagedCollections(@QueryParam("page") int page, @QueryParam("limit") int limit) {
        try {
            // Missing page or limit query parameters arrive as 0 for these primitive ints.
            // buildPageRequest maps that to the first page and the default page size.
            Pageable pageRequest = buildPageRequest(page, limit);
            // The nested model pairs collections with documents. pagedCollectionsMapper turns it
            // into the data of a HAL response, which the presenter then wraps.
            NestedPaginationModel<Collection, Document> collectionsAndDocs = collectionService.getAllAllowed(pageRequest);
            HalRestResponse halRestResponse = HalRestResponse.builder()
                    .data(pagedCollectionsMapper.from(collectionsAndDocs))
                    .build();
            return Response.ok(restPresenter.from(halRestResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error getting all collections", ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error getting all collections", ex);
        }
    }

    @GET
    @ApiOperation("Not used from our UI components. " +
            "It's was implemented to be ready when UI start using pagination. " +
            "Not delete!! as it can be used as it is or with required modifications of that time. " +
            "Retrieves pages of documents. This does not work for hierarchical " +
            "representations of documents but who know how UI will be for using pagination")
    @Path("/{collectionId}/documents/paged")
    public Response getPagedCollectionDocuments(@PathParam("collectionId") String collectionId,
                                                @QueryParam("page") int page,
                                                @QueryParam("limit") int limit) {
        try {
            Pageable pageRequest = buildPageRequest(page, limit);
            // Pages the documents of one collection. The collection id is also handed to the
            // mapper along with the page.
            Page<Document> documents = collectionService.getAllowedCollectionDocuments(collectionId, pageRequest);
            HalRestResponse halRestResponse = HalRestResponse.builder()
                    .data(pagedDocumentsMapper.from(documents, collectionId))
                    .build();
            return Response.ok(restPresenter.from(halRestResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error while getting documents from collection with id = " + collectionId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error while getting documents from collection with id = " + collectionId, ex);
        }
    }

    /**
     * Guarded like the other write endpoints. Link and unlink both use POST with a
     * SpaceBoundedRequest body naming the target space.
     */
    @POST
    @Path("/{collectionId}/link")
    @IsSpaceSnapshotManager
    @ApiOperation("Link collection to library(space)")
    @ApiResponses({
      @ApiResponse(code = 200, message = "200 - Empty"),
      @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
      @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
      @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response linkCollectionToLibrary(@PathParam("collectionId") String collectionId,
                                            SpaceBoundedRequest linkRequest) {
        try {
            // Only the space id is read from the body, and success returns 204 with no body.
            collectionService.linkCollectionToLibrary(collectionId, linkRequest.getSpaceId());
            return Response.noContent().build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error linking collection: " + collectionId +
                    "with library: " + linkRequest.getSpaceId(), ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error linking collection: " + collectionId +
                    "with library: " + linkRequest.getSpaceId(), ex);
        }
    }

    @POST
    @Path("/{collectionId}/unlink")
    @IsSpaceSnapshotManager
    @ApiOperation("Unlink collection from library(space)")
    @ApiResponses({
      @ApiResponse(code = 200, message = "200 - Empty"),
      @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
      @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
      @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response unlinkCollectionFromLibrary(@PathParam("collectionId") String collectionId,
                                                SpaceBoundedRequest unlinkRequest) {
        try {
            // Mirrors linking: the body supplies only the space id, and success returns 204 with
            // no body.
            collectionService.unlinkCollectionFromLibrary(collectionId, unlinkRequest.getSpaceId());
            return Response.noContent().build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error unlinking collection: " + collectionId +
                    "from library: " + unlinkRequest.getSpaceId(), ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error unlinking collection: " + collectionId +
                    "from library: " + unlinkRequest.getSpaceId(), ex);
        }
    }

    /**
     * Spring page numbers are zero-based. For example, limit 25 with page 2 gives size 25 and page
     * 2, while limit 0 or a negative limit falls back to DEFAULT_PAGE_SIZE. A negative page makes
     * Spring's PageRequest throw IllegalArgumentException, which the caller's generic catch turns
     * into an unexpected-error response.
     */
    private Pageable buildPageRequest(int pageNumber, int pageLimit) {
        return Pageable.ofSize(pageLimit > 0 ? pageLimit : PagingAndSorting.DEFAULT_PAGE_SIZE).withPage(pageNumber);
    }

    /**
     * Each permission is a list of [name, entity, type]. An entry is kept only if it has exactly
     * three elements, its entity equals PermissionEntity.USER's string form, and its type exactly
     * names a PermissionType constant; every other entry is dropped without error. For example,
     * ["someone", USER, a valid type name] is kept, while the same list with a fourth element or a
     * lowercased type name is ignored.
     */
    private Set<UserCollectionPermission> getUserCollectionPermissions(Set<List<String>> permissions) {
        return permissions.stream()
                .filter(permissionList -> permissionList.size() == 3
                        && permissionList.get(1).equals(PermissionEntity.USER.toString())
                        && EnumUtils.isValidEnum(PermissionType.class, permissionList.get(2)))
                .map(permissionList -> {
                    String username = permissionList.get(0);
                    // The name is resolved to a user key. An unknown name throws
                    // ResourceNotFoundException, aborting the whole create or update rather than
                    // skipping that entry.
                    String userKey = userUtils.getUserKeyByName(username)
                            .orElseThrow(() -> new ResourceNotFoundException(username + " user was not found"));

                    // Results are collected into a Set, so entries that yield equal permissions
                    // collapse into one.
                    return new UserCollectionPermission(username,
                            userKey,
                            PermissionType.valueOf(permissionList.get(2)));
                })
                .collect(Collectors.toSet());
    }

    /**
     * Same filter as the user variant but for PermissionEntity.GROUP. The group name is used as
     * given with no lookup, so an unknown group is not rejected here.
     */
    private Set<GroupCollectionPermission> getGroupCollectionPermissions(Set<List<String>> permissions) {
        return permissions.stream()
                .filter(permissionList -> permissionList.size() == 3
                        && permissionList.get(1).equals(PermissionEntity.GROUP.toString())
                        && EnumUtils.isValidEnum(PermissionType.class, permissionList.get(2)))
                .map(permissionList -> new GroupCollectionPermission(permissionList.get(0),
                        PermissionType.valueOf(permissionList.get(2))))
                .collect(Collectors.toSet());
    }
}
