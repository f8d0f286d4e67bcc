/* Part of the stand-in Confluence host: the seed data's pages with their versions and stored HTML bodies, and content properties (kept in memory). */
package standin;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostContent implements ContentEntityManager, PageService, ConfluencePropertySetManager {
    /** Each page's versions, oldest first; the last one is the current page (the seed page's id), older ones get id * 100 + version. */
    private final Map<Long, List<Page>> versions = new ConcurrentHashMap<>();
    private final Map<Long, String> bodies = new ConcurrentHashMap<>();
    /** Content properties by content id. */
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    public HostContent(Seed seed) {
        for (Seed.SeedPage seedPage : seed.pages) {
            Seed.SeedSpace seedSpace = seed.space(seedPage.spaceKey).orElseThrow();
            Space space = new Space();
            space.setId(seedSpace.id);
            space.setKey(seedSpace.key);
            space.setName(seedSpace.name);
            List<Page> pages = new ArrayList<>();
            int count = seedPage.versions.size();
            for (int version = 1; version <= count; version++) {
                Page page = new Page();
                page.setId(version == count ? seedPage.id : seedPage.id * 100 + version);
                page.setVersion(version);
                page.setTitle(seedPage.title);
                page.setSpace(space);
                page.setLastModifier(seed.user(seedPage.creator).orElse(null));
                pages.add(page);
                bodies.put(page.getId(), seedPage.versions.get(version - 1));
            }
            pages.forEach(p -> p.setLatestVersion(p == pages.get(count - 1) ? null : pages.get(count - 1)));
            versions.put(seedPage.id, pages);
        }
    }

    @Override
    public ContentEntityObject getById(long id) {
        return versions.values().stream().flatMap(List::stream).filter(p -> p.getId() == id).findFirst().orElse(null);
    }

    @Override
    public ContentEntityObject getOtherVersion(ContentEntityObject content, int version) {
        List<Page> pages = versions.get(content.getLatestVersionId());
        return pages == null ? null : pages.stream().filter(p -> p.getVersion() == version).findFirst().orElse(null);
    }

    /** The current page of that id; null when there is none. */
    @Override
    public PageLocator getIdPageLocator(long pageId) {
        return () -> {
            List<Page> pages = versions.get(pageId);
            return pages == null ? null : pages.get(pages.size() - 1);
        };
    }

    /** The stored HTML body of that version of the content. */
    public String body(ContentEntityObject content) {
        return bodies.get(content.getId());
    }

    @Override
    public PropertySet getPropertySet(ContentEntityObject content) {
        // Each content id keeps one map of text values that outlives the returned set, so later
        // calls see earlier writes; Confluence stores content properties in its database, and
        // these are lost when the host stops.
        Map<String, String> values = properties.computeIfAbsent(content.getId(), id -> new ConcurrentHashMap<>());
        return new PropertySet() {
            @Override
            public void setText(String key, String value) {
                values.put(key, value);
            }

            @Override
            public String getText(String key) {
                return values.get(key);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
