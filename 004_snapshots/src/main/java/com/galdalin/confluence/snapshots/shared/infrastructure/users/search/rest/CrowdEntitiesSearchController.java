/*
 * Exposes a POST endpoint at crowd/search/users that takes a JSON search request and returns
 * matching Confluence users as JSON. Data flows in one direction: the search service finds users
 * from the query while leaving out the excluded ones, the user presenter turns each user into a
 * response object, and the generic REST presenter wraps that list as the response body. The
 * controller keeps no state of its own beyond the three collaborators passed to its constructor,
 * and the endpoint is allowed to run while the site is in read-only mode.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest;

import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model.UserResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model.UserSearchRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.users.search.service.UserSearchService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User search controller.
 */
@Path("/crowd/search")
public class CrowdEntitiesSearchController {

    private static final Logger log = LoggerFactory.getLogger(CrowdEntitiesSearchController.class);

    private final UserSearchService userSearchService;

    private final UserResultsResponsePresenter userResultsResponsePresenter;

    private final RestResponsePresenter<String, Object> restPresenter;

    /**
     * Creates the controller.
     */
    public CrowdEntitiesSearchController(UserSearchService userSearchService,
                                         UserResultsResponsePresenter userResultsResponsePresenter,
                                         RestResponsePresenter<String, Object> restPresenter) {
        this.userSearchService = userSearchService;
        this.userResultsResponsePresenter = userResultsResponsePresenter;
        this.restPresenter = restPresenter;
    }

    /**
     * Search for users based on a query.
     *
     * @param request        search request
     * @return list of found users.
     */
    @POST
    @Path("users")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ReadOnlyAccessAllowed
    public Response searchUsers(UserSearchRequest request) {
        // The query and the exclusion list are passed on unchanged, so all matching and filtering
        // happens inside the search service.
        List<ConfluenceUser> users = userSearchService.userSearch(request.getQuery(), request.getExcludedUsers());
        // Yields exactly one response per found user, in the order the service returned them.
        List<UserResponse> userResponse = userResultsResponsePresenter.from(users);
        // Always answers with status 200, whatever the search found; an empty result becomes an
        // empty list wrapped by the REST presenter.
        return Response.ok(restPresenter.from(userResponse)).build();
    }
}
