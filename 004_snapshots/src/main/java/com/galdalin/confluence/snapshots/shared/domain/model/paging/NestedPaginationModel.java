/*
 * Pairs one page of root items with pages of nested items keyed by string.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.paging;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Singular;
import org.springframework.data.domain.Page;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class NestedPaginationModel<ROOT, NESTED> {
    private Page<ROOT> rootPage;
    @Singular
    private Map<String, Page<NESTED>> nestedPages;
}
