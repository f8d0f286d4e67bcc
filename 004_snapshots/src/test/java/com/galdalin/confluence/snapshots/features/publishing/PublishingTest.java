/*
 * Integration tests of snapshot publishing against a started host, plus unit checks of the export
 * pipeline and the snapshot file store. The REST tests share one collection created once before
 * the class, publish pages by id as different users, and read back status, document, archive and
 * database rows. The pipeline tests sort the export steps the way Spring does. They swap the host
 * version or build number through a scoped static mock to see which HTML step and which PDF
 * generator take over. The last test writes archives into a temporary shared home and checks the
 * folder layout.
 */
package com.galdalin.confluence.snapshots.features.publishing;

import com.atlassian.confluence.extra.flyingpdf.PdfExporterService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.galdalin.confluence.snapshots.PublishingHostTestSupport;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.Snapshot;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf.JavaPdfGenerator;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf.contracts.PdfGenerator;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps.HtmlCleanerStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps.PageHtmlExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps.PagePdfExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps.PatHtmlExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps.ZipPageStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.repository.FsSnapshotRepository;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class PublishingTest extends PublishingHostTestSupport {
    /**
     * Name of the collection every publish call links to; it is static because the class-level
     * setup fills it once and every test reads it.
     */
    private static String collection;

    @BeforeClass
    public static void collection() throws Exception {
        // Runs once before any test, so every publish in this class lands in the same collection.
        collection = libraryWithCollection().getString("name");
    }

    @Test
    public void snapNowStoresTheArchiveAndTheDocument() throws Exception {
        // Publishing as editor succeeds, so both the latest attempt and the latest success report
        // SUCCESS.
        JSONObject status = publish("1002", collection, "editor").getJSONObject("data");
        assertEquals("SUCCESS", status.getJSONObject("lastAttempt").getString("status"));
        assertEquals("SUCCESS", status.getJSONObject("lastSuccess").getString("status"));
        JSONObject document = json(call("GET", REST + "/document/1002", "editor", null).body()).getJSONObject("data");
        // This is the first publish of page 1002, so the stored Confluence version is 1, and the
        // two content variants match the HTML and PDF entries checked in the archive below.
        assertEquals(1, document.getInt("confluenceVersion"));
        assertEquals(2, document.getJSONArray("contentVariants").length());
        // The archive is looked up by page id and the document's own version; orElseThrow fails
        // the test when no archive file exists.
        try (ZipFile zip = new ZipFile(archive("1002", document.getInt("version")).orElseThrow().toFile())) {
            assertTrue(zip.getEntry("1002.html") != null && zip.getEntry("1002.pdf") != null);
        }
        // The exported archive read into the snapshot is closed again.
        for (File open : new File("/proc/self/fd").listFiles()) {
            // On Linux each entry under /proc/self/fd links to a file this process holds open, and
            // getCanonicalPath resolves that link, so no match on the archive name means no handle
            // to it is left.
            assertFalse(open.getCanonicalPath().endsWith("_1002.zip"));
        }
    }

    @Test
    public void publishStatusShowsTheErrorOfAFailedExport() throws Exception {
        // The plain user lacks the required role, so the export fails and the error text names the
        // role it needed.
        JSONObject status = publish("1003", collection, "user").getJSONObject("data");
        assertEquals("ERROR", status.getJSONObject("lastAttempt").getString("status"));
        assertTrue(status.getJSONObject("lastAttempt").getString("error").contains("'user' must be CONTRIBUTOR"));
        // No publish of page 1003 has succeeded, so the status has no lastSuccess key at all.
        assertFalse(status.has("lastSuccess"));
    }

    @Test
    public void unpublishRemovesDocumentLinksFilesAndStatus() throws Exception {
        publish("1004", collection, "editor");
        // The archive path is captured before unpublishing, because afterwards there is no
        // document left to look it up by.
        Path archive = archive("1004", 1).orElseThrow();
        assertEquals(1, rows("lcd.infrastructure.model.CollectionDocumentEntity", "DOCUMENT_ID = ?", "1004"));
        assertEquals(204, call("DELETE", REST + "/document/publish/1004", "spaceadmin", DOCS).statusCode());
        assertEquals(0, rows("lcd.infrastructure.model.CollectionDocumentEntity", "DOCUMENT_ID = ?", "1004"));
        // Missing documents still come back inside a JSON error object whose statusCode is 404,
        // both for the document and for its publish status.
        assertEquals(404, json(call("GET", REST + "/document/1004", "editor", null).body()).getJSONObject("error").getInt("statusCode"));
        assertEquals(404, json(call("GET", REST + "/document/publish/1004", "editor", null).body()).getJSONObject("error").getInt("statusCode"));
        // The whole folder that held the archive is gone, not only the zip file.
        assertFalse(Files.exists(archive.getParent()));
    }

    @Test
    public void publishParametersAreValidated() throws Exception {
        // "abc" is not numeric and the list is empty, so both checks fail in one request and their
        // messages arrive joined in one error message.
        JSONObject error = json(call("PUT", REST + "/document/publish", "editor", "{\"contentId\":\"abc\",\"collectionsToLink\":[]}").body()).getJSONObject("error");
        assertEquals(400, error.getInt("statusCode"));
        assertTrue(error.getString("message").contains("Content id is required") && error.getString("message").contains("At least one collection"));
        // A well-formed but unknown id passes validation and fails at the page lookup instead.
        error = json(call("PUT", REST + "/document/publish", "editor", "{\"contentId\":\"999999\",\"collectionsToLink\":[\"" + collection + "\"]}").body()).getJSONObject("error");
        assertEquals("No page nor blogpost was found for requested id.", error.getString("message"));
    }

    @Test
    public void exportStepsRunInOrderWithTheHtmlStepOfTheHostVersion() {
        // The static mock lives only inside this try block, so GeneralUtil goes back to its real
        // methods when the block closes.
        try (MockedStatic<GeneralUtil> general = mockStatic(GeneralUtil.class)) {
            ConfluenceUtils utils = new ConfluenceUtils();
            // The steps are listed in an order different from the expected one, so the sort below
            // has to move them; null collaborators are enough because only the ordering and
            // canHandle are exercised.
            List<Object> steps = new ArrayList<>(List.of(new ZipPageStep(), new PagePdfExportStep(List.of()), new HtmlCleanerStep(),
                    new PatHtmlExportStep(utils, null, null, null, null), new PageHtmlExportStep(null, null, utils)));
            // Sorts by the steps' Order annotations or Ordered interface, the same ordering Spring
            // applies to injected lists.
            AnnotationAwareOrderComparator.sort(steps);
            assertEquals(List.of(PageHtmlExportStep.class, PatHtmlExportStep.class, HtmlCleanerStep.class, PagePdfExportStep.class, ZipPageStep.class),
                    steps.stream().map(Object::getClass).collect(Collectors.toList()));
            // On version 8.5.4 only the page HTML step handles the export, and on 9.2.0 only the
            // other HTML step does, so exactly one HTML step runs on either host line.
            general.when(GeneralUtil::getVersionNumber).thenReturn("8.5.4");
            assertTrue(((PageHtmlExportStep) steps.get(0)).canHandle() && !((PatHtmlExportStep) steps.get(1)).canHandle());
            general.when(GeneralUtil::getVersionNumber).thenReturn("9.2.0");
            assertTrue(!((PageHtmlExportStep) steps.get(0)).canHandle() && ((PatHtmlExportStep) steps.get(1)).canHandle());
        }
    }

    @Test
    public void pdfGeneratorFollowsTheHostBuild() throws Exception {
        Path root = Files.createTempDirectory("pdf-step");
        PdfExporterService exporter = mock(PdfExporterService.class);
        // The stubbed exporter writes a small file named made.pdf and returns it; the step must
        // then leave the result as 7.pdf, named after the document id.
        when(exporter.createPdfForPage(any(), any(), eq(""))).thenReturn(Files.writeString(root.resolve("made.pdf"), "%PDF").toFile());
        PermissionManager permissions = mock(PermissionManager.class);
        when(permissions.hasPermission(any(), any(), any())).thenReturn(true);
        PdfGenerator next = mock(PdfGenerator.class);
        when(next.canGenerate()).thenReturn(true);
        // The Java generator is listed first and the mock second, so the mock only generates when
        // the Java one declines.
        PagePdfExportStep step = new PagePdfExportStep(List.of(new JavaPdfGenerator(new ConfluenceUtils(), exporter, permissions), next));
        ExportContext context = ExportContext.builder().withDocument(Document.builder().documentId("7").build())
                .withPage(new Page()).withUser(mock(ConfluenceUser.class)).withRootPath(root).build();
        try (MockedStatic<GeneralUtil> general = mockStatic(GeneralUtil.class)) {
            // With build 8901 the Java generator accepts, writes 7.pdf into the root path, and the
            // mock is never asked.
            general.when(GeneralUtil::getBuildNumber).thenReturn("8901");
            step.handle(context);
            assertTrue(Files.exists(root.resolve("7.pdf")));
            verify(next, never()).generate(any());
            // With build 8900 the Java generator declines, and the same context is passed on to
            // the mock.
            general.when(GeneralUtil::getBuildNumber).thenReturn("8900");
            step.handle(context);
            verify(next).generate(context);
        }
    }

    @Test
    public void snapshotFolderFollowsLibraryAndDocumentIds() throws Exception {
        File home = Files.createTempDirectory("shared-home").toFile();
        BootstrapManager bootstrap = mock(BootstrapManager.class);
        when(bootstrap.getSharedHome()).thenReturn(home);
        FsSnapshotRepository repository = new FsSnapshotRepository(bootstrap);
        // The two libraries and documents have ids of different lengths, so the two expected paths
        // below show how each kind of id is spread over nested folders.
        repository.save(new Snapshot(Document.builder().documentId("456789").version(3).build(), new byte[]{1}), new Library("1234567", "DOCS"));
        repository.save(new Snapshot(Document.builder().documentId("1001").version(1).build(), new byte[]{2}), new Library("131073", "DOCS"));
        // Each path holds two folder levels derived from the library id, then the library id
        // itself, then two levels derived from the document id, then the document id, then a file
        // named after the document id and version.
        assertTrue(new File(home, "publishing-snapshots/67/234/1234567/39/206/456789/456789-3.zip").isFile());
        assertTrue(new File(home, "publishing-snapshots/73/131/131073/100/100/1001/1001-1.zip").isFile());
    }
}
