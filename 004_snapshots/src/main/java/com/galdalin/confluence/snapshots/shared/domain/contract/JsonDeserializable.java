/*
 * Parses a JSON string into an instance of the given class, creating a new Gson instance on every
 * call.
 */
package com.galdalin.confluence.snapshots.shared.domain.contract;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;

public interface JsonDeserializable {
    static <T> T fromJson(String jsonString, Class<T> clz) throws JsonProcessingException {
        return new Gson().fromJson(jsonString, clz);
    }
}
