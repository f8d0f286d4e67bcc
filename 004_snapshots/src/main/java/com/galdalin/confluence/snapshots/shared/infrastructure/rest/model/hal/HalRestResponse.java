/*
 * Tags RestResponse with JsonHalSerializable, and @SuperBuilder makes its builder extend
 * RestResponse's builder, so inherited fields stay settable.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.hal;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonHalSerializable;
import com.galdalin.confluence.snapshots.shared.infrastructure.rest.model.RestResponse;

import lombok.experimental.SuperBuilder;

@SuperBuilder()
public class HalRestResponse<T> extends RestResponse<T> implements JsonHalSerializable {

}
