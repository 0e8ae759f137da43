/*
 * One test group in a layer, with a caller-defined id, a name, value and ratio, and a percent
 * district held as a string and as an integer set.
 */
package com.talrevex.tuia.abtest.api.advertreq;

import java.util.Set;

import lombok.Data;

@Data
public class TestPlanGroupReq {

    /**
     * 测试分组code标识
     */
    private String testLayerCode;
    /**
     * 分组ID，由调用方定义
     */
    private String groupId;

    private String groupName;
    private String testValue;
    private Integer testRatio;

    private String percentDistrict;

    private Set<Integer> percentDistrictSet;

}
