package com.talrevex.tuia.abtest.api.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import com.alibaba.fastjson.JSONObject;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotBlackListReq;
import com.talrevex.tuia.abtest.api.dto.TestSlotBlackListResp;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;

import java.util.List;

/**
 * ABTest 服务接口
 */
@AdvancedFeignClient
public interface RemoteABTestService {

    /**
     * ABTest访问接口
     */
    ABResponseDto run(ABRequestDto abRequestDto);

    /**
     * 返回支持权重配置的ABtest结果
     */
    ABAdvertResponseDto advertRun(ABRequestDto abRequestDto);

    /**
     * 批量获取实验算法结果
     */
    ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> abRequestDtoList);

    /**
     * 将slot、notSupportAdvert加到黑名单里
     */
    void addBlackListSlot(Long slotId, Long advertId);

    /**
     * 通过slotId获取slot信息
     *
     * @param slotId 版位id
     */
    TestSlotDTO getSlotCache(Long slotId);

    /**
     * 通过算法获取广告位在ab用对应的算法类型
     */
    TestSlotDTO getAdvertAlgoCache(String algo);

    /**
     * 通过广告id、广告位id、应用 获取广告信息
     *
     * @return TestSlotDTO
     */
    TestSlotDTO getAdvertCache(ABCacheRequestDto abCacheRequestDto);

    /**
     * 批量的异步请求广告定向请求日志
     */
    void batchLog(List<JSONObject> logJsonList);

    /**
     * 根据slotId获取黑名单ids
     */
    TestSlotBlackListResp getSlotBlackIdsById(TestSlotBlackListReq testSlotBlackListReq);

}
