/*
 * Assigns a request's device to A/B test plans and groups. Plans come from AbTestCacheManager, are
 * narrowed by ABTestFilter, and are then split by hashing in HashSplitFlow: domainHash picks one
 * plan and layerHash picks the groups inside it. Outcomes after filtering, including empty ones,
 * are written through AsyncLog. Missing cache entries are replaced by placeholder slots with empty
 * plan lists, so the filter sees an empty list rather than null. advertRun overwrites the
 * request's layer code with each single layer in turn, so the caller's request object is changed
 * by the call.
 */
package com.talrevex.tuia.abtest.sdk.sdk;

import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.dto.TestPlanGroupDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;
import com.talrevex.tuia.abtest.api.dto.UserWhiteListDO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.abtest.sdk.cache.AbTestCacheManager;
import com.talrevex.tuia.abtest.sdk.filter.ABTestFilter;
import com.talrevex.tuia.abtest.sdk.hash.HashSplitFlow;
import com.talrevex.tuia.abtest.sdk.log.AsyncLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ABTestSDK implements ABTestInterface {
    protected Logger logger = LoggerFactory.getLogger(ABTestSDK.class);
    /**
     * Source of plan definitions, read on every local run; the advert methods use its advert and
     * algorithm caches.
     */
    @Autowired
    private AbTestCacheManager  abTestCacheManager;
    @Autowired
    private ABTestFilter        abTestFilter;
    @Autowired
    private AsyncLog            asyncLog;
    @Autowired
    private RemoteABTestService remoteABTestService;

    @Override
    public ABResponseDto run(ABRequestDto request) {
        // A null slot id fails at once, with no cache lookup and no log entry.
        if (null == request.getSlotId()) {
            return ABResponseDto.getFailDto();
        }
        TestSlotDTO slotPlan = abTestCacheManager.testPlanCacheGet(request.getSlotId());

        if (slotPlan == null) {
            slotPlan = NullObject(request.getSlotId());
        }
        // Keeps only the plans that match the request's extra data and layer code; a placeholder
        // slot yields an empty list.
        List<TestSlotPlanDTO> testPlans = abTestFilter.filter(request.getExtra(), request.getLayerCode(), slotPlan);

        if (testPlans.isEmpty()) {
            asyncLog.setInnerLog(request);
            return new ABResponseDto(false, "没有实验");
        }

        // 检查白名单
        UserWhiteListDO userWhiteListDO = abTestFilter.filterWithWhiteList(testPlans, request.getDeviceId());

        // A whitelisted device skips hashing and gets the plan and group named by its whitelist
        // entry.
        if (Objects.nonNull(userWhiteListDO)) {
            TestSlotPlanDTO testPlan = new TestSlotPlanDTO();
            // Keeps the last plan whose id equals the whitelist plan id; testPlan stays a new
            // empty DTO if none matches.
            for (TestSlotPlanDTO testSlotPlanDTO : testPlans) {
                if (Objects.equals(testSlotPlanDTO.getPlanId(), userWhiteListDO.getPlanId())) {
                    testPlan = testSlotPlanDTO;
                }
            }

            TestPlanGroupDTO current = null;
            // Groups are read for the request's layer code only; the loop keeps the last group
            // with the whitelisted group id.
            List<TestPlanGroupDTO> testPlanGroupDTOS = testPlan.getTestPlan().getTestPlanGroups().get(request.getLayerCode());
            for (TestPlanGroupDTO testPlanGroupDTO : testPlanGroupDTOS) {
                if (Objects.equals(testPlanGroupDTO.getGroupId(), userWhiteListDO.getGroupId())) {
                    current = testPlanGroupDTO;
                }
            }
            ABResultDto result;
            // If the whitelisted group is not in this layer, the layer result is a failure, yet
            // the response itself is still built with true and the plan id.
            if (current != null) {
                result = new ABResultDto(true);
                result.setLayerCode(current.getTestLayerCode());
                result.setGroupId(current.getGroupId());
                result.setGroupName(current.getGroupName());
                result.setTestType(current.getTestType());
                result.setTestValue(current.getTestValue());
                result.setPlanId(testPlan.getPlanId());
            } else {
                result = new ABResultDto(false, request.getLayerCode(), "没有分流到测试组");
            }

            List<ABResultDto> results = new ArrayList<>();
            results.add(result);
            asyncLog.setInnerLog(testPlan, results, request);
            return new ABResponseDto(true, testPlan.getPlanId(), results);

        }



        // domainHash picks one plan by hash; the ramp flag and percent are fixed to false and 0
        // here, unlike the advert paths.
        TestSlotPlanDTO plan = HashSplitFlow.domainHash(testPlans, request, false, 0);

        if (plan == null) {
            asyncLog.setInnerLog(request);
            return new ABResponseDto(false, "没有分流到实验");
        }

        // The two false flags mark a non-advert, non-ramp split; the advert paths pass true and
        // their computed ramp flag instead.
        List<ABResultDto> layerResult = HashSplitFlow.layerHash(plan, request, false, false);
        asyncLog.setInnerLog(plan, layerResult, request);
        return new ABResponseDto(true, plan.getPlanId(), layerResult);
    }


    @Override
    public ABAdvertResponseDto advertRun(ABRequestDto request) {
        if (StringUtils.isBlank(request.getLayerCode())) {
            return ABAdvertResponseDto.getFailDto();
        }
        // Layer codes are comma separated, so "a,b" runs layer a and then layer b. Each layer adds
        // at most one result, keyed by the result's layer code, so a repeated code overwrites the
        // earlier entry.
        List<String> layerCodes = Arrays.asList(request.getLayerCode().split(","));
        Map<String, ABResultDto> total = new HashMap<>();
        layerCodes.forEach(layerCode -> {
            Boolean isDomain = false;
            Integer domainPercent = 0;
            //后续的过滤和分流都从请求中读取当前层code
            request.setLayerCode(layerCode);
            List<TestSlotPlanDTO> testPlans;
            //有广告id的取广告实验，没有广告id的按层code取算法实验
            if (Objects.nonNull(request.getAdvertId())) {
                // With an advert id, plans come from the advert cache; the placeholder on a miss
                // is keyed by slot id, not advert id.
                TestSlotDTO slotPlan = abTestCacheManager.advertTestPlanCacheGet(request.getAdvertId());
                if (Objects.isNull(slotPlan)) {
                    slotPlan = NullObject(request.getSlotId());
                }
                testPlans = abTestFilter.filter(request.getExtra(), request.getLayerCode(), slotPlan);
                // Computed on the filtered list before ramp plans are dropped, so domainPercent
                // still counts every ramp plan that passed the filter.
                isDomain = isDomainHash(testPlans, request);
                domainPercent = getDomainPercent(testPlans);
                if (!isDomain) {
                    testPlans = filterNotDomainPlans(testPlans);
                }
            } else {
                // Without an advert id, algorithm plans are looked up by layer code; no ramp check
                // is made, so isDomain stays false and domainPercent 0.
                TestSlotDTO slotPlan = abTestCacheManager.advertAlgoPlanCacheGet(request.getLayerCode());
                if (Objects.isNull(slotPlan)) {
                    slotPlan = NullObject(request.getLayerCode());
                }
                testPlans = abTestFilter.filter(request.getExtra(), request.getLayerCode(), slotPlan);
            }
            // A return inside the lambda only ends this layer, so later layers still run after an
            // empty or unassigned one.
            if (testPlans.isEmpty()) {
                asyncLog.setInnerLog(request);
                return;
            }
            TestSlotPlanDTO plan = HashSplitFlow.domainHash(testPlans, request, isDomain, domainPercent);
            if (plan == null) {
                asyncLog.setInnerLog(request);
                return;
            }
            List<ABResultDto> layerResult = HashSplitFlow.layerHash(plan, request, true, isDomain);
            // Only the first layer result is checked; a failed one is logged but kept out of the
            // response.
            if (!layerResult.get(0).isSuccess()) {
                asyncLog.setInnerLog(plan, layerResult, request);
                return;
            }
            asyncLog.setInnerLog(plan, layerResult, request);
            total.put(layerResult.get(0).getLayerCode(), layerResult.get(0));
        });
        // Fails only when no layer produced a successful result.
        if (total.isEmpty()) {
            return new ABAdvertResponseDto(false, "没有试验");
        }
        return new ABAdvertResponseDto(true, total);
    }

    @Override
    public ABAdvertResponseDto advertRunWithRemote(ABRequestDto request) {
        // Delegates the whole call to the remote service; no local cache, filter or log is used.
        return this.remoteABTestService.advertRun(request);
    }

    /**
     * 批量
     *
     * @param requests
     * @return
     */
    @Override
    public ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> requests) {
        // A null or empty list fails at once.
        if (CollectionUtils.isEmpty(requests)) {
            return ABAdvertResponseBatchDto.getFailDto();
        }
        List<ABResultDto> total = new ArrayList<>();
        requests.forEach(request -> {
            // Unlike advertRun, each request is read by advert id only, and its layer code is used
            // as given, without splitting on commas.
            TestSlotDTO slotPlan = abTestCacheManager.advertTestPlanCacheGet(request.getAdvertId());
            if (Objects.isNull(slotPlan)) {
                slotPlan = NullObject(request.getAdvertId());
            }
            List<TestSlotPlanDTO> testPlans = abTestFilter.filter(request.getExtra(), request.getLayerCode(), slotPlan);
            if (testPlans.isEmpty()) {
                asyncLog.setInnerLog(request);
                return;
            }
            // The device's ramp bucket is checked per request; when it misses, ramp plans are
            // removed so only ordinary plans are hashed.
            Boolean isDomain = isDomainHash(testPlans, request);
            Integer domainPercent = getDomainPercent(testPlans);
            if (!isDomain) {
                testPlans = filterNotDomainPlans(testPlans);
            }
            TestSlotPlanDTO plan = HashSplitFlow.domainHash(testPlans, request, isDomain, domainPercent);
            if (plan == null) {
                asyncLog.setInnerLog(request);
                return;
            }
            List<ABResultDto> layerResult = HashSplitFlow.layerHash(plan, request, true, isDomain);
            if (!layerResult.get(0).isSuccess()) {
                asyncLog.setInnerLog(plan, layerResult, request);
                return;
            }
            asyncLog.setInnerLog(plan, layerResult, request);
            // The request's extra data is copied onto its result so callers can pair them; total
            // holds only successful requests, in request order.
            layerResult.get(0).setExtra(request.getExtra());
            total.add(layerResult.get(0));
        });
        // The batch fails only when every request was skipped.
        if (CollectionUtils.isEmpty(total)) {
            return new ABAdvertResponseBatchDto(false, "没有试验");
        }
        return new ABAdvertResponseBatchDto(true, total);
    }

    //缓存中没有实验时使用的空对象
    private TestSlotDTO NullObject(String layerCode) {
        // Slot id and id are -1 and the plan list is empty; the layer code is kept so the
        // algorithm-plan path still names its layer.
        TestSlotDTO dto = new TestSlotDTO();
        dto.setSlotId(-1L);
        dto.setTestLayerCode(layerCode);
        dto.setId(-1L);
        dto.setTestPlans(new ArrayList<>());
        return dto;
    }

    /**
     * Keeps the caller's slot id and sets no layer code; the empty plan list makes the filter
     * return nothing.
     */
    private TestSlotDTO NullObject(Long slotId) {
        TestSlotDTO dto = new TestSlotDTO();
        dto.setSlotId(slotId);
        dto.setId(-1L);
        dto.setTestPlans(new ArrayList<>());
        return dto;
    }

    private Boolean isDomainHash(List<TestSlotPlanDTO> testPlans, ABRequestDto request) {
        // The bucket is the device hash modulo 100, so a hash of 1234 gives bucket 34.
        int domainHash = HashSplitFlow.hash(request.getDeviceId()) % 100;
        TestSlotPlanDTO current = null;
        // True as soon as one plan both covers the bucket in its percent district and has
        // domainType 1; the percent of that plan is not used here.
        for (TestSlotPlanDTO slotPlan : testPlans) {
            if (slotPlan.getPercentDistrictSet().contains(domainHash) && slotPlan.getTestPlan().getDomainType() == 1) {
                current = slotPlan;
                break;
            }
        }
        return current != null;
    }

    //只保留非放量实验的计划
    private List<TestSlotPlanDTO> filterNotDomainPlans(List<TestSlotPlanDTO> testPlans){
        // Plans with domainType 0 are kept; domainType 1 and any other value are dropped.
        return testPlans.stream().filter(o -> o.getTestPlan().getDomainType() == 0).collect(Collectors.toList());
    }

    //获取放量实验的占比
    private Integer getDomainPercent(List<TestSlotPlanDTO> testPlans) {
        // A null or empty list gives 0.
        if (CollectionUtils.isEmpty(testPlans)) {
            return 0;
        }
        Integer domainPercent = 0;
        for (TestSlotPlanDTO testPlan : testPlans) {
            // Sums the percent of every plan with domainType 1: ramp plans at 10 and 20 plus an
            // ordinary plan give 30.
            if (1 == testPlan.getTestPlan().getDomainType()) {
                domainPercent += testPlan.getPercent();
            }
        }
        return domainPercent;
    }
}
