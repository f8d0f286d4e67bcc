/*
 * Checks the servlet-rendered Snapshots pages, the actions that embed them, the web items, the
 * exported services and the licence check, all against the started host. Before each test the
 * settings are reset and the DOCS library is initialised, so every page and service sees a space
 * with a library. Licence states are varied through withLicenseManager, which replaces or removes
 * the exported licence manager in the host's exported-service map and always puts the original
 * back.
 */
package com.galdalin.confluence.snapshots.shared;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.galdalin.confluence.snapshots.HostTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/** The Snapshots page servlet, its actions, web items, exported services and the licence joined to 001. */
public class SnapshotsPageTest extends HostTestSupport {
    /**
     * Interface name under which the licence manager is exported and looked up in the host's
     * exported-service map.
     */
    private static final String LICENSE_MANAGER = "com.galdalin.confluence.licensing.LicenseManager";
    private static final String PAGE = "/plugins/servlet/snapshots/";
    /**
     * Request body naming the DOCS space and its id, used to initialise its library.
     */
    private static final String DOCS = "{\"spaceKey\":\"DOCS\",\"spaceId\":\"131073\"}";

    @Before
    public void managersAndLibrary() throws Exception {
        // Resets the global settings so the manager group and the all-spaces wildcard are in
        // force, whatever earlier tests saved.
        call("PUT", REST + "/settings/global", "admin", "{\"collectionManager\":\"snapshots-managers\",\"snapshotSpaces\":[\"*\"]}");
        call("POST", REST + "/library/init", "spaceadmin", DOCS);
    }

    @Test
    public void pageShowsPublishingLicenceMessage() throws Exception {
        // The de_DE locale yields lang="de", and the admin path adds the admin resource next to
        // the common one.
        HttpResponse<String> page = call("GET", PAGE + "admin?spaceKey=DOCS&loc=de_DE", "spaceadmin", null);
        assertEquals(200, page.statusCode());
        assertThat(page.body(), containsString("<html lang=\"de\">"));
        assertThat(page.body(), containsString("content=\"com.galdalin.confluence.snapshots:snapshots-common\""));
        assertThat(page.body(), containsString("content=\"com.galdalin.confluence.snapshots:snapshots-admin\""));
        // No licence is installed, so the page shows this message and no app container.
        assertThat(page.body(), containsString("No licence is installed for Publishing."));
        assertThat(page.body(), not(containsString("snapshots-app")));
    }

    @Test
    public void pageWithoutModuleHasOnlyCommonResource() throws Exception {
        // This is an anonymous request to the bare servlet path with no module and no locale, so
        // lang stays empty.
        String page = call("GET", PAGE, null, null).body();
        assertThat(page, containsString("<html lang=\"\">"));
        // Splitting on the marker here gives one more piece than there are markers, so two markers
        // give three pieces and a count of 2.
        assertEquals(2, page.split("name=\"web-resource\"").length - 1);
        assertThat(page, containsString("snapshots:snapshots-common\""));
    }

    @Test
    public void licensedPageShowsAppWithParameters() throws Exception {
        // The class is loaded through that plugin's class loader, so the mock has the same type
        // the servlet checks against.
        Class<?> type = host.part("com.brineren.publishing").loadClass(LICENSE_MANAGER);
        Object licensed = Mockito.mock(type);
        // isLicensed is called reflectively on the mock inside when(), which lets Mockito record
        // the stub for a type not known at compile time.
        Mockito.when(type.getMethod("isLicensed").invoke(licensed)).thenReturn(true);
        // With the licensed mock in place, the collections page renders the app container and its
        // data attributes instead of a licence message.
        String page = withLicenseManager(licensed, () -> call("GET", PAGE + "collections?spaceKey=DOCS&loc=en", "spaceadmin", null).body());
        assertThat(page, containsString("<div id=\"snapshots-app\""));
        assertThat(page, containsString("data-url-mode=\"AUTO\""));
        assertThat(page, containsString("data-libraryId=\""));
        assertThat(page, containsString("data-username=\"spaceadmin\""));
        assertThat(page, containsString("data-pluginContextPath=\"/plugins/servlet/snapshots\""));
        assertThat(page, not(containsString("not licensed")));
    }

    @Test
    public void unlicensedMessageWhenPublishingUnreachable() throws Exception {
        // With no licence manager exported at all, the viewer page names the expected app key and
        // says the app is not licensed.
        String page = withLicenseManager(null, () -> call("GET", PAGE + "viewer", "user", null).body());
        assertThat(page, containsString("data-app-key=\"com.brineren.publishing\""));
        assertThat(page, containsString("Snapshots is not licensed"));
        String header = withLicenseManager(null, () -> call("GET", "/standin/web-items?section=system.header/left", "user", null).body());
        // The header section then has no items, while with the manager present it lists the viewer
        // item.
        assertEquals("", header);
    }

    @Test
    public void actionsEmbedThePageForTheirModule() throws Exception {
        assertThat(call("GET", "/snapshots/collections/admin/manager.action?key=DOCS", "spaceadmin", null).body(),
                containsString("src=\"" + host.getBaseUrl() + PAGE + "collections?spaceKey=DOCS\""));
        assertEquals(403, call("GET", "/snapshots/collections/admin/manager.action?key=DOCS", "user", null).statusCode());
        assertThat(call("GET", "/snapshots/collections/viewer/global.action", "user", null).body(), containsString(PAGE + "viewer\""));
        assertThat(call("GET", "/snapshots/admin/settings.action", "admin", null).body(), containsString(PAGE + "admin\""));
    }

    @Test
    public void webItemsFollowTheirConditions() throws Exception {
        String items = "/standin/web-items?section=system.space.tools/addons&key=DOCS";
        // Each web item is one line holding its key and link; the space administrator of DOCS sees
        // the space tools item, and the plain user sees nothing.
        assertEquals("snapshots-space-tools /snapshots/collections/admin/manager.action?key=DOCS\n", call("GET", items, "spaceadmin", null).body());
        assertEquals("", call("GET", items, "user", null).body());
        assertThat(call("GET", "/standin/web-items?section=system.header/left", "user", null).body(), containsString("snapshots-viewer "));
    }

    @Test
    public void spaceToolsItemHiddenWithoutSpace() throws Exception {
        // Without a space key, the space tools item is hidden even for a space administrator.
        assertEquals("", call("GET", "/standin/web-items?section=system.space.tools/addons", "spaceadmin", null).body());
    }

    @Test
    public void exportedServices() throws Exception {
        // Exported services are looked up by interface name and called reflectively because their
        // classes come from the plugin's class loader.
        Object appStatus = host.getExported().get("com.galdalin.confluence.snapshots.shared.service.contract.AppStatusService");
        Space docs = ((SpaceManager) host.service("spaceManager")).getSpace("DOCS");
        Space none = new Space();
        none.setKey("NOLIBRARY");
        assertEquals(true, appStatus.getClass().getMethod("isEnabled", Space.class).invoke(appStatus, docs));
        // A space whose key has no library is reported as disabled, while DOCS, initialised before
        // each test, is enabled.
        assertEquals(false, appStatus.getClass().getMethod("isEnabled", Space.class).invoke(appStatus, none));
        Object companion = host.getExported().get("com.galdalin.confluence.snapshots.shared.service.contract.CompanionAppService");
        assertEquals(true, companion.getClass().getMethod("isAppAvailable").invoke(companion));
    }

    @Test
    public void licenceManagerAsksPublishing() throws Exception {
        // Takes the licence manager bean from the plugin's own Spring context so it can be
        // compared with the exported one.
        Object manager = host.part("com.galdalin.confluence.snapshots").getContext().getBean("snapshotsLicenseManager");
        Object publishing = host.getExported().get(LICENSE_MANAGER);
        assertEquals(false, manager.getClass().getMethod("isLicensed").invoke(manager));
        assertEquals(false, manager.getClass().getMethod("isDevelopmentMode").invoke(manager));
        // The message HTML equals the exported manager's, so this manager takes its message from
        // there.
        assertEquals(publishing.getClass().getMethod("getLicenseMessageHtml").invoke(publishing),
                manager.getClass().getMethod("getLicenseMessageHtml").invoke(manager));
    }

    /** Runs the call with 001's exported licence manager replaced (null: absent), then puts 001's back. */
    private static <T> T withLicenseManager(Object replacement, Callable<T> call) throws Exception {
        // Kept so the finally block can restore it.
        Object publishing = host.getExported().get(LICENSE_MANAGER);
        if (replacement == null) {
            host.getExported().remove(LICENSE_MANAGER);
        } else {
            host.getExported().put(LICENSE_MANAGER, replacement);
        }
        try {
            return call.call();
        } finally {
            // Runs even when the call throws, so later tests always see the original manager
            // again.
            host.getExported().put(LICENSE_MANAGER, publishing);
        }
    }
}
