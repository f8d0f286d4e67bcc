/*
 * Turns Confluence users and Crowd groups into REST response objects. Groups need no lookup and
 * use their name as both id and label. Users are turned into responses through the user accessor
 * and enriched with a thumbnail link built from the global base URL, the web app context path and
 * the user's profile picture.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest;

import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.model.EntityResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.rest.model.GroupResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserResponse;
import com.atlassian.confluence.api.service.settings.SettingsService;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CrowdResultsResponsePresenter {

  private final BootstrapManager bootstrapManager;
  private final SettingsService settingsService;
  private final UserAccessor userAccessor;

  public CrowdResultsResponsePresenter(
      @ComponentImport final BootstrapManager bootstrapManager,
      @ComponentImport final SettingsService settingsService,
      @ComponentImport final UserAccessor userAccessor) {
    this.bootstrapManager = bootstrapManager;
    this.settingsService = settingsService;
    this.userAccessor = userAccessor;
  }

  public List<UserResponse> fromUsers(final List<ConfluenceUser> confluenceUsers) {
    return confluenceUsers.stream().map(this::mapToUserResult).collect(Collectors.toList());
  }

  public List<GroupResponse> fromGroups(final List<Group> confluenceGroupList) {
    return confluenceGroupList.stream()
        .map(group -> fromGroup(group.getName()))
        .collect(Collectors.toList());
  }

  /**
   * Chooses by entity kind, reading id as a user key for USER and as a group name for GROUP; any
   * other constant yields null.
   */
  public EntityResponse from(final String id, @NotNull final PermissionEntity entity) {
    switch (entity) {
      case USER:
        return fromUser(id);
      case GROUP:
        return fromGroup(id);
      default:
        return null;
    }
  }

  public UserResponse fromUser(final String userId) {
    // The id has to be a user key string rather than a username, because it is wrapped in a
    // UserKey for the lookup.
    return mapToUserResult(userAccessor.getUserByKey(new UserKey(userId)));
  }

  public GroupResponse fromGroup(final String groupName) {
    return GroupResponse.builder().id(groupName).name(groupName).build();
  }

  private UserResponse mapToUserResult(final ConfluenceUser user) {
    final UserResponse.UserResponseBuilder resultBuilder =
        UserResponse.builder()
            .id(user.getKey().getStringValue())
            .name(user.getName())
            .displayName(user.getFullName());

    final ProfilePictureInfo info = userAccessor.getUserProfilePicture(user);
    final String baseUrl = settingsService.getGlobalSettings().getBaseUrl();
    final String contextPath = bootstrapManager.getWebAppContextPath();
    // The first contextPath.length() characters of the picture reference are dropped and the rest
    // is appended to the base URL; for example, base B, context "/ctx" and reference
    // "/ctx/img.png" give "B/img.png".
    try {
      resultBuilder.thumbnailHref(
          new URI(baseUrl + info.getUriReference().substring(contextPath.length())));
    } catch (URISyntaxException e) {
      log.error("Can not create thumbnail link for user {}.",
          user.getName(), e);
    }

    return resultBuilder.build();
  }
}
