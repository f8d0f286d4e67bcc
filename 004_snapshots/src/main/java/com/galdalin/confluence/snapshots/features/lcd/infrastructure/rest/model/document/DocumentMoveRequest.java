/*
 * Carries the fields for moving a document from one collection to another within a space, and
 * checks them before use. validate() takes the space errors from SpaceBoundedRequest and adds one
 * message for each blank collection id. It then throws one ValidationException listing them all.
 * parent may be null and is never checked.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.document;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Model to get required fields to move a document from a collection to another.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentMoveRequest extends SpaceBoundedRequest {

  @ApiModelProperty(required = true)
  private String originCollectionId;

  @ApiModelProperty(required = true)
  private String targetCollectionId;

  @ApiModelProperty private String parent;

  public DocumentMoveRequest(
      String spaceKey,
      String spaceId,
      String originCollectionId,
      String targetCollectionId,
      @Nullable String parent) {
    super(spaceKey, spaceId);
    this.originCollectionId = originCollectionId;
    this.targetCollectionId = targetCollectionId;
    this.parent = parent;
  }

  @Override
  public void validate() {
    // This set starts with the errors from the parent's space check, so a single call reports both
    // space and collection problems.
    Set<String> messages = super.getValidationErrors();
    if (StringUtils.isBlank(originCollectionId)) {
      messages.add(
          "origin collection id is not valid, it has to be a non empty char sequence.");
    }
    // The two ids are checked on their own, so a request with both ids blank gets two separate
    // messages.
    if (StringUtils.isBlank(targetCollectionId)) {
      messages.add(
          "target collection id is not valid, it has to be a non empty char sequence.");
    }
    // Nothing is thrown while the set is empty. Otherwise, with both ids blank, the message reads
    // "origin ...; target ..." in the set's order.
    if (!messages.isEmpty()) {
      throw new ValidationException(String.join("; ", messages));
    }
  }
}
