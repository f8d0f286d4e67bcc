/*
 * Host tests of libraries, collections and documents through the REST API, run as the users admin,
 * spaceadmin, editor and user. Most tests first set the global settings and initialise the DOCS
 * library, then make collections whose names end in System.nanoTime(), so tests sharing the
 * database don't clash. Documents are stored directly through the plugin's DocumentRepository by
 * reflection, without publishing. Permission filtering is checked through its
 * PermissionQueryBuilder. The data, list and error helpers read the response envelope: success
 * sits under data and failure under error, both with HTTP 200. Only the space guard answers with a
 * real 403 or 400 and a plain-text body.
 */
package com.galdalin.confluence.snapshots.features.lcd;

import com.atlassian.confluence.api.service.content.SpacePropertyService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.galdalin.confluence.snapshots.HostTestSupport;
import net.java.ao.Query;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import standin.Part;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Libraries, collections and documents over the started host, with the guard on the space-bound calls. */
public class LibraryCollectionDocumentTest extends HostTestSupport {
    /**
     * This prefix is used both for loading plugin classes and for the library space property key.
     */
    private static final String PKG = "com.galdalin.confluence.snapshots.";
    /**
     * This is a JSON fragment without braces, so callers wrap it and can add more fields after it.
     */
    private static final String DOCS = "\"spaceKey\":\"DOCS\",\"spaceId\":\"131073\"";
    /**
     * The library id is the space id, as the init call reports libraryId 131073.
     */
    private static final String LIBRARY = REST + "/library/131073";

    @Test
    public void libraryInitialisedWithConfigAndDefaultCollection() throws Exception {
        // Only DOCS is allowed here, with snapshots-managers as the manager group.
        settings("snapshots-managers", "DOCS");
        JSONObject config = data(call("POST", REST + "/library/init", "spaceadmin", "{" + DOCS + "}"));
        assertEquals("131073", config.getString("libraryId"));
        assertEquals("DOCS", config.getString("spaceKey"));
        assertTrue(config.getBoolean("enabled"));
        // The config is also stored as a DOCS space property under PKG plus library.config. Its
        // raw JSON is checked for the library id, with the stored text as the failure message.
        String stored = ((SpacePropertyService) host.service("spacePropertyService")).find().withSpaceKey("DOCS")
                .withPropertyKey(PKG + "library.config").fetch().orElseThrow().getValue().getValue();
        assertTrue(stored, stored.contains("\"libraryId\":\"131073\""));
        JSONArray collections = data(call("GET", LIBRARY + "/collections", "spaceadmin", null)).getJSONArray("collections");
        // The default collection is found by the name DOCS, the space key.
        JSONObject standard = collections.getJSONObject(values(collections, "name").indexOf("DOCS"));
        assertEquals("Collection automatically created from 'Documentation'", standard.getString("description"));
        assertEquals("spaceadmin", standard.getJSONObject("owner").getString("name"));
        // The default collection must appear both among the collections spaceadmin may edit and in
        // the POST form of the collection listing.
        assertTrue(ids(data(call("GET", LIBRARY + "/editable-collections", "spaceadmin", null)).getJSONArray("collections")).contains(standard.getString("id")));
        assertTrue(ids(data(call("POST", LIBRARY + "/collections", "spaceadmin", "{" + DOCS + "}")).getJSONArray("collections")).contains(standard.getString("id")));

        // A stored document that is linked to no collection shows up among the unlinked documents.
        String unlinked = storeDocument("Unlinked", 1);
        assertTrue(ids(data(call("POST", LIBRARY + "/unlinked-documents", "spaceadmin", "{" + DOCS + "}")).getJSONArray("documents")).contains(unlinked));
        String collection = createCollection("spaceadmin", "Loose", "[]");
        // Unlinking the new collection from the library puts it among the unlinked collections.
        // The answer to this call itself is not checked.
        call("POST", REST + "/collection/" + collection + "/unlink", "spaceadmin", "{" + DOCS + "}");
        assertTrue(ids(data(call("POST", LIBRARY + "/unlinked-collections", "spaceadmin", "{" + DOCS + "}")).getJSONArray("collections")).contains(collection));
        // An unknown library id gives 404 inside the error envelope, while the HTTP status is
        // still 200.
        assertEquals(404, new JSONObject(call("POST", REST + "/library/404/unlinked-documents", "spaceadmin", "{" + DOCS + "}").body())
                .getJSONObject("error").getInt("statusCode"));
    }

    @Test
    public void collectionCreatedChangedListedLinkedAndDeleted() throws Exception {
        initDocs();
        String name = "Guides " + System.nanoTime();
        // Each permission is a triple of name, USER or GROUP, and EDIT or VIEW.
        JSONObject created = data(call("POST", REST + "/collection/", "spaceadmin", "{" + DOCS + ",\"name\":\"" + name + "\",\"description\":\"All guides\","
                + "\"permissions\":[[\"editor\",\"USER\",\"EDIT\"],[\"editors\",\"GROUP\",\"VIEW\"]]}"));
        String id = created.getString("id");
        assertEquals("spaceadmin", created.getJSONObject("owner").getString("name"));
        assertEquals(2, created.getJSONArray("permissions").length());
        // The update replaces the whole permission set. Afterwards only user holds VIEW, which
        // lets user find the collection in collection/all.
        assertEquals(204, call("PUT", REST + "/collection/" + id, "spaceadmin", "{" + DOCS + ",\"name\":\"" + name + " 2\",\"description\":\"Changed\","
                + "\"permissions\":[[\"user\",\"USER\",\"VIEW\"]]}").statusCode());
        JSONObject changed = byId(list(call("GET", REST + "/collection/all", "user", null)), id);
        assertEquals(name + " 2", changed.getString("name"));
        assertEquals("Changed", changed.getString("description"));
        assertEquals("VIEW", changed.getJSONArray("permissions").getJSONObject(0).getString("type"));
        assertEquals(204, call("POST", REST + "/collection/" + id + "/unlink", "spaceadmin", "{" + DOCS + "}").statusCode());
        assertFalse(ids(data(call("GET", LIBRARY + "/collections", "spaceadmin", null)).getJSONArray("collections")).contains(id));
        assertEquals(204, call("POST", REST + "/collection/" + id + "/link", "spaceadmin", "{" + DOCS + "}").statusCode());
        // Linking a collection that is already linked is a conflict and answers 409.
        assertEquals(409, error(call("POST", REST + "/collection/" + id + "/link", "spaceadmin", "{" + DOCS + "}")).getInt("statusCode"));
        // A limit of 500 puts the new collection on page 0 however many collections earlier tests
        // made.
        JSONArray page = data(call("GET", REST + "/collection/paged?page=0&limit=500", "user", null)).getJSONObject("_embedded").getJSONArray("collections");
        assertTrue(ids(page).contains(id));
        JSONObject documents = data(call("GET", REST + "/collection/" + id + "/documents/paged", "user", null));
        assertEquals(0, documents.getJSONObject("page").getInt("totalElements"));
        assertEquals(204, call("DELETE", REST + "/collection/" + id, "spaceadmin", "{" + DOCS + "}").statusCode());
        assertFalse(ids(list(call("GET", REST + "/collection/all", "spaceadmin", null))).contains(id));
    }

    @Test
    public void documentsReadLinkedMovedAndUnlinked() throws Exception {
        initDocs();
        // a has two versions, and b and d have one version each.
        String a = storeDocument("Alpha", 2), b = storeDocument("Beta", 1), d = storeDocument("Delta", 1);
        String x = createCollection("spaceadmin", "X", "[[\"user\",\"USER\",\"VIEW\"]]"), y = createCollection("spaceadmin", "Y", "[]");
        link(a, x, null);
        // b goes under a and d under b, which forms the chain a, b, d. Each link call answers the
        // collection with all its documents.
        link(b, x, a);
        JSONObject linked = link(d, x, b);
        assertEquals(Set.of(a, b, d), Set.copyOf(ids(linked.getJSONArray("documents"))));
        assertEquals(b, byId(linked.getJSONArray("documents"), d).getString("parent"));
        // user holds VIEW on x, so the permission query reaches all three links. editor has no
        // grant on x and reaches none.
        assertEquals(List.of(3, 0), List.of(allowedLinks(x, "user"), allowedLinks(x, "editor")));
        // Without a version in the path the latest version is read, version 2 titled Alpha v2. The
        // /1 path reads the first version.
        JSONObject latest = data(call("GET", REST + "/document/" + a, "user", null));
        assertEquals(2, latest.getInt("version"));
        assertEquals("Alpha v2", latest.getString("title"));
        assertEquals(List.of(x), ids(latest.getJSONArray("collections")));
        JSONObject first = data(call("GET", REST + "/document/" + a + "/1", "user", null));
        assertEquals(1, first.getInt("version"));
        assertEquals("Alpha v1", first.getString("title"));

        // a is moved to y without a parent. The answer lists three documents, so b and d moved
        // along below a.
        JSONObject moved = data(call("POST", REST + "/document/" + a + "/move", "spaceadmin", "{" + DOCS + ",\"originCollectionId\":\"" + x
                + "\",\"targetCollectionId\":\"" + y + "\"}"));
        assertEquals(3, moved.getJSONArray("documents").length());
        // b is unlinked from the middle of the chain, and its child d moves up one level to a.
        assertEquals(204, call("DELETE", REST + "/document/" + b + "/link/" + y, "spaceadmin", "{" + DOCS + "}").statusCode());
        JSONArray left = byId(data(call("GET", LIBRARY + "/collections", "spaceadmin", null)).getJSONArray("collections"), y).getJSONArray("documents");
        assertEquals("one level up", a, byId(left, d).optString("parent", null));
        assertEquals(Set.of(a, d), Set.copyOf(ids(data(call("GET", REST + "/collection/" + y + "/documents/paged", "spaceadmin", null))
                .getJSONObject("_embedded").getJSONArray("documents"))));
        // For user, the collections list of a is empty: a has left x, and user holds no grant on
        // y.
        assertTrue(data(call("GET", REST + "/document/" + a, "user", null)).getJSONArray("collections").isEmpty());
    }

    @Test
    public void documentIsNotMovedBelowItsDescendants() throws Exception {
        initDocs();
        // The three documents form the chain Top, Middle, Bottom.
        String a = storeDocument("Top", 1), b = storeDocument("Middle", 1), c = storeDocument("Bottom", 1);
        String x = createCollection("spaceadmin", "Tree", "[]");
        link(a, x, null);
        link(b, x, a);
        link(c, x, b);
        // Moving a below c, its grandchild, would create a cycle, so it is refused with 409 and
        // this message. Moving a below itself is refused as well.
        JSONObject refused = error(call("POST", REST + "/document/" + a + "/move", "spaceadmin", "{" + DOCS + ",\"originCollectionId\":\"" + x
                + "\",\"targetCollectionId\":\"" + x + "\",\"parent\":\"" + c + "\"}"));
        assertEquals(409, refused.getInt("statusCode"));
        assertEquals("Document cannot be moved underneath its descendants", refused.getString("message"));
        assertEquals(409, error(call("POST", REST + "/document/" + a + "/move", "spaceadmin", "{" + DOCS + ",\"originCollectionId\":\"" + x
                + "\",\"targetCollectionId\":\"" + x + "\",\"parent\":\"" + a + "\"}")).getInt("statusCode"));
        // Moving c up to sit directly under a, its grandparent, is allowed.
        assertEquals(200, call("POST", REST + "/document/" + c + "/move", "spaceadmin", "{" + DOCS + ",\"originCollectionId\":\"" + x
                + "\",\"targetCollectionId\":\"" + x + "\",\"parent\":\"" + a + "\"}").statusCode());
    }

    @Test
    public void everyGuardedCallRefusesOthersAndCallsWithoutSpace() throws Exception {
        settings("snapshots-managers", "DOCS");
        String named = ",\"name\":\"T\",\"permissions\":[]";
        // Each entry holds the method, the path and the extra JSON fields the call needs. The ids
        // need not exist, since the guard's answer is expected in every case.
        for (String[] guarded : new String[][]{{"POST", "/library/init", ""}, {"POST", "/library/1/unlinked-documents", ""}, {"POST", "/library/1/collections", ""},
                {"POST", "/library/1/unlinked-collections", ""}, {"POST", "/collection/", named}, {"PUT", "/collection/1", named}, {"DELETE", "/collection/1", ""},
                {"POST", "/collection/1/link", ""}, {"POST", "/collection/1/unlink", ""}, {"POST", "/document/1/link", ",\"collectionId\":\"1\""},
                {"POST", "/document/1/move", ",\"originCollectionId\":\"1\",\"targetCollectionId\":\"1\""}, {"DELETE", "/document/1/link/1", ""}}) {
            // user asks for space TEAM and fails all three checks. The body lists every reason in
            // a fixed order (space admin, Snapshots manager, space allowed), each ended by "; ".
            HttpResponse<String> refused = call(guarded[0], REST + guarded[1], "user", "{\"spaceKey\":\"TEAM\",\"spaceId\":\"131074\"" + guarded[2] + "}");
            assertEquals(guarded[1], 403, refused.statusCode());
            assertEquals("User user does not have the required privileges to admin the space TEAM; User user does not have the required privileges "
                    + "to manage Snapshots on the space TEAM; Space TEAM can not be configured to use Snapshots; ", refused.body());
            // Without a body the request names no space, and the guard answers 400 with a plain
            // message.
            HttpResponse<String> unbounded = call(guarded[0], REST + guarded[1], "spaceadmin", null);
            assertEquals(guarded[1], 400, unbounded.statusCode());
            assertEquals("Request is not space bounded", unbounded.body());
        }
    }

    @Test
    public void guardGivesEachReasonOnItsOwn() throws Exception {
        settings("snapshots-managers", "DOCS");
        // spaceadmin on TEAM passes the manager check but is not a TEAM admin, and TEAM is not
        // allowed, so exactly two reasons appear.
        assertEquals("User spaceadmin does not have the required privileges to admin the space TEAM; Space TEAM can not be configured to use Snapshots; ",
                call("POST", REST + "/library/init", "spaceadmin", "{\"spaceKey\":\"TEAM\",\"spaceId\":\"131074\"}").body());
        // admin on DOCS lacks only the manager group.
        assertEquals("User admin does not have the required privileges to manage Snapshots on the space DOCS; ",
                call("POST", REST + "/library/init", "admin", "{" + DOCS + "}").body());
        // The group name is given in upper case, yet spaceadmin still passes the manager check, so
        // only the space reason remains.
        settings("SNAPSHOTS-MANAGERS", "TEAM");
        assertEquals("Space DOCS can not be configured to use Snapshots; ", call("POST", REST + "/library/init", "spaceadmin", "{" + DOCS + "}").body());
        // The star allows every space, and the next call succeeds under it.
        settings("snapshots-managers", "*");
        assertEquals(200, call("POST", LIBRARY + "/collections", "spaceadmin", "{" + DOCS + "}").statusCode());
    }

    @Test
    public void collectionNamesAreUniqueIgnoringCaseAndSpaces() throws Exception {
        initDocs();
        String name = "Clash " + System.nanoTime();
        data(call("POST", REST + "/collection/", "spaceadmin", "{" + DOCS + ",\"name\":\"" + name + "\",\"permissions\":[]}"));
        // The same name in upper case and padded with spaces still clashes, which shows that names
        // are compared after trimming and ignoring case. The message quotes the name exactly as it
        // was sent.
        JSONObject clash = error(call("POST", REST + "/collection/", "spaceadmin", "{" + DOCS + ",\"name\":\" " + name.toUpperCase() + " \",\"permissions\":[]}"));
        assertEquals(409, clash.getInt("statusCode"));
        assertEquals("There can only be one collection with name: \" " + name.toUpperCase() + " \"", clash.getString("message"));
        String other = createCollection("spaceadmin", "Other", "[]");
        // Renaming another collection to the lower-cased name is a conflict as well.
        assertEquals(409, error(call("PUT", REST + "/collection/" + other, "spaceadmin", "{" + DOCS + ",\"name\":\"" + name.toLowerCase()
                + "\",\"permissions\":[]}")).getInt("statusCode"));
    }

    @Test
    public void ownerEditorsAndViewersHaveTheirRights() throws Exception {
        initDocs();
        // The manager group becomes confluence-users for this test and is set back at its end. A
        // failed assertion in between skips that reset.
        settings("confluence-users", "*");
        // admin holds EDIT on Rights, where the editors group holds VIEW. admin holds only VIEW on
        // Viewed.
        String id = createCollection("spaceadmin", "Rights", "[[\"admin\",\"USER\",\"EDIT\"],[\"editors\",\"GROUP\",\"VIEW\"]]");
        String viewed = createCollection("spaceadmin", "Viewed", "[[\"admin\",\"USER\",\"VIEW\"]]");
        assertTrue(ids(data(call("GET", LIBRARY + "/editable-collections", "admin", null)).getJSONArray("collections")).contains(id));
        assertFalse(ids(data(call("GET", LIBRARY + "/editable-collections", "admin", null)).getJSONArray("collections")).contains(viewed));
        assertTrue(ids(data(call("GET", LIBRARY + "/collections", "admin", null)).getJSONArray("collections")).contains(viewed));
        // editor may list Rights but may not edit it, while user may not list it at all.
        assertFalse(ids(data(call("GET", LIBRARY + "/editable-collections", "editor", null)).getJSONArray("collections")).contains(id));
        assertTrue(ids(data(call("GET", LIBRARY + "/collections", "editor", null)).getJSONArray("collections")).contains(id));
        assertFalse(ids(data(call("GET", LIBRARY + "/collections", "user", null)).getJSONArray("collections")).contains(id));

        // An EDIT grant does not allow updating or deleting, so admin gets 403 for both. The
        // message names the collection by the name given in the request.
        JSONObject update = error(call("PUT", REST + "/collection/" + id, "admin", "{" + DOCS + ",\"name\":\"Mine\",\"permissions\":[]}"));
        assertEquals(403, update.getInt("statusCode"));
        assertEquals("User admin does not have permission to update collection Mine", update.getString("message"));
        assertEquals(403, error(call("DELETE", REST + "/collection/" + id, "admin", "{" + DOCS + "}")).getInt("statusCode"));
        String document = storeDocument("Shared", 1);
        // EDIT on Rights lets admin link a document there, but VIEW on Viewed does not.
        link(document, id, null, "admin");
        assertTrue(error(call("POST", REST + "/document/" + document + "/link", "admin", "{" + DOCS + ",\"collectionId\":\"" + viewed + "\"}"))
                .getString("message").startsWith("User admin does not have permission to link document to collection Viewed"));
        assertEquals(403, error(call("POST", REST + "/collection/" + viewed + "/unlink", "admin", "{" + DOCS + "}")).getInt("statusCode"));
        // An EDIT grant is enough to unlink the collection from the library.
        assertEquals(204, call("POST", REST + "/collection/" + id + "/unlink", "admin", "{" + DOCS + "}").statusCode());
        settings("snapshots-managers", "*");
    }

    @Test
    public void pagesCountDistinctEntriesAndLinkToTheirNeighbours() throws Exception {
        initDocs();
        // editor matches Counted through several grants, yet the paged total must equal the plain
        // list, so each collection counts once.
        createCollection("spaceadmin", "Counted", "[[\"editor\",\"USER\",\"EDIT\"],[\"editors\",\"GROUP\",\"VIEW\"],[\"confluence-users\",\"GROUP\",\"VIEW\"]]");
        int visible = list(call("GET", REST + "/collection/all", "editor", null)).length();
        JSONObject collections = data(call("GET", REST + "/collection/paged?page=0&limit=1", "editor", null));
        assertEquals(visible, collections.getJSONObject("page").getInt("totalElements"));
        // With a limit of 1, the last page index is visible minus 1. For example, 5 collections
        // give page=4.
        assertEquals(REST + "/collection/paged?page=" + (visible - 1) + "&limit=1", href(collections, "last"));
        List<String> paged = new ArrayList<>();
        for (int page = 0; page < visible; page++) {
            paged.addAll(ids(data(call("GET", REST + "/collection/paged?page=" + page + "&limit=1", "editor", null)).getJSONObject("_embedded").getJSONArray("collections")));
        }
        // Walking every page one collection at a time must give the same ids in the same order as
        // collection/all.
        assertEquals("each collection once, in name order", ids(list(call("GET", REST + "/collection/all", "editor", null))), paged);

        String x = createCollection("spaceadmin", "Paged", "[]");
        for (String title : List.of("One", "Two", "Three")) {
            link(storeDocument(title, 1), x, null);
        }
        // Three documents at a limit of 2 give pages 0 and 1, and page 1 holds the third document
        // alone.
        JSONObject documents = data(call("GET", REST + "/collection/" + x + "/documents/paged?page=1&limit=2", "spaceadmin", null));
        assertEquals(new JSONObject("{\"size\":2,\"totalElements\":3,\"totalPages\":2,\"number\":1}").toMap(), documents.getJSONObject("page").toMap());
        assertEquals(1, documents.getJSONObject("_embedded").getJSONArray("documents").length());
        String base = REST + "/collection/" + x + "/documents/paged?page=";
        // On page 1, the last page, both next and last point to page 1 itself, and prev points to
        // page 0.
        assertEquals(List.of(base + "1&limit=2", base + "0&limit=2", base + "0&limit=2", base + "1&limit=2", base + "1&limit=2"),
                List.of(href(documents, "self"), href(documents, "first"), href(documents, "prev"), href(documents, "next"), href(documents, "last")));
        JSONObject document = documents.getJSONObject("_embedded").getJSONArray("documents").getJSONObject(0);
        // The document's self link is absolute, so the base URL is cut off before the comparison.
        assertEquals(REST + "/document/" + document.getString("id"), document.getJSONObject("_links").getJSONObject("self").getString("href")
                .substring(host.getBaseUrl().length()));
    }

    /**
     * Replaces the global settings as admin with one manager group and one allowed space key, or *
     * for all spaces.
     */
    private static void settings(String manager, String space) throws Exception {
        assertEquals(200, call("PUT", REST + "/settings/global", "admin", "{\"collectionManager\":\"" + manager + "\",\"snapshotSpaces\":[\"" + space + "\"]}")
                .statusCode());
    }

    private static void initDocs() throws Exception {
        settings("snapshots-managers", "*");
        // The init answer is not checked, so every test can call this whether or not an earlier
        // test already made the library.
        call("POST", REST + "/library/init", "spaceadmin", "{" + DOCS + "}");
    }

    /** Makes a collection of a new name (this one and a number) in the DOCS library; answers its id. */
    private static String createCollection(String owner, String name, String permissions) throws Exception {
        return data(call("POST", REST + "/collection/", owner, "{" + DOCS + ",\"name\":\"" + name + " " + System.nanoTime() + "\",\"permissions\":"
                + permissions + "}")).getString("id");
    }

    private static JSONObject link(String document, String collection, String parent) throws Exception {
        return link(document, collection, parent, "spaceadmin");
    }

    /**
     * Without a parent the document is linked at the top level of the collection. The answer is
     * the collection with its documents.
     */
    private static JSONObject link(String document, String collection, String parent, String user) throws Exception {
        return data(call("POST", REST + "/document/" + document + "/link", user, "{" + DOCS + ",\"collectionId\":\"" + collection + "\""
                + (parent == null ? "" : ",\"parent\":\"" + parent + "\"") + "}"));
    }

    /** Publishes nothing: stores a document of the DOCS library with that many versions through 004's own repository. */
    private static String storeDocument(String title, int versions) throws Exception {
        // Plugin types are loaded from the plugin part, so the document builder and the repository
        // bean are reached by reflection.
        Part part = host.part("com.galdalin.confluence.snapshots");
        Class<?> type = part.loadClass(PKG + "shared.domain.model.Document");
        Class<?> repositoryType = part.loadClass(PKG + "features.lcd.domain.contract.DocumentRepository");
        Object library = part.loadClass(PKG + "shared.domain.model.Library").getConstructor(String.class, String.class).newInstance("131073", "DOCS");
        // One nanoTime id is shared by all versions and keeps the documents of different tests
        // apart.
        String id = String.valueOf(System.nanoTime());
        for (int version = 1; version <= versions; version++) {
            Object builder = type.getMethod("builder").invoke(null);
            for (Object[] field : new Object[][]{{"documentId", id}, {"confluenceVersion", version}, {"title", title + " v" + version},
                    {"publisherId", "key-spaceadmin"}, {"publisherName", "spaceadmin"}, {"library", library}}) {
                // Setters are picked by name and a single parameter rather than by exact type,
                // because the values are held as Objects, such as an Integer for
                // confluenceVersion.
                Method setter = Arrays.stream(builder.getClass().getMethods()).filter(m -> m.getName().equals(field[0]) && m.getParameterCount() == 1)
                        .findFirst().orElseThrow();
                setter.invoke(builder, field[1]);
            }
            // Each version is built as its own Document with the same id and passed to upsert.
            repositoryType.getMethod("upsert", type).invoke(part.getContext().getBean(repositoryType), builder.getClass().getMethod("build").invoke(builder));
        }
        return id;
    }

    /** The links of the collection that the user reaches through 004's permission query for links. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int allowedLinks(String collection, String user) throws Exception {
        Part part = host.part("com.galdalin.confluence.snapshots");
        Class links = part.loadClass(PKG + "features.lcd.infrastructure.model.CollectionDocumentEntity");
        // The permission query builder is taken from the plugin's context.
        Object builder = part.getContext().getBean(part.loadClass(PKG + "features.lcd.infrastructure.repository.PermissionQueryBuilder"));
        // The collection condition is set first. buildQueryFor's return value is ignored, so the
        // test relies on it changing this same query for the signed-in user.
        Query query = Query.select().where("CDE.COLLECTION_ID = ?", collection);
        try (AutoCloseable signedIn = AuthenticatedUserThreadLocal.asUser(host.getSeed().user(user).orElseThrow())) {
            builder.getClass().getMethod("buildQueryFor", Class.class, Query.class).invoke(builder, links, query);
            return host.activeObjects(part).find(links, query).length;
        }
    }

    private static JSONObject data(HttpResponse<String> response) {
        // The call must answer HTTP 200 with no error member. The result is the data object, or
        // null when data is missing or not an object.
        assertEquals(response.body(), 200, response.statusCode());
        JSONObject body = new JSONObject(response.body());
        assertFalse(response.body(), body.has("error"));
        return body.optJSONObject("data");
    }

    private static JSONArray list(HttpResponse<String> response) {
        assertEquals(response.body(), 200, response.statusCode());
        // Here data must be an array. getJSONArray throws otherwise, which fails the test.
        return new JSONObject(response.body()).getJSONArray("data");
    }

    private static JSONObject error(HttpResponse<String> response) {
        // API errors still arrive with HTTP 200, with their details under error. The result is
        // null when there is none.
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body()).optJSONObject("error");
    }

    private static String href(JSONObject resource, String link) {
        // Links are absolute, so the base URL is cut off to compare them with REST paths.
        return resource.getJSONObject("_links").getJSONObject(link).getString("href").substring(host.getBaseUrl().length());
    }

    private static JSONObject byId(JSONArray entries, String id) {
        for (Object entry : entries) {
            if (((JSONObject) entry).getString("id").equals(id)) {
                return (JSONObject) entry;
            }
        }
        // The failure names the missing id and the entries that were searched.
        throw new AssertionError(id + " not in " + entries);
    }

    private static List<String> ids(JSONArray entries) {
        return values(entries, "id");
    }

    private static List<String> values(JSONArray entries, String key) {
        List<String> values = new ArrayList<>();
        // getString throws when an entry lacks the key, which fails the test.
        entries.forEach(e -> values.add(((JSONObject) e).getString(key)));
        return values;
    }
}
