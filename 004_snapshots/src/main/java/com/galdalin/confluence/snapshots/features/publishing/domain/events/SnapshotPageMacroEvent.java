/*
 * Empty event class with no fields, constructor logic or behaviour.
 */
package com.galdalin.confluence.snapshots.features.publishing.domain.events;

public class SnapshotPageMacroEvent {

}
