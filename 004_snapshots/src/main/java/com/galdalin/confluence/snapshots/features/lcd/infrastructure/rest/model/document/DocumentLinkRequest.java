/*
 * Carries the fields for linking a document to a collection inside a space, and checks them before
 * use. validate() starts from the space errors gathered by SpaceBoundedRequest and adds one if
 * collectionId is null, empty or only whitespace. When any error exists, it throws one
 * ValidationException. parent is optional and is never checked.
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
 * Model to get required fields to link a document to a collection.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentLinkRequest extends SpaceBoundedRequest {

  @ApiModelProperty(required = true)
  private String collectionId;

  @ApiModelProperty
  private String parent;

  /**
   * This constructor lets callers pass a null parent, and it hands the space values to the parent
   * class.
   */
  public DocumentLinkRequest(
      String spaceKey, String spaceId, String collectionId, @Nullable String parent) {
    super(spaceKey, spaceId);
    this.collectionId = collectionId;
    this.parent = parent;
  }

  @Override
  public void validate() {
    // The parent's space errors and this class's own check go into one set, so the caller sees
    // every problem in a single exception.
    Set<String> messages = super.getValidationErrors();
    if (StringUtils.isBlank(collectionId)) {
      messages.add("collection id is not valid, it has to be a non empty char sequence.");
    }
    // Two problems, such as a blank collectionId and a failing space check, become one message of
    // two parts joined by "; ".
    if (!messages.isEmpty()) {
      throw new ValidationException(String.join("; ", messages));
    }
  }
}
