/*
 * Holds a document as a HAL resource for the REST layer: its id, title, body link, two version
 * numbers, the publishing user, the publish time, the parent and its content variants. It is built
 * through the Lombok builder, and the HAL support from HalResponse is inherited.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document.hal;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.BaseDocumentResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserResponse;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal.HalResponse;

import io.openapitools.jackson.dataformat.hal.annotation.Resource;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Resource
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Setter
@EqualsAndHashCode(callSuper = false)
public class DocumentHalResponse extends HalResponse {

  private String id;
  private String title;
  private String bodyUrl;
  private Integer version;
  private Integer confluenceVersion;
  private UserResponse publisher;
  private String publishedAt;
  private String parent;
  private List<BaseDocumentResponse.ContentVariant> contentVariants;
}
