/* Part of the stand-in Confluence host: the seed data's users and groups, looked up and searched. */
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HostUsers implements UserAccessor, GroupManager, CrowdService {
    private final Seed seed;

    public HostUsers(Seed seed) {
        this.seed = seed;
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : seed.users.stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : seed.user(name).orElse(null);
    }

    /** Every seed user has the default picture. */
    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        return new ProfilePictureInfo("/images/icons/profilepics/default.svg");
    }

    @Override
    public Pager<Group> getGroups(User user) {
        List<Group> groups = seed.groups.stream().filter(g -> seed.isMember(user.getName(), g.name))
                .map(g -> (Group) () -> g.name).collect(Collectors.toList());
        return groups::iterator;
    }

    /**
     * Users (name, displayName, email, active) or groups (name, description) matching the query's restriction, by name,
     * from its start index up to its maximum; of the return type (the crowd User or Group, or their names).
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(Query<T> query) {
        boolean groups = query instanceof GroupQuery;
        Stream<Map<String, Object>> entries = groups
                ? seed.groups.stream().map(g -> Map.of("name", g.name, "description", g.description == null ? "" : g.description))
                : seed.users.stream().map(u -> Map.of("name", u.getName(), "displayName", u.getFullName(), "email", u.getEmail(), "active", true));
        Function<String, Object> result = query.getReturnType() == String.class ? name -> name
                : groups ? name -> (com.atlassian.crowd.embedded.api.Group) () -> name : name -> (com.atlassian.crowd.embedded.api.User) () -> name;
        return entries.filter(e -> matches(query.getSearchRestriction(), e))
                .map(e -> (String) e.get("name")).sorted(Comparator.comparing(String::toLowerCase))
                .skip(query.getStartIndex()).limit(query.getMaxResults() < 0 ? Long.MAX_VALUE : query.getMaxResults())
                .map(name -> (T) result.apply(name)).collect(Collectors.toList());
    }

    private static boolean matches(SearchRestriction restriction, Map<String, Object> entry) {
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction bool = (BooleanRestriction) restriction;
            return bool.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? bool.getRestrictions().stream().allMatch(r -> matches(r, entry))
                    : bool.getRestrictions().stream().anyMatch(r -> matches(r, entry));
        }
        if (restriction instanceof TermRestriction) {
            TermRestriction<?> term = (TermRestriction<?>) restriction;
            Object value = entry.get(term.getProperty().getPropertyName());
            if (value == null || term.getValue() == null) {
                return false;
            }
            if (!(value instanceof String)) {
                return value.equals(term.getValue());
            }
            String text = ((String) value).toLowerCase();
            String wanted = term.getValue().toString().toLowerCase();
            // Every match mode other than CONTAINS is treated as equality here, so a STARTS_WITH
            // restriction finds only exact names, unlike Crowd, which matches by prefix.
            return term.getMatchMode() == MatchMode.CONTAINS ? text.contains(wanted) : text.equals(wanted);
        }
        return true;
    }
}
