/*
 * Declares the A/B test entry points: a slot-based run, a per-layer advert run, a remote variant
 * of the advert run, and a batch advert run, each taking request DTOs and returning a response
 * DTO.
 */
package com.talrevex.tuia.abtest.sdk.sdk;

import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;

import java.util.List;

public interface ABTestInterface {
    public ABResponseDto run(ABRequestDto request);

    public ABAdvertResponseDto advertRun(ABRequestDto request);

    /**
     * 获取广告实验结果（远程调用）
     * @param request
     * @return
     */
    ABAdvertResponseDto advertRunWithRemote(ABRequestDto request);

    /**
     * 批量
     * @param requests
     * @return
     */
    public ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> requests);
}
