package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.hal;

import com.galdalin.confluence.snapshots.shared.domain.model.paging.PageMetadata;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal.IterableHalResponse;

import io.openapitools.jackson.dataformat.hal.annotation.EmbeddedResource;
import io.openapitools.jackson.dataformat.hal.annotation.Resource;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One page of documents as a HAL resource, with the page links inherited from IterableHalResponse.
 */
@Resource
@Data
@EqualsAndHashCode(callSuper = false)
public class DocumentsPageHalResponse extends IterableHalResponse {

  private PageMetadata page;
  @EmbeddedResource
  private List<DocumentHalResponse> documents;
}
