package com.galdalin.confluence.snapshots.shared.domain.contract;

import com.google.gson.Gson;

public interface JsonSerializable {
    /**
     * Plain Gson output, which by default also skips null fields.
     */
    default String toJson() {
        return new Gson().toJson(this);
    }
}
