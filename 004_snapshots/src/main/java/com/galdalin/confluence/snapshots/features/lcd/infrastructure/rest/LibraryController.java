/*
 * Serves the JSON REST endpoints under /library: initialising a library for a space, and listing a
 * library's unlinked documents, its collections (all, user-accessible or user-editable) and the
 * collections not linked to it. Each endpoint follows the same path: validate the
 * SpaceBoundedRequest body where there is one, load the library by id through LibraryService,
 * fetch a list from LibraryService or CollectionService, turn the domain objects into a response
 * model with one of the mappers, and wrap that model with restPresenter inside a 200 response.
 * Failures are split into UserAwareSnapshotsException, sent to handleUserAwareException, and any
 * other exception, sent to handleUnexpectedException, each with a message naming the operation and
 * the library id. The two GET endpoints carry no @IsSpaceSnapshotManager annotation and list
 * through CollectionService.getAllAllowedByLibrary, while the POST collection listing uses
 * getAllByLibrary.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryConfigMapper;
import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library.LibraryCollectionsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library.LibraryConfigResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library.LibraryDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryCollectionsResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryConfigResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryDocumentsResponse;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.CollectionService;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.LibraryService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Api("/library")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Path("/library")
public class LibraryController extends BaseRestController {
    private static final Logger log = LoggerFactory.getLogger(LibraryController.class);

    /**
     * Collaborators are final and set once by whichever constructor builds the resource;
     * libraryConfigMapper turns a request into a LibraryConfig, and the three response mappers
     * turn domain objects into response models.
     */
    private final LibraryConfigMapper<SpaceBoundedRequest> libraryConfigMapper;
    private final LibraryConfigResponseMapper<LibraryConfig> configResponseMapper;
    private final LibraryDocumentsResponseMapper libraryDocumentsResponseMapper;
    private final LibraryCollectionsResponseMapper libraryCollectionsResponseMapper;
    private final LibraryService libraryService;
    private final CollectionService collectionService;

    /**
     * Constructor for Spring wiring: it hands the presenter to BaseRestController, where the
     * endpoints reach it as restPresenter, and stores the remaining collaborators.
     */
    @Autowired
    public LibraryController(
            final LibraryConfigMapper<SpaceBoundedRequest> libraryConfigMapper,
            final LibraryConfigResponseMapper<LibraryConfig> configResponseMapper,
            final LibraryDocumentsResponseMapper libraryDocumentsResponseMapper,
            final LibraryCollectionsResponseMapper libraryCollectionsResponseMapper,
            final RestResponsePresenter<String, Object> restPresenter,
            final LibraryService libraryService,
            final CollectionService collectionService) {
        super(restPresenter);
        this.libraryConfigMapper = libraryConfigMapper;
        this.libraryDocumentsResponseMapper = libraryDocumentsResponseMapper;
        this.libraryCollectionsResponseMapper = libraryCollectionsResponseMapper;
        this.libraryService = libraryService;
        this.configResponseMapper = configResponseMapper;
        this.collectionService = collectionService;
    }

    /**
     * Constructor that resolves its dependencies through PluginContainerManager.
     */
    @Inject
    public LibraryController() {
        // Looks up the same six collaborators by type from the plugin container, for when the
        // framework builds the resource through this no-argument constructor instead of the
        // autowired one.
        this.libraryConfigMapper = PluginContainerManager.getComponent(LibraryConfigMapper.class);
        this.libraryDocumentsResponseMapper = PluginContainerManager.getComponent(LibraryDocumentsResponseMapper.class);
        this.libraryCollectionsResponseMapper = PluginContainerManager.getComponent(LibraryCollectionsResponseMapper.class);
        this.libraryService = PluginContainerManager.getComponent(LibraryService.class);
        this.collectionService = PluginContainerManager.getComponent(CollectionService.class);
        this.configResponseMapper = PluginContainerManager.getComponent(LibraryConfigResponseMapper.class);
    }

    /**
     * Initialisation runs in a fixed order: validate the body, map it to a LibraryConfig, check
     * that a space was resolved, then call libraryService.initialise. The response is built from
     * the config the service returns, not from the mapped input, so the caller sees the service's
     * result.
     */
    @POST
    @Path("init")
    @IsSpaceSnapshotManager
    @ApiOperation(value = "Initialise Library")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = LibraryConfigRestResponse.class),
            @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 403, message =
                    "Custom authorization errors handled by @IsSpaceSnapshotManager annotation",
                    response = String.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class),
    })
    public Response initialiseLibrary(final SpaceBoundedRequest initialiseRequest) {
        try {
            // If the body arrives as null, this call throws a NullPointerException, which falls
            // through to the generic catch below.
            initialiseRequest.validate();

            final LibraryConfig libraryConfig = libraryConfigMapper.from(initialiseRequest);
            // This check must run before initialise so that a missing space stops the request with
            // ResourceNotFoundException instead of reaching the service.
            validateLibraryConfig(libraryConfig);

            final LibraryConfig updatedLibraryConfig = libraryService.initialise(libraryConfig);
            final LibraryConfigResponse libraryConfigResponse = this.configResponseMapper.from(updatedLibraryConfig);
            return Response.ok(restPresenter.from(libraryConfigResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            // Catch order matters: UserAwareSnapshotsException is tested first, so only exceptions
            // of other types reach the generic handler, including runtime errors from validation
            // or mapping.
            return handleUserAwareException(
                    "Error while initializing the library for snapshots", ex);
        } catch (Exception ex) {
            return handleUnexpectedException(
                    "Error while initializing the library for snapshots", ex);
        }
    }

    /**
     * Treats a null config and a config whose space is null alike, throwing
     * ResourceNotFoundException with one message; the exception propagates to the catch blocks in
     * initialiseLibrary.
     */
    private void validateLibraryConfig(final LibraryConfig libraryConfig) {
        if (libraryConfig == null || libraryConfig.getSpace() == null) {
            throw new ResourceNotFoundException(
                    "Space was not found.");
        }
    }

    @POST
    @Path("{libraryId}/unlinked-documents")
    @IsSpaceSnapshotManager
    @ReadOnlyAccessAllowed
    @ApiOperation(value = "Retrieve library unlinked documents",
            notes = "Library documents that have not been linked to any collection yet.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = LibraryDocumentsRestResponse.class),
            @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 403, message =
                    "Custom authorization errors handled by @IsSpaceSnapshotManager annotation",
                    response = String.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class),
    })
    public Response getLibraryUnlinkedDocuments(
            @PathParam("libraryId") final String libraryId,
            final SpaceBoundedRequest unlinkedDocumentsRequest) {

        try {
            // Validation runs before the library lookup, so an invalid body is rejected even when
            // the libraryId matches nothing.
            unlinkedDocumentsRequest.validate();

            final Optional<Library> libraryOptional = libraryService.get(libraryId);
            // Unlike the other lookups in this class, a missing library does not throw here. The
            // HTTP status stays 200, and the 404 code and message travel inside the presenter
            // body: for example, libraryId "abc" with no match yields a 200 response carrying 404
            // and "Unable to find library with id = abc".
            if (libraryOptional.isEmpty()) {
                return Response.ok(
                        restPresenter.from(
                                Response.Status.NOT_FOUND.getStatusCode(),
                                "Unable to find library with id = " + libraryId)
                ).build();
            }

            final Library library = libraryOptional.get();
            // getUnlinkedDocuments is called with the id, not the loaded Library; the Library only
            // goes to the mapper, alongside the list.
            final List<Document> unlinkedLibraryDocuments =
                    libraryService.getUnlinkedDocuments(libraryId);
            final LibraryDocumentsResponse libraryDocumentsResponse =
                    libraryDocumentsResponseMapper.from(library, unlinkedLibraryDocuments);
            return Response.ok(restPresenter.from(libraryDocumentsResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            // The message embeds libraryId, so the handler's output identifies which library the
            // failed call was for.
            return handleUserAwareException(
                    "Error while getting unlinked documents for library with id = " + libraryId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException(
                    "Error while getting unlinked documents for library with id = " + libraryId, ex);
        }
    }

    @GET
    @Path("{libraryId}/collections")
    @ApiOperation(value = "Retrieve all user accessible collections linked to the library")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = LibraryCollectionsRestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class),
    })
    public Response getLibraryCollections(
            @PathParam("libraryId") final String libraryId) {
        try {
            // Loading the library first makes an unknown id fail with ResourceNotFoundException
            // before any collection query, rather than returning an empty list.
            final Library library = libraryService
                    .get(libraryId)
                    .orElseThrow(() -> new ResourceNotFoundException(
                            "Unable to find library with id = " + libraryId)
                    );

            // Here getAllAllowedByLibrary takes only the id; the editable variant also passes
            // PermissionType.EDIT.
            final List<Collection> libraryCollections = collectionService.getAllAllowedByLibrary(libraryId);
            final LibraryCollectionsResponse libraryCollectionsResponse =
                    libraryCollectionsResponseMapper.from(library, libraryCollections);
            return Response.ok(restPresenter.from(libraryCollectionsResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException(
                    "Error while getting collections for library with id = " + libraryId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException(
                    "Error while getting collections for library with id = " + libraryId, ex);
        }
    }

    /**
     * Same flow as the GET collections endpoint, narrowed by passing PermissionType.EDIT to
     * getAllAllowedByLibrary.
     */
    @GET
    @Path("{libraryId}/editable-collections")
    @ApiOperation(value = "Retrieve user editable collections linked to the library")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = LibraryCollectionsRestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class),
    })
    public Response getLibraryEditableCollections(
            @PathParam("libraryId") final String libraryId) {
        try {
            // As in the other endpoints, the lookup throws inside the try, so a missing library is
            // handled by the catch blocks below and not by the JAX-RS runtime.
            Library library = libraryService
                    .get(libraryId)
                    .orElseThrow(() -> new ResourceNotFoundException(
                            "Unable to find library with id = " + libraryId)
                    );

            List<Collection> libraryCollections = collectionService.getAllAllowedByLibrary(libraryId, PermissionType.EDIT);
            LibraryCollectionsResponse libraryCollectionsResponse =
                    libraryCollectionsResponseMapper.from(library, libraryCollections);
            return Response.ok(restPresenter.from(libraryCollectionsResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException(
                    "Error while getting user editable collections for library with id = " + libraryId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException(
                    "Error while getting user editable collections for library with id = " + libraryId, ex);
        }
    }

    /**
     * POST overload for space snapshot managers: it validates the body, then lists through
     * getAllByLibrary with no permission argument, whereas the GET overload uses
     * getAllAllowedByLibrary.
     */
    @POST
    @Path("{libraryId}/collections")
    @IsSpaceSnapshotManager
    @ReadOnlyAccessAllowed
    @ApiOperation(value = "Retrieve all collections linked to the library")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = LibraryCollectionsRestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 403, message =
                    "Custom authorization errors handled by @IsSpaceSnapshotManager annotation",
                    response = String.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class),
    })
    public Response getLibraryCollections(
            @PathParam("libraryId") final String libraryId,
            final SpaceBoundedRequest request) {
        try {
            // The body is validated before any service call, so a bad request never triggers a
            // library or collection query.
            request.validate();

            final Library library = libraryService
                    .get(libraryId)
                    .orElseThrow(() -> new ResourceNotFoundException(
                            "Unable to find library with id = " + libraryId)
                    );

            final List<Collection> libraryCollections = collectionService.getAllByLibrary(libraryId);
            final LibraryCollectionsResponse libraryCollectionsResponse =
                    libraryCollectionsResponseMapper.from(library, libraryCollections);
            return Response.ok(restPresenter.from(libraryCollectionsResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException(
                    "Error while getting all collections for library with id = " + libraryId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException(
                    "Error while getting all collections for library with id = " + libraryId, ex);
        }
    }

    /**
     * Lists collections not linked to the library through LibraryService rather than
     * CollectionService, but returns them in the same LibraryCollectionsResponse type that the
     * linked-collection endpoints use.
     */
    @POST
    @Path("{libraryId}/unlinked-collections")
    @IsSpaceSnapshotManager
    @ReadOnlyAccessAllowed
    @ApiOperation(value = "Retrieve all collections that are not linked to the library")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse", response = LibraryCollectionsRestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 403, message =
                    "Custom authorization errors handled by @IsSpaceSnapshotManager annotation",
                    response = String.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class),
    })
    public Response getLibraryUnlinkedCollections(
            @PathParam("libraryId") final String libraryId,
            final SpaceBoundedRequest request) {
        try {
            request.validate();

            // The Library loaded here is used only for the existence check and for the mapper; the
            // unlinked query below receives the raw id.
            final Library library = libraryService
                    .get(libraryId)
                    .orElseThrow(() -> new ResourceNotFoundException(
                            "Unable to find library with id = " + libraryId)
                    );

            final List<Collection> notLinkedLibraryCollections = libraryService.getUnlinkedCollections(libraryId);
            final LibraryCollectionsResponse collectionsResponse =
                    libraryCollectionsResponseMapper.from(library, notLinkedLibraryCollections);
            // An empty list from getUnlinkedCollections still produces a 200 response, with the
            // mapped library and no collections.
            return Response.ok(restPresenter.from(collectionsResponse)).build();
        } catch (UserAwareSnapshotsException ex) {
            // The error text calls these collections "unassigned", meaning the same set this
            // endpoint retrieves as unlinked collections.
            return handleUserAwareException(
                    "Error while getting unassigned collections for library with id = " + libraryId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException(
                    "Error while getting unassigned collections for library with id = " + libraryId, ex);
        }
    }
}
