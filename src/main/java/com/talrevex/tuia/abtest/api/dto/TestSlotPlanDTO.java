/*
 * Ties one experiment plan to a slot with its percentage share, position data and the TestPlanDTO
 * itself, with accessors generated by Lombok's @Data.
 */
package com.talrevex.tuia.abtest.api.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;
import java.util.Set;

@Data
@ApiModel
public class TestSlotPlanDTO implements Serializable {
    private static final long serialVersionUID = -334499116286647122L;
    private Long planId;
    private Integer percent;//计划占的百分比
    private String percentDistrict;//计划占的百分比占位排序
    private Set<Integer> percentDistrictSet;
    private TestPlanDTO testPlan;
}
