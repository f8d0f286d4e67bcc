/*
 * Exposes GET and PUT on /settings/global for reading and writing the global settings as JSON
 * through GlobalSettingsService. Both handlers send a UserAwareSnapshotsException to
 * handleUserAwareException and any other exception to handleUnexpectedException from the base
 * controller, each with its own message, so no exception escapes the handler. GET output goes
 * through the inherited restPresenter, while PUT returns an empty 200 on success.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.settings.rest;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.settings.GlobalSettings;
import com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsConfluenceAdmin;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.settings.rest.model.GlobalSettingsSaveRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;
import com.galdalin.confluence.snapshots.shared.service.contract.GlobalSettingsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * REST controller for plugin global settings
 *
 */
@Api("/settings")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@Path("/settings")
public class GlobalSettingsController extends BaseRestController {

    private static final Logger log = getLogger(GlobalSettingsController.class);

    private final GlobalSettingsService globalSettingsService;

    /**
     * Creates an instance of GlobalSettingsController
     *
     * @param restPresenter {@link RestResponsePresenter<String, Object>} object, which helps to represent the result
     */
    @Autowired
    public GlobalSettingsController(GlobalSettingsService globalSettingsService, RestResponsePresenter<String, Object> restPresenter) {
        // The presenter is handed to the base controller, which holds it as the restPresenter that
        // getGlobalSettings uses.
        super(restPresenter);
        this.globalSettingsService = globalSettingsService;
    }

    /**
     * No-argument constructor for the REST container's injection. It pulls the service from
     * PluginContainerManager instead of receiving it, and it implicitly calls the base class's
     * no-argument constructor rather than passing a presenter.
     */
    @Inject
    public GlobalSettingsController() {
        this.globalSettingsService = PluginContainerManager.getComponent(GlobalSettingsService.class);
    }

    /**
     * Save Global Settings
     *
     * @return {@link Response} 200 - OK
     */
    @PUT
    @Path("/global")
    @IsConfluenceAdmin
    @ApiOperation("Save Global Settings")
    @ApiResponses({
            @ApiResponse(code = 200, message = "200 - OK"),
            @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response saveGlobalSettings(@ApiParam(name = "Request Payload", required = true) @NotNull GlobalSettingsSaveRequest globalSettingsRequest) {
        try {
            // Validation runs before saving and receives the current isPatRequired flag; if it
            // throws, save is never reached and nothing is stored.
            globalSettingsRequest.validate(globalSettingsService.isPatRequired());
            globalSettingsService.save(globalSettingsRequest.getGlobalSettings());
            return Response.ok().build();
        } catch (UserAwareSnapshotsException ex) {
            // This catch must come before catch (Exception), which Java would otherwise reject as
            // leaving it unreachable.
            return handleUserAwareException("Exception while saving the Global Settings", ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Exception while saving the Global Settings", ex);
        }
    }

    @GET
    @Path("/global")
    @IsConfluenceAdmin
    @ApiOperation("Retrieve Global Settings")
    @ApiResponses({
            @ApiResponse(code = 200, message = "200 - GlobalSettingsRestResponse", response = GlobalSettingsRestResponse.class),
            @ApiResponse(code = 400, message = "200 - Bad Request", response = RestResponse.class),
            @ApiResponse(code = 500, message = "500 - Internal Server Error", response = RestResponse.class)
    })
    public Response getGlobalSettings() {
        try {
            final GlobalSettings globalSettings = globalSettingsService.get();
            // The settings go through the presenter's from(data) default, which wraps them as the
            // data of a RestResponse before rendering; a null from the service is passed on the
            // same way.
            return Response.ok(restPresenter.from(globalSettings)).build();
        } catch (UserAwareSnapshotsException ex) {
            return handleUserAwareException("Exception while retrieving the Global Settings", ex);
        } catch (Exception ex) {
            return handleUnexpectedException("Exception while retrieving the Global Settings", ex);
        }
    }
}
