/* Part of the stand-in Confluence host: permissions from the seed data's groups and spaces. */
package standin;

import com.atlassian.confluence.security.PermissionManager;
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
}
