/* Part of the stand-in Confluence host: the seed data's spaces, their permissions and their properties (kept in memory). */
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;
import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.user.User;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class HostSpaces implements SpaceManager, SpaceService, SpacePermissionManager {
    private static final String SETSPACEPERMISSIONS = "SETSPACEPERMISSIONS";
    private final Seed seed;
    /** Space properties by space key and property key. */
    private final Map<String, Map<String, JsonSpaceProperty>> properties = new ConcurrentHashMap<>();

    public HostSpaces(Seed seed) {
        this.seed = seed;
    }

    @Override
    public Space getSpace(String spaceKey) {
        return seed.space(spaceKey).map(s -> {
            Space space = new Space();
            space.setId(s.id);
            space.setKey(s.key);
            space.setName(s.name);
            return space;
        }).orElse(null);
    }

    /** SETSPACEPERMISSIONS for the space's administrators; any other permission also for its viewers. */
    @Override
    public boolean hasPermission(String permissionType, Space space, User user) {
        // Only the user's name is looked up in the seed space's admin and viewer lists, whatever
        // the permission type except SETSPACEPERMISSIONS; Confluence also grants space permissions
        // through groups and separately per permission type, which this stub does not do.
        return user != null && space != null && seed.space(space.getKey()).map(s -> s.admins.contains(user.getName())
                || !SETSPACEPERMISSIONS.equals(permissionType) && s.viewers.contains(user.getName())).orElse(false);
    }

    /** The first space of the keys asked for. */
    @Override
    public SpaceFinder find(Expansion... expansions) {
        return new SpaceFinder() {
            private List<String> keys = List.of();

            @Override
            public SpaceFinder withKeys(String... spaceKeys) {
                keys = Arrays.asList(spaceKeys);
                return this;
            }

            @Override
            public Optional<com.atlassian.confluence.api.model.content.Space> fetch() {
                // The expansions are ignored here, unlike Confluence, which expands the fields
                // asked for; keys with no seed space are skipped.
                return keys.stream().map(seed::space).flatMap(Optional::stream).findFirst().map(s ->
                        com.atlassian.confluence.api.model.content.Space.builder().id(s.id).key(s.key).name(s.name).build());
            }
        };
    }

    /** The space properties, kept in memory (the callers replace one by deleting it first). */
    public SpacePropertyService properties() {
        return new SpacePropertyService() {
            @Override
            public SpacePropertyFinder find(Expansion... expansions) {
                return new SpacePropertyFinder() {
                    private String spaceKey;
                    private String propertyKey;

                    @Override
                    public SpacePropertyFinder withSpaceKey(String key) {
                        spaceKey = key;
                        return this;
                    }

                    @Override
                    public SpacePropertyFinder withPropertyKey(String key) {
                        propertyKey = key;
                        return this;
                    }

                    @Override
                    public Optional<JsonSpaceProperty> fetch() {
                        return Optional.ofNullable(properties.getOrDefault(spaceKey, Map.of()).get(propertyKey));
                    }
                };
            }

            @Override
            public JsonSpaceProperty create(JsonSpaceProperty property) {
                properties.computeIfAbsent(property.getSpace().getKey(), k -> new ConcurrentHashMap<>()).put(property.getKey(), property);
                return property;
            }

            @Override
            public void delete(JsonSpaceProperty property) {
                properties.getOrDefault(property.getSpace().getKey(), Map.of()).remove(property.getKey());
            }
        };
    }
}
