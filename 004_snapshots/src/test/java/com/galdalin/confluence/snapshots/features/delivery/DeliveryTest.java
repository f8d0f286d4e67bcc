/*
 * Host tests for delivery. Once per class they make a fresh collection and publish page 1005 into
 * it as editor, then fetch the delivered HTML view, PDF and assets over HTTP as different users.
 * current() looks up the delivery path of the latest version through the document REST call, so
 * the tests need no version numbers, which rise each time a test publishes again. One test builds
 * the path handler factory directly, without the host, to check which handler each path shape
 * reaches. The last test compares the exported analytics figures before and after a publish, a
 * view and a macro render.
 */
package com.galdalin.confluence.snapshots.features.delivery;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.renderer.PageContext;
import com.galdalin.confluence.snapshots.PublishingHostTestSupport;
import com.galdalin.confluence.snapshots.features.delivery.domain.PathHandlerFactory;
import com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler.CommonDocumentFileHandler;
import com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler.CustomCssDocumentHandler;
import com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler.CustomJavascriptFileHandler;
import com.galdalin.confluence.snapshots.features.delivery.infrastructure.handler.HtmlViewDocumentHandler;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DeliveryTest extends PublishingHostTestSupport {
    private static String collection;

    @BeforeClass
    public static void published() throws Exception {
        // Publish calls name the collection by its name, so only the name is kept.
        collection = libraryWithCollection().getString("name");
        // Delivery serves the versions it has extracted into the temp folder; drop those of earlier runs.
        FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "1005"));
        // publish returns once awaitStatus sees the attempt leave STARTED, or after its 300 polls
        // of 100 ms, so the tests begin with a finished snapshot.
        publish("1005", collection, "editor");
    }

    /** The delivery path of the current version of document 1005, as its HTML content variant names it. */
    private static String current() throws Exception {
        // Index 1 of contentVariants is taken to be the HTML variant. Its URL is absolute, so the
        // base URL is cut off to leave a path that call() can append to the host.
        String url = json(call("GET", REST + "/document/1005", "editor", null).body()).getJSONObject("data").getJSONArray("contentVariants")
                .getJSONObject(1).getString("url");
        return url.substring(host.getBaseUrl().length());
    }

    @Test
    public void deliversTheHtmlViewThePdfAndTheAssets() throws Exception {
        String html = current();
        HttpResponse<String> view = call("GET", html, "user", null);
        // The path has no extension, so it must come back as text/html. This matches
        // detectMimeFromFileName's rule for file names without a dot.
        assertEquals("text/html", view.headers().firstValue("Content-Type").orElse(""));
        assertTrue(view.body().contains("Glossary") && view.body().contains("<link rel=\"stylesheet\" href=\"custom-css/custom-styles.css\">")
                && view.body().contains("<script src=\"custom-js/delivery-content-enrichment.js\">"));
        // Appending .pdf to the same path asks for that version's PDF. The body is read as text,
        // so only its %PDF prefix is checked.
        HttpResponse<String> pdf = call("GET", html + ".pdf", "user", null);
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").equals("application/pdf") && pdf.body().startsWith("%PDF"));
        // The folder is the path up to and including its last slash: .../1005/N/1005 gives
        // .../1005/N/. The relative custom-css and custom-js links in the view resolve against
        // this folder.
        String folder = html.substring(0, html.lastIndexOf('/') + 1);
        assertTrue(call("GET", folder + "custom-css/custom-styles.css", "user", null).body().contains(".snapshots-delivery"));
        assertTrue(call("GET", folder + "custom-js/delivery-content-enrichment.js", "user", null).body().contains("snapshots-delivery"));
        // Asked again with its extension, and for a file the snapshot lacks, once the version has been extracted.
        assertTrue(call("GET", html + ".html", "user", null).body().contains("Glossary"));
        assertEquals(404, call("GET", folder + "images/logo.png", "user", null).statusCode());
    }

    @Test
    public void aUserWhoMayViewNoneOfItsCollectionsGets404() throws Exception {
        // admin holds no grant on the collection, which only gives editor EDIT and user VIEW, and
        // the answer is 404 rather than 403.
        assertEquals(404, call("GET", current() + ".pdf", "admin", null).statusCode());
    }

    @Test
    public void aDotDotSegmentIsRefused() throws Exception {
        // If the .. segment were resolved, this path would reach an existing PDF, so the 404 shows
        // the segment itself is refused.
        assertEquals(404, call("GET", REST + "/delivery/1005/../1005/1/1005.pdf", "user", null).statusCode());
    }

    @Test
    public void theHandlerIsChosenByPath() {
        // Choosing a handler needs no collaborators, so the handlers are built with nulls and only
        // their path matching runs.
        CommonDocumentFileHandler common = new CommonDocumentFileHandler(null, null, null);
        HtmlViewDocumentHandler html = new HtmlViewDocumentHandler(null, common, null);
        CustomCssDocumentHandler css = new CustomCssDocumentHandler();
        CustomJavascriptFileHandler js = new CustomJavascriptFileHandler();
        // The common handler comes first in the list, yet the HTML view wins for 7/2/7. So the
        // choice is not simply the first handler in list order.
        PathHandlerFactory factory = new PathHandlerFactory(List.of(common, css, js, html));
        // A last segment without an extension, such as 7 in 7/2/7, is the HTML view. The second
        // argument has the form detectTypeFromContentType returns.
        assertSame(html, factory.getDocumentPathHandler("7/2/7", "html"));
        assertSame(common, factory.getDocumentPathHandler("7/2/7.pdf", "html"));
        assertSame(common, factory.getDocumentPathHandler("7/2/images/logo.png", "html"));
        assertSame(css, factory.getDocumentPathHandler("7/2/custom-css/custom-styles.css", "html"));
        assertSame(js, factory.getDocumentPathHandler("7/2/custom-js/delivery-content-enrichment.js", "html"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void analyticsCountersRiseWithTheirEventsBesideTheLibraryAndCollectionCounts() throws Exception {
        // The service is looked up by its interface name among the host's exports and called by
        // reflection, so the test needs no compile-time type for it.
        Object service = host.getExported().get("com.galdalin.confluence.snapshots.shared.service.contract.AnalyticsService");
        Map<String, Object> before = (Map<String, Object>) service.getClass().getMethod("getAll").invoke(service);
        publish("1005", collection, "editor");
        call("GET", current(), "user", null);
        render(new PageContext(host.service(null, ContentEntityManager.class).getById(1005)), collection);
        Map<String, Object> after = (Map<String, Object>) service.getClass().getMethod("getAll").invoke(service);
        // Each of these three counters must rise by exactly one between the two snapshots. The
        // assertion message names the counter that failed.
        for (String counter : List.of("snapshotSnapsBylineCounter", "snapshotDocumentViewCounter", "snapshotPageMacroCounter")) {
            assertEquals(counter, (Long) before.get(counter) + 1, after.get(counter));
        }
        // These two figures are current totals, not counters, so they are compared with the row
        // counts of the library and collection tables.
        assertEquals(rows("lcd.infrastructure.model.LibraryEntity", "ID IS NOT NULL"), after.get("spacesWithSnapshotNumber"));
        assertEquals(rows("lcd.infrastructure.model.CollectionEntity", "ID IS NOT NULL"), after.get("snapshotCollectionsNumber"));
    }
}
