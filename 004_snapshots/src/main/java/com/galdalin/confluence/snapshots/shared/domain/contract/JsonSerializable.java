/*
 * Default JSON conversion of the implementing object through a new Gson instance per call;
 * subtypes may override it.
 */
package com.galdalin.confluence.snapshots.shared.domain.contract;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;

public interface JsonSerializable {
    default String toJson() throws JsonProcessingException {
        return new Gson().toJson(this);
    }
}
