/*
 * Outcome of an advert split over comma-separated layer codes: a success flag with either a
 * message or the results map.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * 广告实验的分流结果，key 为层编码
 */
@Data
@NoArgsConstructor
public class ABAdvertResponseDto implements Serializable {
    private boolean success;
    private String msg;
    private Map<String, ABResultDto> results;

    public ABAdvertResponseDto(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    /**
     * Success form; keys are each group's layer code, so a code hit twice keeps only the later
     * result.
     */
    public ABAdvertResponseDto(boolean success, Map<String, ABResultDto> results) {
        this.success = success;
        this.results = results;
    }

    public static ABAdvertResponseDto getFailDto() {
        return new ABAdvertResponseDto(false, "参数错误");
    }
}
