package com.talrevex.tuia.abtest.sdk.cache;

import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.abtest.sdk.config.ABTestConfig;
import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AbTestCacheManager {
    private ABTestConfig abTestConfig;

    private RemoteABTestService remoteABTestService;

    /**
     * The loader lambdas read remoteABTestService only when a key is loaded, which happens after
     * the constructor has assigned it.
     */
    private AsyncLoadingCache<Long, TestSlotDTO> testPlanCache = Caffeine.newBuilder()
            .initialCapacity(100)
            .maximumSize(5000)
            .refreshAfterWrite(15, TimeUnit.SECONDS)
            .buildAsync(key -> remoteABTestService.getSlotCache(key));

    private AsyncLoadingCache<Long, TestSlotDTO> advertTestPlanCache = Caffeine.newBuilder()
            .initialCapacity(100)
            .maximumSize(5000)
            .refreshAfterWrite(15, TimeUnit.SECONDS)
            .buildAsync(key -> {
                ABCacheRequestDto cacheRequestDto = new ABCacheRequestDto();
                cacheRequestDto.setAdvertId(key);
                return remoteABTestService.getAdvertCache(cacheRequestDto);
            });

    private AsyncLoadingCache<String, TestSlotDTO> advertAlgoPlanCache  = Caffeine.newBuilder()
            .initialCapacity(100)
            .maximumSize(5000)
            .refreshAfterWrite(15, TimeUnit.SECONDS)
            .buildAsync(key -> remoteABTestService.getAdvertAlgoCache(key));
  
    public AbTestCacheManager(@Autowired ABTestConfig abTestConfig, @Autowired RemoteABTestService remoteABTestService) {
        this.abTestConfig = abTestConfig;
        this.remoteABTestService=remoteABTestService;
    }
    
    /**
     * getNow(null) never blocks. On the first request for a key it returns null while the load
     * finishes in the background.
     */
    public TestSlotDTO testPlanCacheGet(Long slotId) {
    	return testPlanCache.get(slotId).getNow(null);
    }
    public TestSlotDTO advertTestPlanCacheGet(Long advertId) {
    	return advertTestPlanCache.get(advertId).getNow(null);
    }
    public TestSlotDTO advertAlgoPlanCacheGet(String layerCode) {
    	return advertAlgoPlanCache.get(layerCode).getNow(null);
    }

}
