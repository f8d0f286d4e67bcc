/*
 * Tests of the queued snapshot jobs. Rendering the snapshot-page macro on page 1001 adds a job row
 * and sets the page's snapshot URL property. An unknown collection name fails with a translated
 * message. Running the scheduler job empties the queue by publishing the page. The tests share one
 * collection made before the class and compare job row counts before and after, because earlier
 * tests may leave rows behind. A Mockito test without the host checks that one batch handles only
 * the oldest job of each page and deletes the ids of the jobs it handled.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue;

import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.galdalin.confluence.snapshots.PublishingHostTestSupport;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobHandler;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobRepository;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJobData;
import com.galdalin.confluence.snapshots.features.jobsqueue.service.SnapshotsQueuedJobsService;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class QueuedJobsTest extends PublishingHostTestSupport {
    /**
     * The entity name is given relative to the features package, which is the form rows() expects.
     */
    private static final String JOBS = "jobsqueue.infrastructure.model.SnapshotsJobEntity";
    private static JSONObject collection;
    private static Page page;

    @BeforeClass
    public static void collection() throws Exception {
        collection = libraryWithCollection();
        page = (Page) host.service(null, ContentEntityManager.class).getById(1001);
    }

    @Test
    public void macroQueuesASnapshotAndSetsTheSnapshotUrl() throws Exception {
        int queued = rows(JOBS, "ID IS NOT NULL");
        // The macro renders to an empty string. Its effects are the new job row and the page
        // property.
        assertEquals("", render(new PageContext(page), collection.getString("name")));
        assertEquals(queued + 1, rows(JOBS, "ID IS NOT NULL"));
        // Only the prefix up to version= is checked, since the version number depends on how often
        // the page has been published before.
        assertTrue(host.service(null, ConfluencePropertySetManager.class).getPropertySet(page).getText("metadata.snapshoturl")
                .startsWith(host.getBaseUrl() + "/snapshots/collections/viewer/global.action?collectionId=" + collection.getString("id") + "&pageId=1001&version="));
    }

    @Test
    public void macroValidationMessagesComeFromI18n() {
        PageContext context = new PageContext(page);
        // Missing names no collection, so rendering throws, and the message lists the unknown
        // names.
        MacroException error = assertThrows(MacroException.class, () -> render(context, "Missing"));
        assertEquals("These collections do not exist: Missing.", error.getMessage());
        // The same text is also placed in the page context parameter that the calling app reads.
        assertEquals(error.getMessage(), context.getParam("com.brineren.user.message"));
    }

    @Test
    public void schedulerRunnerDrainsTheQueueByPublishingEachPage() throws Exception {
        render(new PageContext(page), collection.getString("name"));
        // The scheduler run returns a result whose text starts with success. The publishing itself
        // can finish later, so the loop polls up to 300 times at 100 ms, about 30 seconds, until
        // the job table is empty.
        assertTrue(host.runJob("snapshotsQueuedJobs").toString().startsWith("success"));
        for (int i = 0; i < 300 && rows(JOBS, "ID IS NOT NULL") > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, rows(JOBS, "ID IS NOT NULL"));
        assertEquals("SUCCESS", awaitStatus("1001").getJSONObject("data").getJSONObject("lastSuccess").getString("status"));
        JSONObject document = json(call("GET", REST + "/document/1001", "editor", null).body()).getJSONObject("data");
        // The stored document records Confluence version 2 of page 1001, and an archive must exist
        // for the document's own version number.
        assertEquals(2, document.getInt("confluenceVersion"));
        assertTrue(archive("1001", document.getInt("version")).isPresent());
    }

    @Test
    public void aBatchKeepsTheOldestJobOfEachPage() {
        SnapshotsJob first = job("a", "1"), second = job("b", "1"), other = job("c", "2");
        SnapshotsJobRepository repository = mock(SnapshotsJobRepository.class);
        // Jobs a and b both target page 1 and arrive oldest first, so a is handled and b is
        // skipped. c targets page 2 and is handled, which gives a count of 2.
        when(repository.getAllSortedByOldest(300)).thenReturn(List.of(first, second, other));
        SnapshotsJobHandler handler = mock(SnapshotsJobHandler.class);
        assertEquals(2, new SnapshotsQueuedJobsService(List.of(handler), repository).executeSnapshotsQueuedJobs(300));
        verify(handler).handle(first);
        verify(handler).handle(other);
        verify(handler, never()).handle(second);
        // Only the deleteAll call with a and c is verified, in that order.
        verify(repository).deleteAll(List.of("a", "c"));
    }

    private static SnapshotsJob job(String id, String pageId) {
        return new SnapshotPageJob(id, new SnapshotPageJobData(pageId, 1, "key-editor", "editor", Set.of("C")), 1L);
    }
}
