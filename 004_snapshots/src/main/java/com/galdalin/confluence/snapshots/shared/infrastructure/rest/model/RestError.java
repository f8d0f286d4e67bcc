/*
 * Carries a status code and message for an error reply. Instances come from the builder or the
 * two-argument constructor, and the class has no setters.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.Builder;

@Builder
public class RestError implements JsonSerializable {
  private int statusCode;
  private String message;

  public RestError(int statusCode, String message) {
    this.statusCode = statusCode;
    this.message = message;
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  public String getMessage() {
    return this.message;
  }
}
