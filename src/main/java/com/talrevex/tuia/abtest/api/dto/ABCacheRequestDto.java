/*
 * Serializable request holding a slot id, an advert id and a layer code, with Lombok-generated
 * accessors, equals and hashCode.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class ABCacheRequestDto implements Serializable {
    /**
     * 投放位id
     */
    private Long slotId;
    /**
     * 广告id
     */
    private Long advertId;
    /**
     * 层编码
     */
    private String layerCode;
}
