/*
 * Serializable log entry giving a layer code, a group id and a hit flag, where 1 means hit.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 实验计划log实体类
 *
 **/
@Data
public class PlanLogDTO implements Serializable {

    private static final long serialVersionUID = -5090876966126326597L;

    /**
     * 层编码
     */
    private String layer_code;

    /**
     * 组id
     */
    private String group_id;

    /**
     *1 命中
     */
    private Integer is_hit;
}
