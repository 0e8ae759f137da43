package com.talrevex.tuia.abtest.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import com.alibaba.fastjson.JSONObject;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;

import java.util.List;

/**
 * Calls go through a Feign client, so every argument and return type must serialize over the wire,
 * and any call can fail remotely.
 */
@AdvancedFeignClient
public interface RemoteABTestService {

    ABResponseDto run(ABRequestDto request);

    ABAdvertResponseDto advertRun(ABRequestDto request);

    /**
     * The whole list travels in one call, and the results come back together in one batch DTO.
     */
    ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> requests);

    void addBlackListSlot(Long advertId,
                          Long slotId);

    TestSlotDTO getSlotCache(Long slotId);

    TestSlotDTO getAdvertAlgoCache(String algoCode);

    TestSlotDTO getAdvertCache(ABCacheRequestDto request);

    void batchLog(List<JSONObject> dtoList);

}
