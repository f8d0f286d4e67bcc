package com.galdalin.confluence.snapshots.shared.domain.model.repository;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The direction's name goes straight into the ORDER BY clause.
 */
@AllArgsConstructor
@Getter
public class SortingParams {
  private final String field;
  private final SortingDirection direction;

  public enum SortingDirection {
    ASC, DESC
  }
}
