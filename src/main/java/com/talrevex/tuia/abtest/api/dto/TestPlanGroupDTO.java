/*
 * Serializable data holder, with Lombok generating accessors, equality and toString, carrying one
 * test-plan group's fields.
 */
package com.talrevex.tuia.abtest.api.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.Set;

@Data
public class TestPlanGroupDTO implements Serializable {

    /**
     * A fixed version ID keeps serialized instances readable after recompiles.
     */
    private static final long serialVersionUID = -1367782267912923580L;
    private String testLayerCode;
    private String groupId;
    private String groupName;
    private String testType;
    private String testValue;
    private Integer percent;//该分组占流量百分比
    private String percentDistrict;
    private Set<Integer> percentDistrictSet;
    @ApiModelProperty("算法版本ID")
    private Long algoVersionId;

    private Integer testRatio;

    /**
     * Unlike the other Integer fields, starts at 0 rather than null.
     */
    private Integer advertRatio=0;
}
