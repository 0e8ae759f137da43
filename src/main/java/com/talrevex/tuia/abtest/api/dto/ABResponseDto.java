/*
 * Outcome of a slot split: a success flag with either a message, or the chosen plan id and its
 * layer results.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 广告位实验的分流结果
 */
@Data
@NoArgsConstructor
public class ABResponseDto implements Serializable {
    private boolean success;
    private String msg;
    private Long planId;
    private List<ABResultDto> results;

    public ABResponseDto(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    /**
     * Success form, with msg left null; ABTestV1 passes one result here, which may itself be a
     * miss, so check that result's own flag.
     */
    public ABResponseDto(boolean success, Long planId, List<ABResultDto> results) {
        this.success = success;
        this.planId = planId;
        this.results = results;
    }

    public static ABResponseDto getFailDto() {
        return new ABResponseDto(false, "参数错误");
    }
}
