/*
 * Matched by exact device id before hashing, fixing that device's plan and group.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 白名单：设备直接进入指定计划的指定分组
 */
@Data
public class UserWhiteListDO implements Serializable {
    private String deviceId;
    private Long planId;
    private String groupId;
}
