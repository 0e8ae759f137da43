/*
 * Serializable transfer object for one experiment plan, with Lombok-generated accessors, equality
 * and toString. Swagger annotations describe its fields for API docs, and Jackson formats three of
 * its dates. Groups are held in a map keyed by traffic name, each holding a list of group entries.
 */
package com.talrevex.tuia.abtest.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Desc 实验dto
 */
@ApiModel
@Data
public class TestPlanDTO implements Serializable {

    @ApiModelProperty(value = "实验计划id")
    private Long id;
    @ApiModelProperty(value = "实验名称")
    private String testPlanName;
    private Long adminId;
    private Integer testStatus;
    /**
     * Jackson writes this date as "yyyy-MM-dd HH:mm:ss" in GMT+8, whatever the server zone, so an
     * instant at 00:00 UTC comes out as 08:00.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @ApiModelProperty(value = "开始时间")
    private Date startTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @ApiModelProperty(value = "结束时间")
    private Date endTime;
    private String testPlanDesc;
    /**
     * key 代表流量名称
     */
    private Map<String, List<TestPlanGroupDTO>> testPlanGroups;
    private Date gmtCreate;
    private Date gmtModified;

    /**
     * 实验范围条件
     */
    private List<TestConditionDTO> conditionValues;

    /**
     * 白名单条件
     */
    private List<UserWhiteListDO> whiteLists;

    @ApiModelProperty(value = "创建人")
    private String adminName;

    /**
     * Both related-person fields are single comma-separated strings rather than lists, so callers
     * split and join them.
     */
    @ApiModelProperty(value = "相关人员name,逗号分隔")
    private String relatedNames;

    @ApiModelProperty(value = "相关人员id集合,逗号分隔")
    private String relatedIds;

    @ApiModelProperty(value = "分流方式:0-UV分流,1-PV分流")
    private Integer splitType;

    private String layerName;

    @ApiModelProperty("实验场景id 1-素材 2-活动 3-广告 4-广告算法")
    private Integer testTypeId;

    private Long conditionGroupId;


    /**
     * A Double, so a count of days can be fractional rather than whole.
     */
    @ApiModelProperty(value = "当前测试天数,空跑统计最近一次空跑天数,测试中统计最近一次测试天数")
    private Double testDays;

    @ApiModelProperty("空跑状态: 0-不空跑 1-空跑中 2-空跑结束")
    private Integer dryRunStatus;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @ApiModelProperty(value = "空跑结束结束时间")
    private Date dryRunEndDate;

    private Long domainId;
    private Integer domainType;

    @ApiModelProperty(value = "预警白名单设置状态: 0-未设置 1-已设置")
    private Integer warnSettingStatus;


    @ApiModelProperty(value = "空跑设置状态:0-不需要空跑,1-前置空跑,2-后置空跑")
    private Integer dryRunSetStatus;

}
