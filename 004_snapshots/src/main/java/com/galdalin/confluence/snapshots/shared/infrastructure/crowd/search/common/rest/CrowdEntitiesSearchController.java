/*
 * Exposes two JSON POST endpoints under crowd/search that find users or groups matching a query
 * while leaving out listed exclusions. Each endpoint hands the search to its service, converts the
 * results through CrowdResultsResponsePresenter, then wraps that list with the inherited REST
 * presenter before returning 200 OK. Both endpoints are allowed while the instance is in read-only
 * access mode. Collaborators come either from Spring injection or, in the no-argument constructor,
 * from a lookup in the plugin container.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.rest.model.GroupResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.rest.model.GroupSearchRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.service.GroupSearchService;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserSearchRequest;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.service.UserSearchService;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.BaseRestController;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.presenter.RestResponsePresenter;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.embedded.api.Group;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/crowd/search")
@Slf4j
public class CrowdEntitiesSearchController extends BaseRestController {

  private final UserSearchService userSearchService;
  private final GroupSearchService groupSearchService;
  private final CrowdResultsResponsePresenter crowdResultsResponsePresenter;

  /**
   * Used by Spring, which supplies the search services and the result presenter along with the
   * REST presenter that is passed on to the base class.
   */
  @Autowired
  public CrowdEntitiesSearchController(
      RestResponsePresenter<String, Object> restPresenter,
      UserSearchService userSearchService,
      GroupSearchService groupSearchService,
      CrowdResultsResponsePresenter crowdResultsResponsePresenter) {
    super(restPresenter);
    this.userSearchService = userSearchService;
    this.groupSearchService = groupSearchService;
    this.crowdResultsResponsePresenter = crowdResultsResponsePresenter;
  }

  /**
   * Used when the REST framework builds the resource itself: collaborators are fetched from the
   * plugin container, and the REST presenter is left to the base class's no-argument constructor.
   */
  @Inject
  public CrowdEntitiesSearchController() {
    super();
    this.userSearchService = PluginContainerManager.getComponent(UserSearchService.class);
    this.groupSearchService = PluginContainerManager.getComponent(GroupSearchService.class);
    this.crowdResultsResponsePresenter =
        PluginContainerManager.getComponent(CrowdResultsResponsePresenter.class);
  }

  @POST
  @Path("users")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  @ReadOnlyAccessAllowed
  public Response searchUsers(final UserSearchRequest request) {
    // The query and the exclusion list go to the service unchanged, so any filtering happens there
    // and not in this controller.
    final List<ConfluenceUser> users =
        userSearchService.userSearch(request.getQuery(), request.getExcludedUsers());
    final List<UserResponse> userResponse = crowdResultsResponsePresenter.fromUsers(users);

    // Each user is presented with key, name, display name and thumbnail before the REST presenter
    // wraps the list.
    return Response.ok(restPresenter.from(userResponse)).build();
  }

  @POST
  @Path("groups")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  @ReadOnlyAccessAllowed
  public Response searchGroups(final GroupSearchRequest request) {
    // Each group is presented by its name only.
    final List<Group> groups =
        groupSearchService.groupSearch(request.getQuery(), request.getExcludedGroups());
    final List<GroupResponse> groupResponseList =
        crowdResultsResponsePresenter.fromGroups(groups);

    return Response.ok(restPresenter.from(groupResponseList)).build();
  }
}
