/* Part of the stand-in Confluence host: the seed data (users, groups, spaces, pages) it serves. */
package standin;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Seed {
    public List<SeedUser> users = new ArrayList<>();
    public List<SeedGroup> groups = new ArrayList<>();
    public List<SeedSpace> spaces = new ArrayList<>();
    public List<SeedPage> pages = new ArrayList<>();

    public static class SeedGroup {
        public String name;
        public String description;
        public List<String> members = new ArrayList<>();
    }

    public static class SeedSpace {
        public long id;
        public String key;
        public String name;
        public List<String> admins = new ArrayList<>();
        public List<String> viewers = new ArrayList<>();
    }

    public static class SeedPage {
        public long id;
        public String spaceKey;
        public String title;
        public String creator;
        public List<String> versions = new ArrayList<>();
    }

    static Seed load() {
        try (Reader reader = new InputStreamReader(Seed.class.getResourceAsStream("/standin/seed.json"), StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(reader, Seed.class);
            seed.users.forEach(u -> u.seed = seed);
            return seed;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<SeedUser> user(String name) {
        return users.stream().filter(u -> u.getName().equalsIgnoreCase(name)).findFirst();
    }

    public Optional<SeedGroup> group(String name) {
        return groups.stream().filter(g -> g.name.equalsIgnoreCase(name)).findFirst();
    }

    public Optional<SeedSpace> space(String key) {
        return spaces.stream().filter(s -> s.key.equals(key)).findFirst();
    }

    public boolean isMember(String user, String group) {
        return group(group).map(g -> g.members.stream().anyMatch(user::equalsIgnoreCase)).orElse(false);
    }
}
