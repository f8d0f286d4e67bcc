/*
 * Lombok @Data generates the accessors, equals and hashCode. With callSuper = false, equality
 * ignores everything inherited from HalResponse, so two instances with equal fields here compare
 * equal whatever their inherited state.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.hal;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.PermissionResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.hal.DocumentsPageHalResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal.HalResponse;

import io.openapitools.jackson.dataformat.hal.annotation.EmbeddedResource;
import io.openapitools.jackson.dataformat.hal.annotation.Resource;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A collection as a HAL resource, with its documents embedded as a page.
 */
@Resource
@Data
@EqualsAndHashCode(callSuper = false)
public class CollectionDocumentsHalResponse extends HalResponse {

  private String id;
  private String name;
  private UserResponse owner;
  /**
   * A Set, so permissions that are equal by equals are kept only once.
   */
  private Set<PermissionResponse> permissions;
  /**
   * Marked as embedded, so the HAL serialiser writes the documents page as an embedded resource
   * rather than as a plain property.
   */
  @EmbeddedResource
  private DocumentsPageHalResponse documentsPage;
}
