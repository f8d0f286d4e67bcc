package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.hal;

import com.galdalin.confluence.snapshots.shared.domain.model.paging.PageMetadata;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal.IterableHalResponse;

import io.openapitools.jackson.dataformat.hal.annotation.EmbeddedResource;
import io.openapitools.jackson.dataformat.hal.annotation.Resource;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One page of collections as a HAL resource, each collection with its own page of documents.
 */
@Resource
@Data
@EqualsAndHashCode(callSuper = false)
public class CollectionsPageHalResponse extends IterableHalResponse {

  private PageMetadata page;
  @EmbeddedResource
  private List<CollectionDocumentsHalResponse> collections;
}
