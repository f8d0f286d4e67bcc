/*
 * Serves snapshot document files over JAX-RS GET requests under /delivery. Everything after that
 * prefix is passed as a path to DocumentRetrieval, together with a type derived from the Accept
 * header. On success the returned stream is written as the body, with a media type derived from
 * the file name in the path. Failures become error responses through the BaseRestController
 * handlers, which are split between user-aware snapshot exceptions and anything else.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.rest;

import com.galdalin.confluence.snapshots.features.delivery.service.DocumentRetrieval;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.MimeUtils;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ResponseBody;

@Path("/delivery")
@Api("/document")
public class DocumentDelivery extends BaseRestController {

  private static final Logger log = LoggerFactory.getLogger(DocumentDelivery.class);

  private final DocumentRetrieval documentRetrieval;

  @Autowired
  public DocumentDelivery(RestResponsePresenter<String, Object> restPresenter,
                          DocumentRetrieval documentRetrieval) {
    super(restPresenter);
    this.documentRetrieval = documentRetrieval;
  }

  /**
   * No-argument constructor for container instantiation: it looks DocumentRetrieval up through
   * PluginContainerManager instead of taking it as a parameter, and it relies on the implicit
   * superclass no-argument constructor because it passes no presenter.
   */
  @Inject
  public DocumentDelivery() {
    this.documentRetrieval = PluginContainerManager.getComponent(DocumentRetrieval.class);
  }

  /**
   * The {path:.*} template matches the rest of the URL including slashes, so a request for
   * /delivery/abc/img/a.png yields the path abc/img/a.png.
   */
  @GET
  @Path("{path:.*}")
  @ResponseBody
  @ApiOperation("Deliver document snapshot file")
  @ApiResponses({
      @ApiResponse(code = 200, message = "FileInputStream"),
      @ApiResponse(code = 400, message = "Bad Request", response = RestResponse.class),
      @ApiResponse(code = 404, message = "Not Found", response = RestResponse.class),
      @ApiResponse(code = 409, message = "Conflict", response = RestResponse.class),
      @ApiResponse(code = 500, message = "Internal Server Error", response = RestResponse.class),
  })
  public Response getDocument(@HeaderParam("Accept") String contentType, @PathParam("path") String path) {
    try {
      // The Accept header picks the retrieval type, while the response media type below comes from
      // the path's file name, so the two are derived from different inputs.
      String type = MimeUtils.detectTypeFromContentType(contentType);
      InputStream resource = documentRetrieval.retrieveDocument(path, type);
      return Response.status(Response.Status.OK)
                .type(MimeUtils.detectMimeFromFileName(path))
                .entity(resource)
                .build();

    } catch (UserAwareSnapshotsException ex) {
      return handleNonWrappedResponseException("There was an error retrieving document with path = " + path, ex);
    } catch (Exception ex) {
      return handleUnexpectedNonWrappedResponseException("There was an error retrieving document with path = " + path, ex);
    }
  }

}
