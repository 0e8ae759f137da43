/*
 * Split outcome for one layer: on a hit, the group's id, name, test type, test value and plan id;
 * on a miss, a reason.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 一层的分流结果
 */
@Data
@NoArgsConstructor
public class ABResultDto implements Serializable {
    private boolean success;
    /**
     * 层编码
     */
    private String layerCode;
    private String msg;
    private String groupId;
    private String groupName;
    private String testType;
    private String testValue;
    private Long planId;
    /**
     * 1 域流量，0 测试流量
     */
    private Integer domainStatus;
    private String extra;

    public ABResultDto(boolean success) {
        this.success = success;
    }

    /**
     * Miss form; layerHash appends the drawn bucket to the message.
     */
    public ABResultDto(boolean success, String layerCode, String msg) {
        this.success = success;
        this.layerCode = layerCode;
        this.msg = msg;
    }
}
