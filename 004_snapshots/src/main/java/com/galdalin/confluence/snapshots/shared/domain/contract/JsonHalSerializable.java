/*
 * Serialises implementing objects to HAL-formatted JSON with Jackson, replacing the Gson-based
 * default that JsonSerializable provides.
 */
package com.galdalin.confluence.snapshots.shared.domain.contract;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.openapitools.jackson.dataformat.hal.HALMapper;
import lombok.SneakyThrows;

public interface JsonHalSerializable extends JsonSerializable {
    /**
     * Interface fields are implicitly static and final, so every implementing type shares this
     * single mapper.
     */
    ObjectMapper halMapper = new HALMapper();

    @Override
    @SneakyThrows
    default String toJson() {
        // The inclusion rule is set again on the shared mapper at each call, so null fields never
        // appear in the output.
        halMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return halMapper.writeValueAsString(this);
    }
}
