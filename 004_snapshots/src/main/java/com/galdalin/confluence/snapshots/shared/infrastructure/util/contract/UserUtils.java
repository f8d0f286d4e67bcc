/*
 * Gives access to the user bound to the current request thread, plus group, admin and lookup
 * queries on users. Implementations supply the per-user queries. The default methods apply those
 * queries to the thread's user and return false or null when nobody is authenticated.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.util.contract;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public interface UserUtils {
    /**
     * Reads the thread-local authenticated user, which is null for anonymous access; every
     * current-user default below goes through this call.
     */
    static ConfluenceUser getCurrentUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    Set<String> getGroups(ConfluenceUser confluenceUser);

    default Set<String> getCurrentUserGroups() {
        return getGroups(getCurrentUser());
    }

    boolean isConfluenceAdmin(ConfluenceUser confluenceUser);

    default boolean isCurrentUserConfluenceAdmin() {
        if (getCurrentUser() != null) {
            return isConfluenceAdmin(getCurrentUser());
        }
        return false;
    }

    boolean isSpaceAdmin(ConfluenceUser confluenceUser, String spaceKey);

    default boolean isCurrentUserSpaceAdmin(String spaceKey) {
        if (getCurrentUser() != null) {
            return isSpaceAdmin(getCurrentUser(), spaceKey);
        }
        return false;
    }

    @Nullable
    default String getCurrentUserId() {
        ConfluenceUser user = getCurrentUser();
        // A user without a key also yields null, so callers only handle one absent case.
        if (user == null || user.getKey() == null) {
            return null;
        }
        return user.getKey().getStringValue();
    }

    @Nullable
    default String getCurrentUserName() {
        ConfluenceUser user = getCurrentUser();
        return user != null ? user.getName() : null;
    }

    Optional<String> getUserKeyByName(String username);

    ConfluenceUser getUserByKey(String userKey);

    ConfluenceUser getUserByName(String userName);
}
