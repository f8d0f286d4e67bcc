package com.galdalin.confluence.snapshots;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import net.java.ao.Query;
import org.json.JSONObject;
import standin.Part;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/** Host tests that publish pages of the seeded DOCS space into a collection of its library. */
public abstract class PublishingHostTestSupport extends HostTestSupport {
    protected static final String DOCS = "{\"spaceKey\":\"DOCS\",\"spaceId\":\"131073\"}";

    /**
     * Lets the snapshots managers use every space, initialises the DOCS library and makes a collection of a new name
     * that "editor" may edit and "user" may view; answers the collection's JSON.
     */
    protected static JSONObject libraryWithCollection() throws Exception {
        call("PUT", REST + "/settings/global", "admin", "{\"collectionManager\":\"snapshots-managers\",\"snapshotSpaces\":[\"*\"]}");
        assertEquals(200, call("POST", REST + "/library/init", "spaceadmin", DOCS).statusCode());
        return json(call("POST", REST + "/collection/", "spaceadmin", "{\"name\":\"C" + System.nanoTime() + "\",\"spaceKey\":\"DOCS\","
                + "\"spaceId\":\"131073\",\"permissions\":[[\"editor\",\"USER\",\"EDIT\"],[\"user\",\"USER\",\"VIEW\"]]}").body()).getJSONObject("data");
    }

    /** Snaps the page into the collection as the user and answers the publish status once the attempt has ended. */
    protected static JSONObject publish(String pageId, String collection, String user) throws Exception {
        assertEquals("", call("PUT", REST + "/document/publish", user, "{\"contentId\":\"" + pageId + "\",\"collectionsToLink\":[\"" + collection + "\"]}").body());
        return awaitStatus(pageId);
    }

    /** The publish status of the page once its last attempt is no longer STARTED. */
    protected static JSONObject awaitStatus(String pageId) throws Exception {
        for (int i = 0; ; i++) {
            JSONObject status = json(call("GET", REST + "/document/publish/" + pageId, "editor", null).body());
            if (i == 300 || status.has("data") && !"STARTED".equals(status.getJSONObject("data").getJSONObject("lastAttempt").getString("status"))) {
                return status;
            }
            Thread.sleep(100);
        }
    }

    /** The stored archive of that document version, if any. */
    protected static Optional<Path> archive(String documentId, int version) throws Exception {
        try (Stream<Path> files = Files.walk(host.getSharedHome().toPath())) {
            return files.filter(p -> p.getFileName().toString().equals(documentId + "-" + version + ".zip")).findFirst();
        }
    }

    /**
     * Renders the snapshot-page macro on the page as the workflow app does (its call carries com.brineren.execute and
     * runs for the signed-in user, here "editor"), with the collection and editor parameters.
     */
    protected static String render(PageContext context, String collection) throws Exception {
        context.addParam("com.brineren.execute", Boolean.TRUE);
        try (AutoCloseable signedIn = AuthenticatedUserThreadLocal.asUser(host.getSeed().user("editor").orElseThrow())) {
            return host.macro("snapshot-page").execute(Map.of("collection", collection, "editor", "editor"), "", context);
        }
    }

    /** The rows of that entity of 004 (name below its features package) that match the condition. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static int rows(String entity, String where, Object... parameters) {
        Part part = host.part("com.galdalin.confluence.snapshots");
        return host.activeObjects(part).count((Class) part.loadClass("com.galdalin.confluence.snapshots.features." + entity), Query.select().where(where, parameters));
    }

    protected static JSONObject json(String body) {
        return new JSONObject(body);
    }
}
