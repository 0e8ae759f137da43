/*
 * Outcome of a batch advert split: a success flag with either a message or the list of successful
 * layer results.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 批量广告实验的分流结果，只含成功的结果
 */
@Data
@NoArgsConstructor
public class ABAdvertResponseBatchDto implements Serializable {
    private boolean success;
    private String msg;
    private List<ABResultDto> results;

    public ABAdvertResponseBatchDto(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    /**
     * Success form, with msg left null; results follow input order but leave out failed requests,
     * so positions need not match.
     */
    public ABAdvertResponseBatchDto(boolean success, List<ABResultDto> results) {
        this.success = success;
        this.results = results;
    }

    public static ABAdvertResponseBatchDto getFailDto() {
        return new ABAdvertResponseBatchDto(false, "参数错误");
    }
}
