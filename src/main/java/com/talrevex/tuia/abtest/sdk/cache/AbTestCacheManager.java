/*
 * Keeps three in-memory Caffeine caches of A/B test plans, keyed by slot ID, by advert ID and by
 * layer code, each filled asynchronously from the remote A/B test service. A null remote result is
 * stored as an empty Optional, so every lookup returns either a plan or null and never blocks.
 * Entries are reloaded in the background on access once five seconds have passed since they were
 * written, and each cache holds at most 5000 entries.
 */
package com.talrevex.tuia.abtest.sdk.cache;

import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.abtest.sdk.config.ABTestConfig;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 缓存管理
 */
@Service
public class AbTestCacheManager {

    private ABTestConfig abTestConfig;

    private RemoteABTestService remoteABTestService;

    /**
     * The cache loaders read remoteABTestService only when a key is first loaded. That is after
     * construction, so assigning it here is enough, because the field initializers only build the
     * caches.
     */
    public AbTestCacheManager(@Autowired ABTestConfig abTestConfig, @Autowired RemoteABTestService remoteABTestService) {
        this.abTestConfig = abTestConfig;
        this.remoteABTestService = remoteABTestService;
    }

    // 根据广告位ID获取ABTest实验
    private final AsyncLoadingCache<Long, Optional<TestSlotDTO>> testPlanCache = Caffeine.newBuilder()
            .initialCapacity(100)
            .maximumSize(5000)
            .refreshAfterWrite(5, TimeUnit.SECONDS)
            .buildAsync((k) -> Optional.ofNullable(remoteABTestService.getSlotCache(k)));

    // 根据推啊广告ID获取ABTest实验
    private final AsyncLoadingCache<Long, Optional<TestSlotDTO>> advertTestPlanCache = Caffeine.newBuilder()
            .initialCapacity(100)
            .maximumSize(5000)
            .refreshAfterWrite(5, TimeUnit.SECONDS)
            .buildAsync((k) -> {
                // The remote advert lookup takes a request DTO, so the loader wraps the cache key
                // in one with only the advert ID set.
                ABCacheRequestDto cacheRequestDto = new ABCacheRequestDto();
                cacheRequestDto.setAdvertId(k);
                return Optional.ofNullable(remoteABTestService.getAdvertCache(cacheRequestDto));
            });

    // 根据标签ID获取ABTest实验
    private final AsyncLoadingCache<String, Optional<TestSlotDTO>> advertAlgoPlanCache = Caffeine.newBuilder()
            .initialCapacity(100)
            .maximumSize(5000)
            .refreshAfterWrite(5, TimeUnit.SECONDS)
            .buildAsync((k) -> Optional.ofNullable(remoteABTestService.getAdvertAlgoCache(k)));

    /*
    用getNow，未加载完成时返回null
    */
    public TestSlotDTO testPlanCacheGet(Long slotId){
        // The first call for a slot starts an asynchronous load and returns null at once, because
        // getNow substitutes an empty Optional. Later calls see the loaded plan. A stored empty
        // Optional also yields null until a refresh replaces it.
        return testPlanCache.get(slotId).getNow(Optional.empty()).orElse(null);
    }

    public TestSlotDTO advertTestPlanCacheGet(Long advertId){
       // Same non-blocking lookup, keyed by advert ID; the first request for an advert always gets
       // null.
       return advertTestPlanCache.get(advertId).getNow(Optional.empty()).orElse(null);
    }

    public TestSlotDTO advertAlgoPlanCacheGet(String layerCode){
        // Same non-blocking lookup, keyed by layer code.
        return advertAlgoPlanCache.get(layerCode).getNow(Optional.empty()).orElse(null);
    }

}
