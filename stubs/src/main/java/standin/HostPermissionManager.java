/* Part of the stand-in Confluence host: permissions from the seed data's groups and spaces. */
package standin;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public class HostPermissionManager implements PermissionManager {
    public static final String ADMINISTRATORS = "confluence-administrators";
    private final Seed seed;

    public HostPermissionManager(Seed seed) {
        this.seed = seed;
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return user != null && seed.isMember(user.getName(), ADMINISTRATORS);
    }

    @Override
    public boolean isSystemAdministrator(User user) {
        return isConfluenceAdministrator(user);
    }

    /** VIEW: the user administers or views the space of the target (a space or content in one). */
    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        Space space = target instanceof Space ? (Space) target
                : target instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) target).getSpace() : null;
        return user != null && space != null && seed.space(space.getKey())
                .map(s -> s.admins.contains(user.getName()) || s.viewers.contains(user.getName())).orElse(false);
    }
}
