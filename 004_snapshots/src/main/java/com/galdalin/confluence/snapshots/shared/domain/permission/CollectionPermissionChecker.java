/*
 * Decides whether a Confluence user may edit or view a collection. The collection owner passes
 * both checks. Editing otherwise needs a group or user permission of type EDIT. Viewing accepts a
 * group or user permission of any type, so every editor is also a viewer. Users are matched
 * case-insensitively by key or by name, and group membership comes from UserUtils.getGroups.
 */
package com.galdalin.confluence.snapshots.shared.domain.permission;

import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.UserCollectionPermission;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.atlassian.confluence.user.ConfluenceUser;

import org.springframework.stereotype.Component;

@Component
public class CollectionPermissionChecker {
  private final UserUtils userUtils;

  public CollectionPermissionChecker(UserUtils userUtils) {
    this.userUtils = userUtils;
  }

  public boolean isUserEditorOfCollection(ConfluenceUser user, Collection collection) {
    return isUserOwnerOfCollection(user, collection)
        || isUserGroupEditorOfCollection(user, collection)
        || isUserEntityEditorOfCollection(user, collection);
  }

  public boolean isUserViewerOfCollection(ConfluenceUser user, Collection collection) {
    return isUserOwnerOfCollection(user, collection)
        || isUserGroupViewerOfCollection(user, collection)
        || isUserEntityViewerOfCollection(user, collection);
  }

  /**
   * Either match is enough: the owner's userId against the user key, or the owner's username
   * against the user name, ignoring case in both.
   */
  public boolean isUserOwnerOfCollection(ConfluenceUser user, Collection collection) {
    return collection.getOwner().getUserId().equalsIgnoreCase(user.getKey().getStringValue())
        || collection.getOwner().getUsername().equalsIgnoreCase(user.getName());
  }

  private boolean isUserGroupEditorOfCollection(ConfluenceUser user, Collection collection) {
    // getGroups runs again for each EDIT permission checked, until one matches or the list ends.
    return collection.getGroupCollectionPermissions().stream()
        .filter(p -> p.permissionType == PermissionType.EDIT)
        .anyMatch(p -> userUtils.getGroups(user).contains(p.permissionEntityId));
  }

  private boolean isUserEntityEditorOfCollection(ConfluenceUser user, Collection collection) {
    return collection.getUserCollectionPermissions().stream()
        .filter(p -> p.permissionType == PermissionType.EDIT)
        .anyMatch(p -> isUserEntityEqualsUserPermission(user, p));
  }

  /**
   * No filter on permission type here, so an EDIT grant to one of the user's groups also grants
   * viewing.
   */
  private boolean isUserGroupViewerOfCollection(ConfluenceUser user, Collection collection) {
    return collection.getGroupCollectionPermissions().stream()
        .anyMatch(p -> userUtils.getGroups(user).contains(p.permissionEntityId));
  }

  private boolean isUserEntityViewerOfCollection(ConfluenceUser user, Collection collection) {
    return collection.getUserCollectionPermissions().stream()
        .anyMatch(p -> isUserEntityEqualsUserPermission(user, p));
  }

  /**
   * A permission matches if its entity id equals the user key or its entity name equals the user
   * name, ignoring case in both.
   */
  private boolean isUserEntityEqualsUserPermission(
      ConfluenceUser user, UserCollectionPermission userPermission) {
    return userPermission.permissionEntityId.equalsIgnoreCase(user.getKey().getStringValue())
        || userPermission.permissionEntityName.equalsIgnoreCase(user.getName());
  }
}
