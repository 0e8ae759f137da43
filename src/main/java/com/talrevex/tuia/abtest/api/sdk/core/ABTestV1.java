/*
 * Assigns a request to an A/B test plan and group using experiment settings fetched from
 * RemoteABTestService and held in three local Guava caches, and queues one log record for each
 * decision. The caches are built in init, which must run before any run-style method; a failed
 * cache load is replaced by an empty placeholder that yields no experiment. Each entry point
 * filters plans by time window, layer and extra-field conditions. It then picks a plan from a
 * 0..99 bucket (domainHash) and a group from a second bucket (layerHash). A bucket comes from an
 * MD5-based hash of device and request fields, or from a shared Random when the plan's split type
 * is 1. Log records collect in a shared deque that a scheduled task sends to batchLog every
 * LOG_TIME milliseconds, and destroy sends whatever is left.
 */
package com.talrevex.tuia.abtest.api.sdk.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.dto.PlanLogDTO;
import com.talrevex.tuia.abtest.api.dto.TestConditionDTO;
import com.talrevex.tuia.abtest.api.dto.TestPlanDTO;
import com.talrevex.tuia.abtest.api.dto.TestPlanGroupDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;
import com.talrevex.tuia.abtest.api.dto.UserWhiteListDO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.abtest.api.sdk.ABTest;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ABTestV1 implements ABTest {

    /**
     * Period in milliseconds of the log drain, and also the longest time destroy waits for a drain
     * run to finish; default 100.
     */
    @Value("${abtest.log.time.milliseconds:100}")
    private Integer LOG_TIME;
    /**
     * Refresh interval for the three caches, default 5; once it has passed, the next read still
     * returns the cached value and starts an asynchronous reload.
     */
    @Value("${abtest.cache.refresh.seconds:5}")
    private Integer CACHE_REFRESH_SECONDS;
    /**
     * Expiry for cache entries, default 60 seconds; after it passes, an entry is dropped and the
     * next read blocks on a synchronous load.
     */
    @Value("${abtest.cache.expire.seconds:60}")
    private Integer CACHE_EXPIRE_SECONDS;


    /**
     * Static, so every instance shares it; it is used only for plans whose split type is 1, which
     * gives those plans non-sticky assignment.
     */
    private static Random random = new Random();

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Runs the reload tasks of all three cache loaders, so refreshes never block the thread that
     * reads the cache.
     */
    @Resource
    private ExecutorService executorService;

    /**
     * Keyed by slot id and read only by run.
     */
    private LoadingCache<Long, TestSlotDTO> testPlanCache;
    /**
     * Keyed by advert id and read by advertRun and advertRunBatch.
     */
    private LoadingCache<Long, TestSlotDTO> advertTestPlanCache;
    /**
     * Keyed by layer code and read by advertRun when the request has no advert id.
     */
    private LoadingCache<String, TestSlotDTO> advertAlgoPlanCache;

    @Resource
    private RemoteABTestService remoteABTestService;

    /**
     * Created in init and shut down in destroy.
     */
    private ScheduledExecutorService logExecutorService;

    @PostConstruct
    public void init() {
        // Each cache holds up to 5000 entries, and Guava evicts entries beyond that number; values
        // are never null, because every loader turns a null remote result into a placeholder.
        testPlanCache = CacheBuilder.newBuilder()
                .initialCapacity(100)
                .maximumSize(5000)
                .refreshAfterWrite(CACHE_REFRESH_SECONDS, TimeUnit.SECONDS)
                .expireAfterWrite(CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS)
                .build(cacheLoader);
        advertTestPlanCache = CacheBuilder.newBuilder()
                .initialCapacity(100)
                .maximumSize(5000)
                .refreshAfterWrite(CACHE_REFRESH_SECONDS, TimeUnit.MILLISECONDS)
                .expireAfterWrite(CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS)
                .build(advertCacheLoader);
        advertAlgoPlanCache = CacheBuilder.newBuilder()
                .initialCapacity(100)
                .maximumSize(5000)
                .refreshAfterWrite(CACHE_REFRESH_SECONDS, TimeUnit.MILLISECONDS)
                .expireAfterWrite(CACHE_EXPIRE_SECONDS, TimeUnit.SECONDS)
                .build(advertAlgoCacheLoader);
        // The drain has its own single-thread scheduler; cache reloads go to the injected
        // executorService.
        logExecutorService = Executors.newScheduledThreadPool(1);
        // Starts immediately and repeats at a fixed rate. The size is read once and exactly that
        // many records are polled, so records added during a run wait for the next one; while the
        // task is scheduled, only this task removes records, so poll does not return null inside
        // the loop.
        logExecutorService.scheduleAtFixedRate(() -> {
            int size = queue.size();
            // An empty queue skips the remote call altogether.
            if (size == 0) {
                return;
            }
            List<JSONObject> requestTests = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                JSONObject poll = queue.poll();
                requestTests.add(poll);
            }
            logger.info("日志合并了"+requestTests.size()+"条！");
            remoteABTestService.batchLog(requestTests);
        }, 0, LOG_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the drain thread when the context closes, then hands the records still queued to
     * batchLog.
     */
    @PreDestroy
    public void destroy() throws InterruptedException {
        // shutdown stops further scheduled runs, and awaitTermination lets a run already in
        // progress finish for up to LOG_TIME milliseconds before the leftover records are
        // collected.
        logExecutorService.shutdown();
        logExecutorService.awaitTermination(LOG_TIME, TimeUnit.MILLISECONDS);
        List<JSONObject> requestTests = new ArrayList<>();
        // Polls until the deque is empty, unlike the scheduled task, so records added while
        // shutting down are also taken.
        for (JSONObject poll; (poll = queue.poll()) != null; ) {
            requestTests.add(poll);
        }
        // Skips the remote call when nothing was left in the queue.
        if (!requestTests.isEmpty()) {
            remoteABTestService.batchLog(requestTests);
        }
    }

    /**
     * Loader for testPlanCache; it fetches a slot's experiment configuration by slot id.
     */
    private final CacheLoader<Long, TestSlotDTO> cacheLoader = new CacheLoader<Long, TestSlotDTO>() {
        @Override
        public TestSlotDTO load(Long slotId) throws Exception {
            // A Guava load may not return null, so a slot with no experiment loads as the placeholder.
            TestSlotDTO dto = remoteABTestService.getSlotCache(slotId);
            return dto == null ? NullObject(slotId) : dto;
        }

        // Reload runs load on executorService. If load throws, the task returns oldValue, so the
        // entry keeps serving the previous configuration instead of failing, and Guava swaps in
        // the returned value when the task completes.
        @Override
        public ListenableFuture<TestSlotDTO> reload(
                Long key, TestSlotDTO oldValue) throws Exception {
            // 异步加载，调用上面的 load 功能
            ListenableFutureTask<TestSlotDTO> task = ListenableFutureTask.create(
                    () -> {
                        try {
                            return load(key);
                        } catch (Exception e) {
                            return oldValue;
                        }

                    });
            executorService.submit(task);
            return task;
        }
    };

    /**
     * Loader for advertTestPlanCache; the advert id is wrapped in an ABCacheRequestDto for the
     * remote call, and null becomes the Long placeholder.
     */
    private final CacheLoader<Long, TestSlotDTO> advertCacheLoader = new CacheLoader<Long, TestSlotDTO>() {
        @Override
        public TestSlotDTO load(Long advertId) throws Exception {
            ABCacheRequestDto cacheRequestDto = new ABCacheRequestDto();
            cacheRequestDto.setAdvertId(advertId);
            TestSlotDTO dto = remoteABTestService.getAdvertCache(cacheRequestDto);
            return dto == null ? NullObject(advertId) : dto;
        }

        @Override
        public ListenableFuture<TestSlotDTO> reload(
                Long key, TestSlotDTO oldValue) throws Exception {
            // 异步加载，调用上面的 load 功能
            ListenableFutureTask<TestSlotDTO> task = ListenableFutureTask.create(() -> {
                try {
                    return load(key);
                } catch (Exception e) {
                    return oldValue;
                }

            });
            executorService.submit(task);
            return task;
        }
    };

    /**
     * Loader for advertAlgoPlanCache, keyed by layer code; a null result becomes the String
     * placeholder, which carries the layer code and slot id -1.
     */
    private final CacheLoader<String, TestSlotDTO> advertAlgoCacheLoader = new CacheLoader<String, TestSlotDTO>() {
        @Override
        public TestSlotDTO load(String layerCode) throws Exception {
            TestSlotDTO dto = remoteABTestService.getAdvertAlgoCache(layerCode);
            return dto == null ? NullObject(layerCode) : dto;
        }

        @Override
        public ListenableFuture<TestSlotDTO> reload(
                String key, TestSlotDTO oldValue) throws Exception {
            // 异步加载，调用上面的 load 功能
            ListenableFutureTask<TestSlotDTO> task = ListenableFutureTask.create(() -> {
                try {
                    return load(key);
                } catch (Exception e) {
                    return oldValue;
                }

            });
            executorService.submit(task);
            return task;
        }
    };

    /**
     * Flow for a single slot: cache lookup, plan filtering, then the white-list check, which is
     * done before hashing. A device found on any filtered plan's white list gets the group named
     * in its entry, whatever its hash bucket. Other devices go through domainHash with isDomain
     * false and domainPercent 0, so the bucket covers the full 0..99.
     */
    @Override
    @Deprecated
    public ABResponseDto run(ABRequestDto request){
        // 根据广告位id获取数据，从本地缓存取
        TestSlotDTO slotPlan = null;
        try {
            // Guava wraps an exception from load in ExecutionException; the placeholder that
            // replaces it has no plans, so the method returns "no experiment".
            slotPlan = testPlanCache.get(request.getSlotId());
        } catch (ExecutionException e) {
            // 加载缓存发生异常，空对象
            slotPlan = NullObject(request.getSlotId());
            logger.warn("异常返回空对象:[{}]",e);
        }
        // 计划过滤
        List<TestSlotPlanDTO> testPlans = filter(request.getExtra(), request.getLayerCode(), slotPlan);
        // When no plan matches, a miss record with is_hit 0 is still queued.
        if (testPlans.isEmpty()) {
            setInnerLog(request);
            return new ABResponseDto(false, "没有实验");
        }
        // 查询白名单
        UserWhiteListDO userWhiteListDO = filterWithWhiteList(testPlans, request.getDeviceId());
        if (Objects.nonNull(userWhiteListDO)) {
            TestSlotPlanDTO testPlan = new TestSlotPlanDTO();
            // There is no break, so when several plans share the entry's plan id, the last one is
            // used.
            for (TestSlotPlanDTO testSlotPlanDTO : testPlans) {
                if (Objects.equals(testSlotPlanDTO.getPlanId(), userWhiteListDO.getPlanId())) {
                    testPlan = testSlotPlanDTO;
                }
            }
            // 获取返回计划
            TestPlanGroupDTO current = null;
            // filter kept only plans that have groups for this layer code, so this list lookup
            // refers to a layer known to the plan.
            List<TestPlanGroupDTO> testPlanGroupDTOS = testPlan.getTestPlan().getTestPlanGroups().get(request.getLayerCode());
            // As above, the last group whose id equals the entry's group id is chosen.
            for (TestPlanGroupDTO testPlanGroupDTO : testPlanGroupDTOS) {
                if (Objects.equals(testPlanGroupDTO.getGroupId(), userWhiteListDO.getGroupId())) {
                    current = testPlanGroupDTO;
                }
            }
            ABResultDto result;
            if (current != null) {
                result = new ABResultDto(true);
                result.setLayerCode(current.getTestLayerCode());
                result.setGroupId(current.getGroupId());
                result.setGroupName(current.getGroupName());
                result.setTestType(current.getTestType());
                result.setTestValue(current.getTestValue());
                result.setPlanId(testPlan.getPlanId());
            } else {
                // A missing group gives a failed result, but the response itself is still marked
                // successful and carries the plan id.
                result = new ABResultDto(false,request.getLayerCode(),"没有分流到测试组");
            }
            List<ABResultDto> results = new ArrayList<>();
            results.add(result);
            setInnerLog(testPlan, results, request);
            return new ABResponseDto(true, testPlan.getPlanId(), results);
        }
        // 实验分流
        TestSlotPlanDTO plan = domainHash(testPlans, request, false,0);
        if (plan == null) {
            setInnerLog(request);
            return new ABResponseDto(false, "没有分流到实验");
        }
        // 层分流并返回
        List<ABResultDto> layerResult = layerHash(plan, request,false,false);
        setInnerLog(plan, layerResult, request);
        return new ABResponseDto(true,plan.getPlanId(),layerResult);
    }

    @Override
    @Deprecated
    public ABAdvertResponseDto advertRun(ABRequestDto request) {

        // The layer code field is a comma-separated list. Each code is processed on its own by
        // calling setLayerCode on the caller's request, so when the method returns, the request
        // holds the last code.
        final List<String> layerCodes = Arrays.asList(request.getLayerCode().split(","));

        // Keyed by the result's layer code; a later hit for the same code overwrites an earlier
        // one.
        Map<String, ABResultDto> total = new HashMap<>();

        layerCodes.forEach(layerCode -> {
            Boolean isDomain = false;
            Integer domainPercent = 0;
            request.setLayerCode(layerCode);
            // 根据广告id或层级编码获取数据，从本地缓存取
            List<TestSlotPlanDTO> testPlans = new ArrayList<>();
            // With an advert id, the domain-aware path is used. Without one, plans come from the
            // layer-code cache, and isDomain stays false with domainPercent 0.
            if (Objects.nonNull(request.getAdvertId())) {
                TestSlotDTO slotPlan = null;
                try {
                    slotPlan = advertTestPlanCache.get(request.getAdvertId());
                } catch (ExecutionException e) {
                    // 加载缓存发生异常，空对象
                    slotPlan = NullObject(request.getSlotId());
                    logger.warn("异常返回空对象:[{}]",e);
                }
                // 计划过滤
                testPlans = filter(request.getExtra(), request.getLayerCode(), slotPlan);
                // 判断是否为全域实验定向
                isDomain = isDomainHash(testPlans, request);
                // 过滤出域外实验计划
                domainPercent = getDomainPercent(testPlans);
                // A device outside the domain keeps only plans with domainType 0. A device inside
                // it keeps every filtered plan, and domainHash then picks by its global bucket.
                if (!isDomain) {
                    testPlans = filterNotDomainPlans(testPlans);
                }
            } else {
                TestSlotDTO slotPlan = null;
                try {
                    slotPlan = advertAlgoPlanCache.get(request.getLayerCode());
                } catch (ExecutionException e) {
                    // 加载缓存发生异常，空对象
                    slotPlan = NullObject(request.getLayerCode());
                    logger.warn("异常返回空对象:[{}]",e);
                }
                // 计划过滤
                testPlans = filter(request.getExtra(), request.getLayerCode(), slotPlan);
            }

            // return in this lambda only skips to the next layer code.
            if (testPlans.isEmpty()) {
                setInnerLog(request);
                return;
            }
            // 实验分流
            TestSlotPlanDTO plan = domainHash(testPlans, request, isDomain, domainPercent);
            if (plan == null) {
                setInnerLog(request);
                return;
            }
            // 层分流并返回
            List<ABResultDto> layerResult = layerHash(plan, request, true, isDomain);
            // Only a successful group assignment goes into total; a failed assignment is still
            // logged, with is_hit 0.
            if (!layerResult.get(0).isSuccess()) {
                setInnerLog(plan, layerResult, request);
                return;
            }
            setInnerLog(plan, layerResult, request);
            total.put(layerResult.get(0).getLayerCode(), layerResult.get(0));
        });

        if (total.isEmpty()) {
            return new ABAdvertResponseDto(false, "没有试验");
        }
        return new ABAdvertResponseDto(true,total);
    }

    @Override
    @Deprecated
    public ABAdvertResponseDto advertRunWithRemote(ABRequestDto request) {
        // Delegates the whole decision to the remote service; no local cache or log queue is
        // involved.
        return remoteABTestService.advertRun(request);
    }

    @Override
    @Deprecated
    public ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> requests) {

        // Holds one result per request that got a hit, in request order.
        List<ABResultDto> total = new ArrayList<>();

        requests.forEach(request -> {
            // 根据广告id获取数据，从本地缓存取
            TestSlotDTO slotPlan = null;
            try {
                // Every request is looked up by advert id only; there is no fallback to the
                // layer-code cache here.
                slotPlan = advertTestPlanCache.get(request.getAdvertId());
            } catch (ExecutionException e) {
                slotPlan = NullObject(request.getAdvertId());
                logger.warn("异常返回空对象:[{}]",e);
            }

            // 计划过滤
            List<TestSlotPlanDTO> testPlans = filter(request.getExtra(), request.getLayerCode(), slotPlan);
            if (testPlans.isEmpty()) {
                setInnerLog(request);
                return;
            }
            // 判断是否为全域实验定向
            Boolean isDomain = isDomainHash(testPlans, request);
            Integer domainPercent = getDomainPercent(testPlans);
            // 过滤出域外实验计划
            if (!isDomain) {
                testPlans = filterNotDomainPlans(testPlans);
            }
            // 实验分流
            TestSlotPlanDTO plan = domainHash(testPlans, request,isDomain,domainPercent);
            if (plan == null) {
                setInnerLog(request);
                return;
            }
            // 层分流并返回
            List<ABResultDto> layerResult = layerHash(plan, request,true,isDomain);
            if (!layerResult.get(0).isSuccess()) {
                setInnerLog(plan, layerResult, request);
                return;
            }
            setInnerLog(plan, layerResult, request);
            // Copies the request's extra onto the result so the caller can match each result to
            // its request.
            layerResult.get(0).setExtra(request.getExtra());
            total.add(layerResult.get(0));
        });

        if (CollectionUtils.isEmpty(total)) {
            return new ABAdvertResponseBatchDto(false, "没有试验");
        }
        return new ABAdvertResponseBatchDto(true, total);
    }

    /**
     * 实验分流
     */
    private TestSlotPlanDTO domainHash(List<TestSlotPlanDTO> testPlans, ABRequestDto request,Boolean isDomain, Integer domainPercent) {
        // In the domain branch, the bucket is hash(deviceId) % 100, the same value isDomainHash
        // tested. Otherwise, the first plan's split type decides for every plan: type 1 uses
        // Random, and any other type hashes deviceId + slotId + layerCode, concatenated as
        // strings. The bound is 100 - domainPercent, so domainPercent must be below 100 and
        // testPlans must be non-empty.
        int domainHash = 0;
        // 域算法
        if (isDomain) {
            domainHash = hash(request.getDeviceId()) % 100;
        } else {
            if (Objects.equals(testPlans.get(0).getTestPlan().getSplitType(), 1)) {
                domainHash = random.nextInt((100 - domainPercent));
            } else {
                domainHash = hash(request.getDeviceId() + request.getSlotId() + request.getLayerCode()) % (100 - domainPercent);
            }
        }

        // The first plan whose district set contains the bucket wins; if none does, null is
        // returned.
        TestSlotPlanDTO current = null;
        for (TestSlotPlanDTO slotPlan : testPlans) {
            if (slotPlan.getPercentDistrictSet().contains(domainHash)) {
                current = slotPlan;
                break;
            }
        }
        return current;
    }

    /**
     * 层级分流
     */
    private List<ABResultDto> layerHash(TestSlotPlanDTO planDTO, ABRequestDto request,boolean isAdvert, Boolean isDomain) {
        int layerHash = 0;

        // In the domain branch, the layer code is not part of the hash, so a device gets the same
        // bucket in every layer of the plan.
        if (isDomain) {
            layerHash = hash(request.getDeviceId() + planDTO.getPlanId()) % 100;
        } else {
            if (Objects.equals(planDTO.getTestPlan().getSplitType(), 1)) {
                layerHash = random.nextInt(100);
            } else {
                // The advert variant leaves out the slot id, so the same device and advert get the
                // same group whatever slot it appears in.
                layerHash = isAdvert
                        ? hash(request.getDeviceId()+request.getLayerCode()+planDTO.getPlanId())%100
                        : hash(request.getDeviceId()+request.getSlotId()+request.getLayerCode()+planDTO.getPlanId())%100;
            }
        }
        // The first group whose district set contains the bucket is chosen; groups are expected to
        // cover 0..99 without overlap for a hit to be guaranteed.
        List<TestPlanGroupDTO> groups = planDTO.getTestPlan().getTestPlanGroups().get(request.getLayerCode());
        TestPlanGroupDTO current = null;
        for (TestPlanGroupDTO group: groups) {
            if (group.getPercentDistrictSet().contains(layerHash)) {
                current = group;
                break;
            }
        }
        ABResultDto result;
        if (current != null) {
            result = new ABResultDto(true);
            result.setLayerCode(current.getTestLayerCode());
            result.setGroupId(current.getGroupId());
            result.setGroupName(current.getGroupName());
            result.setTestType(current.getTestType());
            result.setTestValue(current.getTestValue());
            result.setPlanId(planDTO.getPlanId());
            // 1 marks an assignment made through the domain path.
            result.setDomainStatus(isDomain ? 1 : 0);
        } else {
            // The failure message carries the bucket value so a missed range can be traced.
            result = new ABResultDto(false,request.getLayerCode(),"没有分流到测试组 hash:"+layerHash);
        }
        List<ABResultDto> results = new ArrayList<>();
        results.add(result);
        return results;
    }

    /**
     * MD5 hex of the input gives 32 characters. The seed is that length, and each character is
     * mixed in by shifting left 5, XORing with an arithmetic right shift of 27, and XORing with
     * the character. The result depends only on the input string, so assignments stay stable
     * across restarts.
     */
    private int hash(String str) {
        String HashStr = DigestUtils.md5Hex(str);
        int hash = HashStr.length();
        for (int i = 0; i < HashStr.length(); i++) {
            hash = (hash << 5) ^ (hash >> 27) ^ HashStr.charAt(i);
        }
        // Clearing the sign bit keeps the value non-negative, so % 100 always gives 0..99.
        int hashCode = (hash & 0x7FFFFFFF);
        return hashCode<0 ? -hashCode : hashCode;
    }

    /**
     * Plans are checked in list order, and the first white-list entry whose deviceId equals the
     * given one is returned; Objects.equals means a null deviceId matches an entry with a null
     * deviceId.
     */
    private UserWhiteListDO filterWithWhiteList(List<TestSlotPlanDTO> testPlans, String deviceId) {
        for (TestSlotPlanDTO testPlan : testPlans) {
            if (Objects.isNull(testPlan.getTestPlan()) || CollectionUtils.isEmpty(testPlan.getTestPlan().getWhiteLists())) {
                continue;
            } else {
                List<UserWhiteListDO> whiteLists = testPlan.getTestPlan().getWhiteLists();
                for (UserWhiteListDO whiteList : whiteLists) {
                    if (Objects.equals(whiteList.getDeviceId(), deviceId)) {
                        return whiteList;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unbounded and thread-safe; request threads add records and the scheduled task and destroy
     * remove them.
     */
    LinkedBlockingDeque<JSONObject> queue = new LinkedBlockingDeque<>();

    /**
     * Miss record: no plan_id, one plan entry with is_hit 0, and rid only when it is non-blank.
     * The plan list is stored as a JSON string rather than a nested array.
     */
    private void setInnerLog(ABRequestDto request) {
        JSONObject json = new JSONObject();
        json.put("device_id", request.getDeviceId());
        json.put("slot_id", request.getSlotId());
        json.put("advert_id", request.getAdvertId());
        if (StringUtils.isNotBlank(request.getRid())) {
            json.put("rid", request.getRid());
        }
        List<PlanLogDTO> list = new ArrayList<>();
        PlanLogDTO planLog = new PlanLogDTO();
        planLog.setLayer_code(request.getLayerCode());
        planLog.setIs_hit(0);
        list.add(planLog);
        json.put("plan", JSON.toJSONString(list));
        queue.add(json);
    }

    /**
     * Hit record: it carries plan_id and one entry per result, and group_id is set only for
     * successful results; rid is not included in this record.
     */
    private void setInnerLog(TestSlotPlanDTO plan, List<ABResultDto> layerResult, ABRequestDto request) {
        JSONObject json = new JSONObject();
        json.put("device_id", request.getDeviceId());
        json.put("slot_id", request.getSlotId());
        json.put("advert_id", request.getAdvertId());
        json.put("plan_id", plan.getPlanId());
        List<PlanLogDTO> list = new ArrayList<>();
        layerResult.forEach(layer -> {
            PlanLogDTO planLog = new PlanLogDTO();
            planLog.setLayer_code(layer.getLayerCode());
            if (Objects.equals(layer.isSuccess(), true)) {
                planLog.setIs_hit(1);
                planLog.setGroup_id(layer.getGroupId());
            } else {
                planLog.setIs_hit(0);
            }
            list.add(planLog);
        });
        json.put("plan", JSON.toJSONString(list));
        queue.add(json);
    }

    /**
     * A plan is kept when it is non-null, the current time lies within its start and end times,
     * and it has groups for the layer. It must also either have no conditions, or have a non-blank
     * extra whose values satisfy every condition.
     */
    private List<TestSlotPlanDTO> filter(String extra, String layerCode, TestSlotDTO dto) {
        List<TestSlotPlanDTO> slotPlans = dto.getTestPlans();
        List<TestSlotPlanDTO> plans = new ArrayList<>();
        Date now = new Date();
        for (TestSlotPlanDTO slotPlan : slotPlans) {
            TestPlanDTO planDTO = slotPlan.getTestPlan();
            boolean flag;
            if (Objects.isNull(planDTO)){
                logger.warn("实验计划为空!,layerCode:[{}],extra:[{}]",layerCode,extra);
                continue;
            }
            // before and after are strict, so a request at exactly the start or end time is still
            // in the window.
            if (now.before(planDTO.getStartTime()) || now.after(planDTO.getEndTime())
                    || planDTO.getTestPlanGroups().get(layerCode) == null) {
                continue;
            }
            List<TestConditionDTO> conditionValues = planDTO.getConditionValues();
            if (CollectionUtils.isEmpty(conditionValues)) {
                plans.add(slotPlan);
                continue;
            }
            if (StringUtils.isBlank(extra)) {
                continue;
            }
            // extra must be a JSON object. Its values are compared as strings against each
            // condition's value list; a null value is blank.
            Map<String, String> conditionValueMap = JSONObject.parseObject(extra).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> Objects.toString(entry.getValue(), "")));
            // Starts false, and any failing condition breaks out still false. A plan is added only
            // when every condition set it true; for example, with extra {"city":"a","os":"b"}, a
            // city list containing "a" but an os list lacking "b" ends false.
            flag = false;
            for (TestConditionDTO conditionValue : conditionValues) {
                String s = conditionValueMap.get(conditionValue.getConditionField());
                // 条件必传
                if (StringUtils.isBlank(s)) {
                    flag = false;
                    break;
                }
                if (!StringUtils.isNotBlank(s)) {
                    continue;
                }
                List<String> conditionValueList = conditionValue.getConditionValueList();
                // 扩展字段在 配置列表中
                if (!conditionValueList.contains(s)) {
                    flag = false;
                    break;
                }
                flag = true;
            }
            if (flag) {
                plans.add(slotPlan);
            }
        }
        return plans;
    }

    /**
     * 获取域内实验计划百分比
     */
    private Integer getDomainPercent(List<TestSlotPlanDTO> testPlans) {
        // No plans means no domain share.
        if (CollectionUtils.isEmpty(testPlans)) {
            return 0;
        }
        Integer domainPercent = 0;
        for (TestSlotPlanDTO testPlan : testPlans) {
            // Only domainType 1 counts; for example, plans of 20 and 10 percent give 30.
            if (testPlan.getTestPlan().getDomainType() == 1) {
                domainPercent += testPlan.getPercent();
            }
        }
        return domainPercent;
    }

    /**
     * 过滤非域内实验
     */
    private List<TestSlotPlanDTO> filterNotDomainPlans(List<TestSlotPlanDTO> testPlans) {
        // Keeps only domainType 0, so a plan with any other domain type is dropped as well.
        return testPlans.stream().filter(o -> o.getTestPlan().getDomainType() == 0).collect(Collectors.toList());
    }

    /**
     * 判断是否为全域实验
     */
    private Boolean isDomainHash(List<TestSlotPlanDTO> testPlans, ABRequestDto request) {
        // Uses the same bucket as domainHash's domain branch. It returns true only when some plan
        // with domainType 1 covers that bucket.
        int domainHash = hash(request.getDeviceId()) % 100;

        TestSlotPlanDTO current = null;
        for (TestSlotPlanDTO slotPlan : testPlans) {
            if (slotPlan.getPercentDistrictSet().contains(domainHash) && slotPlan.getTestPlan().getDomainType() == 1) {
                current = slotPlan;
                break;
            }
        }
        if (current == null) {
            return false;
        }
        return true;
    }

    /**
     * Placeholder returned when a cache load throws or finds no experiment. Its empty plan list
     * makes filter return nothing, so callers report no experiment. The id is -1.
     */
    private TestSlotDTO NullObject(Long slotId){
        TestSlotDTO dto = new TestSlotDTO();
        dto.setSlotId(slotId);
        dto.setId(-1L);
        dto.setTestPlans(new ArrayList<>());
        return dto;
    }

    /**
     * Variant for layer-code keys: slot id -1, the layer code recorded, and the same empty plan
     * list.
     */
    private TestSlotDTO NullObject(String layerCode){
        TestSlotDTO dto = new TestSlotDTO();
        dto.setSlotId(-1L);
        dto.setTestLayerCode(layerCode);
        dto.setId(-1L);
        dto.setTestPlans(new ArrayList<>());
        return dto;
    }
}
