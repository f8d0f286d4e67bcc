/*
 * Serves JSON REST endpoints under /document: reading a document's latest state or a given
 * version, and linking, moving and unlinking documents between collections. Each endpoint
 * validates input, calls DocumentService, turns the domain result into a response model through
 * one of two mappers, and wraps it with the inherited restPresenter before building the Response.
 * Errors go through two catch blocks: UserAwareSnapshotsException goes to
 * handleUserAwareException, and any other exception goes to handleUnexpectedException, both from
 * BaseRestController. The three endpoints that change data also carry @IsSpaceSnapshotManager.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.DocumentMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.collection.CollectionDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.DocumentLinkRequest;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.DocumentMoveRequest;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.DocumentQueryResponse;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.DocumentService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Api("/document")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("/document")
public class DocumentController extends BaseRestController {

    private static final Logger log = LoggerFactory.getLogger(DocumentController.class);

    /**
     * Receives every read and every change; the controller itself holds no document state between
     * requests.
     */
    private final DocumentService documentService;
    /**
     * Used only by the two GET endpoints to turn a Document into a DocumentQueryResponse.
     */
    private final DocumentMapper<DocumentQueryResponse> responseMapper;
    /**
     * Used by link and move, which both return the affected Collection rather than the document.
     */
    private final CollectionDocumentsResponseMapper collectionDocumentsMapper;

    /**
     * Wiring constructor: the presenter goes to the superclass, which exposes it as restPresenter,
     * and the three collaborators are kept in the final fields.
     */
    @Autowired
    public DocumentController(DocumentService documentService, DocumentMapper<DocumentQueryResponse> responseMapper,
                              RestResponsePresenter<String, Object> restPresenter,
                              CollectionDocumentsResponseMapper collectionDocumentsMapper) {
        super(restPresenter);
        this.documentService = documentService;
        this.responseMapper = responseMapper;
        this.collectionDocumentsMapper = collectionDocumentsMapper;
    }

    /**
     * No-argument constructor for the injection path; it fills the same three final fields by
     * looking each component up in PluginContainerManager.
     */
    @Inject
    public DocumentController() {
        this.documentService = PluginContainerManager.getComponent(DocumentService.class);
        // The lookup uses the raw DocumentMapper class, so the DocumentQueryResponse type argument
        // is not checked when it is assigned.
        this.responseMapper = PluginContainerManager.getComponent(DocumentMapper.class);
        this.collectionDocumentsMapper = PluginContainerManager.getComponent(CollectionDocumentsResponseMapper.class);
    }

    @GET
    @Path("{documentId}")
    @ApiOperation("Get document by documentId")
    @ApiResponses({
        // These Swagger annotations only document the endpoint; the status actually sent is
        // whatever Response the success path or the handle methods build.
        @ApiResponse(code = 200, message = "200 - DocumentQueryResponse", response = DocumentRestResponse.class),
        @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
        @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
        @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response getDocument(@PathParam("documentId") final String documentId) {
        try {
            // Runs before the service call so a missing or non-numeric id fails as a
            // ValidationException and never reaches DocumentService.
            validateGetDocumentRequest(documentId);
            // An empty Optional becomes a ResourceNotFoundException thrown inside the try, so it
            // is answered by one of the catch blocks below rather than escaping the method.
            Document document = documentService.get(documentId).orElseThrow(() ->
                new ResourceNotFoundException("No document published for documentId = " + documentId));
            DocumentQueryResponse response = responseMapper.from(document);
            // The mapped response is wrapped by the presenter, and the result is the entity of a
            // 200 response.
            return Response.ok(restPresenter.from(response)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error getting document with documentId " + documentId,
                ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error getting document with documentId " + documentId,
                ex);
        }
    }

    @GET
    @Path("{documentId}/{version}")
    @ApiOperation("Get document version by documentId")
    @ApiResponses({
        @ApiResponse(code = 200, message = "200 - DocumentQueryResponse", response = DocumentRestResponse.class),
        @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
        @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
        @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response getDocumentVersion(@PathParam("documentId") final String documentId,
                                       @PathParam("version") final Integer version) {
        try {
            // Only documentId is checked; version is passed to the service as given, so any
            // integer, including zero or a negative value, reaches getMetadata.
            validateGetDocumentRequest(documentId);
            // Uses getMetadata with the version instead of get, so this path can return an older
            // version; an empty result is reported as not found for that id and version pair.
            Document document = documentService.getMetadata(documentId, version).orElseThrow(() ->
                new ResourceNotFoundException("No document found for id " + documentId + "and version = " + version));
            DocumentQueryResponse response = responseMapper.from(document);
            return Response.ok(restPresenter.from(response)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error getting document with documentId " + documentId + " and version "
                + version, ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error getting document with documentId " + documentId + " and version "
                + version, ex);
        }
    }

    /**
     * Shared by both GET endpoints. Note that NumberUtils.isCreatable accepts any Java number
     * literal, so "42" passes, and so do "-3", "12.5", "1e3" and "0x1F", while "abc", "" and "   "
     * are rejected.
     */
    private void validateGetDocumentRequest(String documentId) {
        if (documentId == null || documentId.isBlank() || !NumberUtils.isCreatable(documentId)) {
            throw new ValidationException("documentId is required and has to be a number");
        }
    }

    @POST
    @Path("{documentId}/link")
    @IsSpaceSnapshotManager
    @ApiOperation(value = "Link document to collection",
        notes = "Links document to collection and set position in hierarchy")
    @ApiResponses({
        @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse",
            response = CollectionDocumentRestResponse.class),
        @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
        @ApiResponse(code = 403, message = "Custom authorization errors handled by "
            + "@IsSpaceSnapshotManager annotation", response = String.class),
        @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
        @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response linkDocument(@PathParam("documentId") final String documentId,
                                 @ApiParam(name = "Request Payload", required = true) @NotNull
                                 final DocumentLinkRequest request) {
        try {
            // The payload validates itself before the service is called; unlike the GET endpoints,
            // the path documentId is not checked here.
            request.validate();
            // The parent from the request sets where the document sits in the collection's
            // hierarchy, and the service returns the collection it linked into.
            Collection collection = documentService.linkDocumentToCollection(documentId, request.getCollectionId(),
                request.getParent());
            // The body describes the collection after the link, mapped by
            // collectionDocumentsMapper, not the linked document.
            return Response.ok(restPresenter.from(collectionDocumentsMapper.from(collection))).build();
        } catch (UserAwareSnapshotsException ex) {
            // The log message names the requested collection id from the payload, which the catch
            // can reach because request is a method parameter.
            return handleUserAwareException("Error linking document = " + documentId + " to collection = "
                + request.getCollectionId(), ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error linking document = " + documentId + " to collection = "
                + request.getCollectionId(), ex);
        }
    }

    @POST
    @Path("{documentId}/move")
    @IsSpaceSnapshotManager
    @ApiOperation(value = "Move document from one collection to another",
        notes = "Move document from one collection to another and set position in hierarchy")
    @ApiResponses({
        @ApiResponse(code = 200, message = "200 - CollectionDocumentsResponse",
            response = CollectionDocumentRestResponse.class),
        @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
        @ApiResponse(code = 403, message = "Custom authorization errors handled by "
            + "@IsSpaceSnapshotManager annotation", response = String.class),
        @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
        @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response moveDocument(@PathParam("documentId") final String documentId,
                                 @ApiParam(name = "Request Payload", required = true) @NotNull
                                 final DocumentMoveRequest request) {
        try {
            // Payload validation happens first, so a bad origin, target or parent is rejected
            // before anything is moved.
            request.validate();
            // The origin collection, the target collection and the new parent all go to one
            // service call; the returned Collection is what the response describes.
            Collection collection = documentService.move(documentId, request.getOriginCollectionId(),
                request.getTargetCollectionId(), request.getParent());
            return Response.ok(restPresenter.from(collectionDocumentsMapper.from(collection))).build();
        } catch (UserAwareSnapshotsException ex) {
            // Error messages name only the target collection, not the origin.
            return handleUserAwareException("Error moving document = " + documentId + " to collection = "
                + request.getTargetCollectionId(), ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error moving document = " + documentId + " to collection = "
                + request.getTargetCollectionId(), ex);
        }
    }

    @DELETE
    @Path("{documentId}/link/{collectionId}")
    @IsSpaceSnapshotManager
    @ApiOperation("Unlink document from collection")
    @ApiResponses({
        @ApiResponse(code = 204, message = "204 - OK"),
        @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
        @ApiResponse(code = 403, message = "Custom authorization errors handled by "
            + "@IsSpaceSnapshotManager annotation", response = String.class),
        @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
        @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response unlinkDocument(@PathParam("documentId") final String documentId,
                                   @PathParam("collectionId") final String collectionId,
                                   @ApiParam(name = "Request Payload", required = true) @NotNull
                                   final SpaceBoundedRequest spaceBoundedRequest) {
        try {
            // Only the path ids reach the service; the spaceBoundedRequest body is not passed on
            // by this method.
            documentService.unlinkDocumentFromCollection(documentId, collectionId);
            // On success this endpoint returns 204 with no body, unlike link and move, which
            // return the updated collection.
            return Response.noContent().build();
        } catch (UserAwareSnapshotsException ex) {
            // The message is built by plain concatenation with no separator, so document 7 and
            // collection 3 log as "Error unlinking document7 from collection3".
            return handleUserAwareException("Error unlinking document" + documentId + " from collection"
                + collectionId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error unlinking document" + documentId + " from collection"
                + collectionId, ex);
        }
    }
}
