/*
 * Serializable, Swagger-documented record of one audience condition in a test layer: its key,
 * name, values, default flag, statistics field and description, plus creation and modification
 * times.
 */
package com.talrevex.tuia.abtest.api.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
@ApiModel
public class TestConditionDTO implements Serializable {

    private static final long serialVersionUID = 3230062485280300835L;

    @ApiModelProperty("id")
    private Long id;

    @ApiModelProperty("受众key")
    private String conditionField;

    @ApiModelProperty("受众名")
    private String conditionName;

    @ApiModelProperty("受众值")
    private String conditionValues;

    @ApiModelProperty("层编码")
    private String testLayerCode;

    /**
     * The flag reads backwards from a boolean: 0 marks the default condition and 1 a non-default
     * one.
     */
    @ApiModelProperty("是否默认：0默认,1非默认")
    private Integer isDefault;

    @ApiModelProperty("统计字段")
    private String statisticsField;

    @ApiModelProperty("受众说明")
    private String conditionDesc;

    /**
     * Carries no ApiModelProperty, so Swagger lists it without a description.
     */
    private List<String> conditionValueList;

    private Date gmtCreate;

    private Date gmtModified;

    private String condition;
}
