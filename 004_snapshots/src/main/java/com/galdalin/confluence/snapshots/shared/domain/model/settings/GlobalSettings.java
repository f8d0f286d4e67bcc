/*
 * Immutable plugin-wide settings holding the collection manager, the spaces allowed to use
 * snapshots, and an optional PAT with its username. Lombok generates getters, equality and an
 * all-fields constructor, and the forced no-argument constructor leaves every field null.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.settings;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import java.util.List;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PROTECTED)
@Data
@NoArgsConstructor(force = true)
public class GlobalSettings implements JsonSerializable {

  String collectionManager;
  List<String> snapshotSpaces;
  @Nullable String pat;
  @Nullable String patUsername;

  public GlobalSettings(final String collectionManager, final List<String> snapshotSpaces) {
    this.collectionManager = collectionManager;
    this.snapshotSpaces = snapshotSpaces;
    this.pat = null;
    this.patUsername = null;
  }

  /**
   * Keeps every field except the PAT, which is replaced; the list reference is passed on
   * unchanged, so both instances share it.
   */
  public GlobalSettings clone(final String newPat) {
    return new GlobalSettings(collectionManager, snapshotSpaces, newPat, getPatUsername());
  }
}
