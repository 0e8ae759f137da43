/*
 * Describes one condition: a field name, its values held both as a list and as a string, and a
 * layer code.
 */
package com.talrevex.tuia.abtest.api.advertreq;

import java.util.List;

import lombok.Data;

@Data
public class TestConditionReq {

    /**
     * 条件字段名称
     */
    private String conditionField;

    /**
     * 条件值列表
     */
    private List<String> conditionValueList;
    private String conditionValues;
    /**
     * 测试分组code标识
     */
    private String testLayerCode;
}
