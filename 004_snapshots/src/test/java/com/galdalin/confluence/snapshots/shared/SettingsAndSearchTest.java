/*
 * Calls the global settings endpoint and the user and group search endpoints over HTTP as
 * different host users. The host and its stored settings are shared by every test, so settings
 * tests restore the default manager group and the all-spaces wildcard after changing them. Search
 * calls go through one helper that insists on HTTP 200 and returns the data array. A second helper
 * reduces the results to their names in response order.
 */
package com.galdalin.confluence.snapshots.shared;

import com.galdalin.confluence.snapshots.HostTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Global settings (Confluence administrators only) and the user and group search of the started host. */
public class SettingsAndSearchTest extends HostTestSupport {
    /**
     * Absolute REST path of the global settings resource, used both for reading and for saving.
     */
    private static final String SETTINGS = REST + "/settings/global";

    @Test
    public void administratorSavesSettingsAndReadsThemBack() throws Exception {
        HttpResponse<String> saved = call("PUT", SETTINGS, "admin", "{\"collectionManager\":\"editors\",\"snapshotSpaces\":[\"DOCS\",\"TEAM\"]}");
        assertEquals(200, saved.statusCode());
        // A successful save answers with an empty body rather than echoing the settings.
        assertEquals("", saved.body());
        JSONObject settings = new JSONObject(call("GET", SETTINGS, "admin", null).body()).getJSONObject("data");
        assertEquals("editors", settings.getString("collectionManager"));
        assertEquals(List.of("DOCS", "TEAM"), settings.getJSONArray("snapshotSpaces").toList());
        // Puts back the default manager group and the all-spaces wildcard so later tests see the
        // same settings.
        call("PUT", SETTINGS, "admin", "{\"collectionManager\":\"snapshots-managers\",\"snapshotSpaces\":[\"*\"]}");
    }

    @Test
    public void othersThanAdministratorsAreRefused() throws Exception {
        // Both calls run while the list is built, before the loop starts; a space administrator
        // reading and a plain user writing are refused alike.
        for (HttpResponse<String> refused : List.of(call("GET", SETTINGS, "spaceadmin", null),
                call("PUT", SETTINGS, "user", "{\"collectionManager\":\"editors\",\"snapshotSpaces\":[\"*\"]}"))) {
            assertEquals(403, refused.statusCode());
            assertEquals("User does not have the required privileges to access the requested resource.", refused.body());
        }
        // An anonymous request, with no user, is refused the same way.
        assertEquals(403, call("GET", SETTINGS, null, null).statusCode());
    }

    @Test
    public void settingsWithoutManagerOrSpacesAreInvalid() throws Exception {
        // Starts from known valid settings so the final check can show they were left untouched.
        call("PUT", SETTINGS, "admin", "{\"collectionManager\":\"snapshots-managers\",\"snapshotSpaces\":[\"*\"]}");
        HttpResponse<String> invalid = call("PUT", SETTINGS, "admin", "{\"collectionManager\":\" \",\"snapshotSpaces\":[]}");
        // Validation failures come back as HTTP 200, with the real status of 400 inside the JSON
        // error object.
        assertEquals(200, invalid.statusCode());
        JSONObject error = new JSONObject(invalid.body()).getJSONObject("error");
        assertEquals(400, error.getInt("statusCode"));
        // A manager made only of blanks counts as empty, and both problems are reported in one
        // message.
        assertTrue(error.getString("message").contains("Collection Manager is empty"));
        assertTrue(error.getString("message").contains("Snapshots Spaces is empty"));
        // Leaving out snapshotSpaces while naming a manager yields only the spaces message.
        assertEquals("Snapshots Spaces is empty", new JSONObject(call("PUT", SETTINGS, "admin", "{\"collectionManager\":\"editors\"}").body())
                .getJSONObject("error").getString("message"));
        // The manager is still the one saved first, so neither invalid request was stored.
        assertEquals("snapshots-managers", new JSONObject(call("GET", SETTINGS, "admin", null).body()).getJSONObject("data").getString("collectionManager"));
    }

    @Test
    public void usersMatchByNameOrDisplayNameWithoutExcludedOnes() throws Exception {
        // The spaces around the query do not stop it from matching, and the results come back with
        // admin before spaceadmin.
        JSONArray found = search("users", "user", "{\"query\":\" adm \"}");
        assertEquals(List.of("admin", "spaceadmin"), names(found));
        JSONObject admin = found.getJSONObject(0);
        assertEquals("key-admin", admin.getString("id"));
        assertEquals("Ada Admin", admin.getString("displayName"));
        assertEquals(host.getBaseUrl() + "/images/icons/profilepics/default.svg", admin.getString("thumbnailHref"));
        assertEquals(List.of("spaceadmin"), names(search("users", "user", "{\"query\":\"adm\",\"excludedUsers\":[\"admin\"]}")));
        // Upper-case EDDIE is not part of the user name editor, so it matches on the display name,
        // ignoring case.
        assertEquals(List.of("editor"), names(search("users", "user", "{\"query\":\"EDDIE\"}")));
    }

    @Test
    public void groupsMatchByNameOrDescriptionWithoutExcludedOnes() throws Exception {
        assertEquals(List.of("confluence-administrators", "confluence-users"), names(search("groups", "user", "{\"query\":\"confluence\"}")));
        assertEquals(List.of("confluence-users"), names(search("groups", "user", "{\"query\":\"conf\",\"excludedGroups\":[\"confluence-administrators\"]}")));
        // "writers" appears in no group name, so editors is found through its description.
        assertEquals(List.of("editors"), names(search("groups", "user", "{\"query\":\"writers\"}")));
        assertEquals("GROUP", search("groups", "user", "{\"query\":\"editors\"}").getJSONObject(0).getString("type"));
    }

    @Test
    public void shortQueriesAreRefused() throws Exception {
        HttpResponse<String> users = call("POST", REST + "/crowd/search/users", "user", "{\"query\":\" ad \"}");
        // The surrounding spaces are not counted, which leaves two characters, below the minimum
        // of three for users; the refusal comes as HTTP 500 with a plain-text body.
        assertEquals(500, users.statusCode());
        assertEquals("The search cannot be performed with less than 3 characters", users.body());
        // Groups need four characters, so "edi" is refused and "edit" goes through.
        assertEquals("The search cannot be performed with less than 4 characters", call("POST", REST + "/crowd/search/groups", "user", "{\"query\":\"edi\"}").body());
        assertFalse(search("groups", "user", "{\"query\":\"edit\"}").isEmpty());
    }

    private static JSONArray search(String what, String user, String body) throws Exception {
        // Fails the calling test on any status other than 200 before reading the body as JSON.
        HttpResponse<String> response = call("POST", REST + "/crowd/search/" + what, user, body);
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body()).getJSONArray("data");
    }

    private static List<String> names(JSONArray entries) {
        List<String> names = new ArrayList<>();
        // Keeps the order of the response so tests can compare whole lists.
        entries.forEach(e -> names.add(((JSONObject) e).getString("name")));
        return names;
    }
}
