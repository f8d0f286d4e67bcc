/*
 * Carries no data; its type alone marks one document view for listeners.
 */
package com.galdalin.confluence.snapshots.features.delivery.domain.events;

public class SnapshotViewDocumentEvent {}
