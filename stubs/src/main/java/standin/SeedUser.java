/* Part of the stand-in Confluence host: a user of the seed data. */
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

public class SeedUser implements ConfluenceUser {
    String name;
    String fullName;
    String email;
    String password;
    transient Seed seed;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public UserKey getKey() {
        // The key is built from the name here, unlike Confluence, whose stored user key survives a
        // rename.
        return new UserKey("key-" + name);
    }

    @Override
    public String getLowerName() {
        return name.toLowerCase();
    }

    public boolean passwordMatches(String given) {
        return password != null && password.equals(given);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SeedUser && ((SeedUser) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
