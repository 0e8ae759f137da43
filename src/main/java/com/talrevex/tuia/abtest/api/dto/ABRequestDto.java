package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * AB实验请求
 */
@Data
public class ABRequestDto implements Serializable {
    /**
     * 投放位id
     */
    private Long slotId;
    /**
     * 广告id
     */
    private Long advertId;
    /**
     * 设备号
     */
    private String deviceId;
    /**
     * 层编码，广告实验可用逗号分隔多个
     */
    private String layerCode;
    /**
     * 扩展字段，JSON对象，用于受众条件过滤
     */
    private String extra;
    /**
     * 请求id
     */
    private String rid;
}
