/*
 * Immutable limit-and-offset pair, built through the Lombok builder or the all-args constructor,
 * which rejects a null limit or offset.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.repository;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Builder
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
public class PaginationParams {
  @NonNull private final Integer limit;
  @NonNull private final Integer offset;
}
