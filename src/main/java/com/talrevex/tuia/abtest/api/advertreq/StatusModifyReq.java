/*
 * Carries an advert id, a list of test layer codes and a type flag; Lombok @Data generates the
 * accessors.
 */
package com.talrevex.tuia.abtest.api.advertreq;

import java.util.List;

import lombok.Data;

@Data
public class StatusModifyReq {
    private Long advertId;
    /**
     * 测试分组code标识
     */
    private List<String> testLayerCodes;
    /**
     * 测试类型标识（广告或落地页）
     */
    private Integer isDomain;
}
