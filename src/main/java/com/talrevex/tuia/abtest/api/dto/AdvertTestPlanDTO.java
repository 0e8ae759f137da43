package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * RemoteABTestConfigService 的返回类型，由远程实验服务填充
 */
@Data
public class AdvertTestPlanDTO implements Serializable {
}
