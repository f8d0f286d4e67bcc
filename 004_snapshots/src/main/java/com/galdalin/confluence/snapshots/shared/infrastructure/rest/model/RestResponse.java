/*
 * Wraps a reply payload of type T together with a RestError. SuperBuilder lets builders of
 * subclasses set these two fields as well.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class RestResponse<T> implements JsonSerializable{
    private T data;
    private RestError error;

    public T getData() {
        return data;
    }

    public RestError getError() {
        return error;
    }
}
