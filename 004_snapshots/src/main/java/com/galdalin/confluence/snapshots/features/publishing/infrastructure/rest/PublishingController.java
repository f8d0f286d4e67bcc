/*
 * Exposes document publishing over REST under /document/publish: PUT starts a publish, GET reads a
 * document's stored publish status and DELETE unpublishes a document. Each handler runs its work
 * inside a try block and turns a UserAwareSnapshotsException or any other exception into a
 * response through the base-class handlers, so callers get a response body rather than a thrown
 * error. Publishing first records the caller's session cookie in the request configuration
 * service, then validates, maps and hands the parameters to the publish service. Status reads go
 * to the status service, whose summary is built from properties stored on the page. Two
 * constructors exist: one for Spring injection and a no-argument one that looks each collaborator
 * up through PluginContainerManager.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotSnapEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishParameters;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatusSummary;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.model.RequestConfiguration;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.mapper.contract.PublishParameterMapper;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.model.PublishRequest;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.ConfigurationService;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.PublishDocumentService;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.PublishStatusService;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Api(value = "/document")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path("/document/publish")
public class PublishingController extends BaseRestController {

    private static final Logger log = LoggerFactory.getLogger(PublishingController.class);
    private final PublishDocumentService publishDocumentService;
    private final PublishStatusService publishStatusService;
    private final PublishParameterMapper parameterMapper;
    /**
     * Receives the caller's JSESSIONID value before each publish, so the publish service is handed
     * parameters only after the session token has been stored here.
     */
    private final ConfigurationService<RequestConfiguration> requestConfigurationService;
    private final EventPublisher eventPublisher;

    /**
     * Spring constructor; the presenter is passed to the base class, and getPublishStatus later
     * uses it through the inherited restPresenter to build its response body.
     */
    @Autowired
    public PublishingController(PublishDocumentService publishDocumentService,
                                PublishStatusService publishStatusService,
                                PublishParameterMapper parameterMapper,
                                RestResponsePresenter<String, Object> restPresenter,
                                ConfigurationService<RequestConfiguration> requestConfigurationService,
                                @ComponentImport EventPublisher eventPublisher) {
        super(restPresenter);
        this.requestConfigurationService = requestConfigurationService;
        this.publishDocumentService = publishDocumentService;
        this.publishStatusService = publishStatusService;
        this.parameterMapper = parameterMapper;
        this.eventPublisher = eventPublisher;
    }

    /**
     * No-argument constructor that resolves every collaborator from PluginContainerManager instead
     * of taking them as arguments.
     */
    @Inject
    public PublishingController() {
        this.publishDocumentService = PluginContainerManager.getComponent(PublishDocumentService.class);
        this.publishStatusService = PluginContainerManager.getComponent(PublishStatusService.class);
        this.parameterMapper = PluginContainerManager.getComponent(PublishParameterMapper.class);
        this.eventPublisher = PluginContainerManager.getComponent(EventPublisher.class);
        // ConfigurationService is looked up by its raw class, so the RequestConfiguration type
        // argument is not checked at this point.
        this.requestConfigurationService = PluginContainerManager.getComponent(ConfigurationService.class);
    }

    @PUT
    @ApiOperation(value = "Publish document")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - Empty"),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response publishDocument(@CookieParam("JSESSIONID") String session, PublishRequest publishRequest) {
        try {
            // The configuration is stored before any validation so it is already in place when
            // publishAsync runs; a request with no JSESSIONID cookie stores a null token.
            requestConfigurationService.setConfiguration(RequestConfiguration.builder()
                    .sessionToken(session)
                    .build());
            // Validation runs twice: once on the raw request body and once on the mapped
            // parameters. A failure in either stops the flow before anything is published or any
            // event is fired.
            publishRequest.validate();
            PublishParameters publishParameters = parameterMapper.from(publishRequest);
            publishParameters.validate();
            // The 200 response carries no publish result; the outcome is later read through the
            // GET endpoint from the status this service stores.
            publishDocumentService.publishAsync(publishParameters);
            // The snap event is published only after publishAsync returns without throwing, so a
            // failed start sends no event.
            eventPublisher.publish(new SnapshotSnapEvent());
            return Response.ok().build();
        } catch (final UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error while publishing the document", ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error while publishing the document", ex);
        }
    }

    @GET
    @Path("{documentId}")
    @ApiOperation(value = "Get publishing status for document")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "200 - PublishStatusSummary", response = PublishStatusRestResponse.class),
            @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
            @ApiResponse(code = 404, message = "200 - Not Found", response = RestResponse.class),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response getPublishStatus(@PathParam("documentId") String documentId) {
        try {
            // Rejects the id before the service parses it as a long. For example, "123" passes,
            // while "", null, "-5" or "1.0" throw ValidationException.
            validatePublishStatusRequest(documentId);
            // An empty Optional, meaning unknown content or no stored status, becomes
            // ResourceNotFoundException. It is then handled by the catch blocks below like any
            // other exception from this block.
            PublishStatusSummary publishStatusSummary = publishStatusService.getPublishStatusSummary(documentId)
                    .orElseThrow(() -> new ResourceNotFoundException("No publish status found for the provided content id"));
            return Response.ok(restPresenter.from(publishStatusSummary)).build();
        } catch (final UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error while getting publishing status of document with id = " + documentId, ex);
        } catch (final Exception ex) {
            return handleUnexpectedException("Error while getting publishing status of document with id = " + documentId, ex);
        }
    }

    /**
     * NumberUtils.isDigits accepts only non-empty strings of digits and puts no bound on length. A
     * 25-digit id therefore passes here, and Long.parseLong in the service then throws
     * NumberFormatException, which reaches the unexpected-exception handler.
     */
    private void validatePublishStatusRequest(String contentId) {
        if (!NumberUtils.isDigits(contentId)) {
            throw new ValidationException("documentId is required and it has to be a number");
        }
    }

    @IsSpaceSnapshotManager
    @DELETE
    @Path("{documentId}")
    @ApiOperation(value = "Unpublish a document by id, unlinking it from collections, removing document, its history and its snapshots")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "No Content"),
            @ApiResponse(code = 409, message = "200 - Conflict", response = RestResponse.class),
            @ApiResponse(code = 403, message = "Custom authorization errors handled by @IsSpaceSnapshotManager annotation", response = String.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response unpublish(@NotNull @PathParam("documentId") String documentId, @NotNull SpaceBoundedRequest request) {
        try {
            // Only the space-bound body is validated; the path id goes to unpublishFromLibrary
            // without the digit check that GET applies.
            request.validate();
            publishDocumentService.unpublishFromLibrary(documentId);
            // Success returns 204 with no body, unlike the 200 replies from the other two
            // handlers.
            return Response.noContent().build();
        } catch (final UserAwareSnapshotsException ex) {
            return handleUserAwareException("Error while unpublishing document with id = " + documentId, ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Error while unpublishing document with id = " + documentId, ex);
        }
    }
}
