/*
 * Marker annotation without members, usable on parameters and methods and retained at runtime so
 * reflection can read it.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IsSpaceSnapshotManager {
}
