/*
 * Collects usage statistics for the snapshots feature: three counters kept in the analytics
 * repository and three figures computed on demand from the library and collection repositories.
 * save bumps a stored counter by one and ignores ids that are not counters. getAll walks the fixed
 * list of stat names and, through the interface's when helper, routes each name to the method that
 * reads or computes its value, building one map keyed by stat name.
 */
package com.galdalin.confluence.snapshots.shared.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.CollectionRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.analytics.repository.contract.AnalyticsRepository;
import com.galdalin.confluence.snapshots.shared.service.contract.AnalyticsService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

@Service
@ExportAsService
public class SnapshotsAnalyticsService<T> implements AnalyticsService<T> {
    private final AnalyticsRepository analyticsRepository;
    private final LibraryRepository libraryRepository;
    private final CollectionRepository collectionRepository;
    /**
     * Fixed list of stat names that getAll visits; a new stat needs an entry here and a matching
     * when branch, or getAll never reports it.
     */
    private final List<String> allStats;
    /**
     * True only for the three stat names stored as running Long counters in the repository.
     */
    private final Predicate<String> counterStat;

    //Analytics IDs
    public static final String STAT_SNAPS_BYLINE_COUNTER = "snapshotSnapsBylineCounter";
    public static final String STAT_SNAPSHOT_PAGE_MACRO_COUNTER = "snapshotPageMacroCounter";
    public static final String STAT_SNAPSHOT_DOCUMENT_VIEW_COUNTER = "snapshotDocumentViewCounter";
    public static final String STAT_SPACES_WITH_SNAPSHOT_NUMBER = "spacesWithSnapshotNumber";
    public static final String STAT_SNAPSHOT_COLLECTIONS_NUMBER = "snapshotCollectionsNumber";
    public static final String STAT_SNAPSHOT_COLLECTIONS_PERMISSIONS_NUMBER = "snapshotCollectionsPermissionsNumber";

    public SnapshotsAnalyticsService(AnalyticsRepository analyticsRepository, LibraryRepository libraryRepository, CollectionRepository collectionRepository) {
        this.analyticsRepository = analyticsRepository;
        this.libraryRepository = libraryRepository;
        this.collectionRepository = collectionRepository;
        allStats = Arrays.asList(STAT_SNAPS_BYLINE_COUNTER,
                STAT_SNAPSHOT_PAGE_MACRO_COUNTER,
                STAT_SNAPSHOT_DOCUMENT_VIEW_COUNTER,
                STAT_SPACES_WITH_SNAPSHOT_NUMBER,
                STAT_SNAPSHOT_COLLECTIONS_NUMBER,
                STAT_SNAPSHOT_COLLECTIONS_PERMISSIONS_NUMBER);
        counterStat = name -> name.equals(STAT_SNAPS_BYLINE_COUNTER)
                || name.equals(STAT_SNAPSHOT_PAGE_MACRO_COUNTER)
                || name.equals(STAT_SNAPSHOT_DOCUMENT_VIEW_COUNTER);
    }

    @Override
    public Map<String, T> getAll() {
        Map<String, T> analytics = new HashMap<>();
        allStats.forEach(stat -> {
            // The counter predicate and the three equals checks accept disjoint names, so each
            // stat matches one branch and each key is put once.
            when(stat, counterStat, () -> addStatCounter(analytics, stat));
            when(stat, STAT_SPACES_WITH_SNAPSHOT_NUMBER::equals, () -> addNumberOfSpacesWithSnapshots(analytics, stat));
            when(stat, STAT_SNAPSHOT_COLLECTIONS_NUMBER::equals, () -> addNumberOfCollections(analytics, stat));
            when(stat, STAT_SNAPSHOT_COLLECTIONS_PERMISSIONS_NUMBER::equals, () -> addNumberOfCollectionsWithPermission(analytics, stat));
        });
        return analytics;
    }

    @Override
    public void save(String stat) {
        // Only the three counter ids are stored; any other id, including the computed stats, falls
        // through with no effect, and a null id throws from the String switch.
        switch (stat) {
            case STAT_SNAPSHOT_DOCUMENT_VIEW_COUNTER:
            case STAT_SNAPSHOT_PAGE_MACRO_COUNTER:
            case STAT_SNAPS_BYLINE_COUNTER:
                incrementCounter(stat);
                break;
        }
    }

    private void incrementCounter(String stat) {
        Long currentValue = (Long) analyticsRepository.get(stat);
        // A missing entry reads as null and starts from 0, so the first save stores 1; a stored 41
        // becomes 42.
        currentValue = currentValue != null ? currentValue : 0L;
        analyticsRepository.save(stat, ++currentValue);
    }

    private void addStatCounter(Map<String, T> analytics, String stat) {
        T value = (T) analyticsRepository.get(stat);
        // Unset counters are reported as 0L rather than left out, so getAll returns all six keys.
        analytics.put(stat, value == null ? (T) (Long) 0L : value);
    }

    private void addNumberOfSpacesWithSnapshots(Map<String, T> analytics, String stat) {
        // Library count goes in as an Integer, unlike the Long counters, so the boxed types in the
        // map differ by stat.
        analytics.put(stat, (T) (Integer) libraryRepository.count());
    }

    private void addNumberOfCollections(Map<String, T> analytics, String stat) {
        analytics.put(stat, (T) (Integer) collectionRepository.count());
    }

    private void addNumberOfCollectionsWithPermission(Map<String, T> analytics, String stat) {
        // Adds each collection's group permissions and user permissions; two collections with 2+1
        // and 0+3 entries give 6. Integer::sum only combines partial results, which happens in
        // parallel streams.
        Integer totalPermissions = collectionRepository.getAll()
                                                       .stream()
                                                       .reduce(0, (permissionCounter, col) ->
                                                                       permissionCounter + col.getGroupCollectionPermissions().size() +
                                                                               col.getUserCollectionPermissions().size(),
                                                               Integer::sum);
        analytics.put(stat, (T) totalPermissions);
    }
}
