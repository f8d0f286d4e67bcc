/*
 * Turns Confluence users and groups into REST response objects. A user response carries the user
 * key, login name, full name and a thumbnail link. The link is built by cutting the web-app
 * context path off the profile picture's relative reference and putting the global base URL in
 * front of it. A group response carries only its name as the id, with no lookup. The two-argument
 * from method chooses between these on the permission entity kind, and fromUser first looks the
 * user up by key. The class keeps no state beyond the injected Confluence components.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest;

import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model.EntityResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model.GroupResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model.UserResponse;
import com.atlassian.confluence.api.service.settings.SettingsService;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserResultsResponsePresenter {

    private static final Logger log = LoggerFactory.getLogger(UserResultsResponsePresenter.class);
    private final BootstrapManager bootstrapManager;
    private final SettingsService settingsService;
    private final UserAccessor userAccessor;

    public UserResultsResponsePresenter(@ComponentImport BootstrapManager bootstrapManager,
                                        @ComponentImport SettingsService settingsService,
                                        @ComponentImport UserAccessor userAccessor) {
        this.bootstrapManager = bootstrapManager;
        this.settingsService = settingsService;
        this.userAccessor = userAccessor;
    }

    /**
     * Maps the users one-to-one and keeps their order; an empty input gives an empty list.
     */
    public List<UserResponse> from(List<ConfluenceUser> confluenceUsers) {
        return confluenceUsers.stream().map(this::mapToUserResult).collect(Collectors.toList());
    }

    public EntityResponse from(String id, @NotNull PermissionEntity entity) {
        // Switching on a null entity throws NullPointerException; kinds other than USER and GROUP
        // give null.
        switch (entity) {
            case USER:
                return fromUser(id);
            case GROUP:
                return fromGroup(id);
            default:
                return null;
        }

    }

    public UserResponse fromUser(String userId) {
        // The id is read as a user key, not as a login name.
        return mapToUserResult(userAccessor.getUserByKey(new UserKey(userId)));
    }

    public GroupResponse fromGroup(String groupName) {
        return GroupResponse
                .builder()
                .id(groupName)
                .build();
    }

    private UserResponse mapToUserResult(ConfluenceUser user) {
        final UserResponse.UserResponseBuilder resultBuilder = UserResponse
                .builder()
                .id(user.getKey().getStringValue())
                .name(user.getName())
                .displayName(user.getFullName());

        final ProfilePictureInfo info = userAccessor.getUserProfilePicture(user);
        // The base URL and context path are read again for every user mapped.
        final String baseUrl = settingsService.getGlobalSettings().getBaseUrl();
        final String contextPath = bootstrapManager.getWebAppContextPath();

        try {
            // The reference is cut by the context path's length without checking that it starts
            // with it. Example: with context path "/wiki" (5 chars) and reference
            // "/wiki/images/a.png", substring(5) gives "/images/a.png", which is appended to the
            // base URL.
            resultBuilder.thumbnailHref(new URI(baseUrl + info.getUriReference().substring(contextPath.length())));
        } catch (URISyntaxException e) {
            // On a malformed URI the thumbnail stays unset and the response is still built and
            // returned.
            log.error("Can not create thumbnail link for user " + user.getName() + ".", e);
        }

        return resultBuilder.build();

    }
}
