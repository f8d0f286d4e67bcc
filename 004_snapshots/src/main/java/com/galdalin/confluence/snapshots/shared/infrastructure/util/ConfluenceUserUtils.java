/*
 * Answers user questions against Confluence's managers: the group names of a user, whether a user
 * is a Confluence or system administrator, and whether a user can set a space's permissions. It
 * also looks up users and user keys by name or key. The group and permission checks treat a null
 * user as having no groups and no admin rights. Both permission checks run their query through the
 * access mode service's read-only exemption. The class holds only the injected managers, so its
 * methods can be called in any order.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.util;

import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceUserUtils implements UserUtils {

    private static final Logger log = LoggerFactory.getLogger(ConfluenceUserUtils.class);

    private final UserAccessor userAccessor;
    private final GroupManager groupManager;
    private final SpacePermissionManager spacePermissionManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final AccessModeService accessModeService;


    @Autowired
    public ConfluenceUserUtils(@ComponentImport UserAccessor userAccessor,
                               @ComponentImport GroupManager groupManager,
                               @ComponentImport SpacePermissionManager spacePermissionManager,
                               @ComponentImport SpaceManager spaceManager,
                               @ComponentImport PermissionManager permissionManager,
                               @ComponentImport AccessModeService accessModeService) {
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.accessModeService = accessModeService;
    }

    /**
     * Lombok's SneakyThrows rethrows checked exceptions from the group lookup without declaring
     * them. Collecting into a set collapses any repeated group names, and a null user gives an
     * empty set.
     */
    @Override
    @SneakyThrows
    public Set<String> getGroups(ConfluenceUser user) {
        if (user != null) {
            Pager<Group> userGroups = this.groupManager.getGroups(user);
            // Pager exposes iterator(), so this method reference adapts it to an Iterable that can
            // be streamed.
            Iterable<Group> iterable = userGroups::iterator;
            return StreamSupport.stream(iterable.spliterator(), false)
                    .map(Entity::getName)
                    .collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * True when the user holds either Confluence administrator or system administrator rights;
     * false for a null user.
     */
    @Override
    public boolean isConfluenceAdmin(ConfluenceUser user) {
        if (user != null) {
            // The check runs inside withReadOnlyAccessExemption, so it goes through the read-only
            // access exemption.
            return accessModeService.withReadOnlyAccessExemption(() ->
                    permissionManager.isConfluenceAdministrator(user) || permissionManager.isSystemAdministrator(user)
            );
        } else {
            return false;
        }
    }

    /**
     * Space admin here means holding the SETSPACEPERMISSIONS permission on the space with the
     * given key.
     */
    @Override
    public boolean isSpaceAdmin(ConfluenceUser user, String spaceKey) {
        if (user != null) {
            // A key with no space logs a warning and returns false, so the permission manager is
            // never asked about a missing space.
            Optional<Space> optionalSpace = Optional.ofNullable(spaceManager.getSpace(spaceKey));
            if (optionalSpace.isEmpty()) {
                log.warn("Space Key provided does not exist: " + spaceKey);
                return false;
            }

            return accessModeService.withReadOnlyAccessExemption(() ->
                    spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", optionalSpace.get(), user)
            );
        } else {
            return false;
        }
    }

    /**
     * Resolves a username to the string form of its user key, giving an empty Optional when no
     * user has that name.
     */
    @Override
    public Optional<String> getUserKeyByName(String username) {
        ConfluenceUser user = userAccessor.getUserByName(username);
        return (user != null) ? Optional.of(user.getKey().getStringValue()) : Optional.empty();
    }

    /**
     * Wraps the given string in a UserKey and returns whatever UserAccessor finds for it.
     */
    @Override
    public ConfluenceUser getUserByKey(String userId) {
        return userAccessor.getUserByKey(new UserKey(userId));
    }

    @Override
    public ConfluenceUser getUserByName(String username) {
        return userAccessor.getUserByName(username);
    }
}
