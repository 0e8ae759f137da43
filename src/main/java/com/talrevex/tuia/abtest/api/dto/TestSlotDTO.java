/*
 * Carries one ad slot between layers as a Serializable, Swagger-documented bean whose accessors,
 * equals, hashCode and toString come from Lombok's @Data. It groups the slot and its media app, UV
 * traffic figures, the experiment plans running on the slot as TestSlotPlanDTO entries, and the
 * slot's total, used and available experiment volume.
 */
package com.talrevex.tuia.abtest.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 广告位dto
 */
@ApiModel
@Data
public class TestSlotDTO implements Serializable {
    private Long id;
    @ApiModelProperty("广告位id")
    private Long slotId;
    @ApiModelProperty("广告位名")
    private String slotName;
    @ApiModelProperty("媒体id")
    private Long appId;
    @ApiModelProperty("媒体名")
    private String appName;
    private Integer slotType;
    private String slotTypeStr;
    @ApiModelProperty("广告位访问uv")
    private Long totalUv;
    private Long predictUv;
    private Integer testRatio;
    private String managerName;
    @ApiModelProperty("广告位对应的实验计划")
    List<TestSlotPlanDTO> testPlans;
    private Date gmtCreate;
    private Date gmtModified;
    private String testLayerCode;
    @ApiModelProperty("实验总量级")
    private Long planTotalOrder=0L;
    @ApiModelProperty("实验已用量级")
    private Long planUseOrder;
    @ApiModelProperty("实验可用量级")
    private Long planValidOrder;
    @ApiModelProperty("进行中的实验数")
    private Integer testPlanCount;
    /**
     * Both flags default to 0 instead of null.
     */
    private Integer isSelected = 0;
    private Integer isExchange = 0;
    private Long advertId;


    /**
     * All three request UV counts default to 0, so they read as zero before being filled.
     */
    private Long requestUv = 0L;
    private Long request1dayAgoUv = 0L;
    private Long request2dayAgoUv = 0L;
    /**
     * 波动预警
     */
    private boolean fluctuateWarning = false;

}
