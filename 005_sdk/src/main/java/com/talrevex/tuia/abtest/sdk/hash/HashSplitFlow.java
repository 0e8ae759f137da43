package com.talrevex.tuia.abtest.sdk.hash;

import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.dto.TestPlanGroupDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashSplitFlow {
    private static final Random random = new Random();
    private static final Logger logger = LoggerFactory.getLogger(HashSplitFlow.class);

    /**
     * 根据deviceId进行分流，返回命中的实验计划
     */
    public static TestSlotPlanDTO domainHash(List<TestSlotPlanDTO> testPlans, ABRequestDto request, Boolean isDomain, Integer domainPercent) {
        int domainHash = 0;
        // Domain mode spreads devices over 0–99. The other modes use only 0 to (99 −
        // domainPercent), so domainPercent must be below 100, or nextInt or the modulo throws.
        if (isDomain) {
            domainHash = hash(request.getDeviceId()) % 100;
        } else if (Objects.equals(testPlans.get(0).getTestPlan().getSplitType(), 1)) {
            // Random splitting is not sticky: the same device can land in a different plan on each
            // call.
            domainHash = random.nextInt(100 - domainPercent);
        } else {
            domainHash = hash(request.getDeviceId() + request.getSlotId() + request.getLayerCode()) % (100 - domainPercent);
        }
        TestSlotPlanDTO current = null;
        for (TestSlotPlanDTO slotPlan : testPlans) {
            if (slotPlan.getPercentDistrictSet().contains(domainHash)) {
                //分流到对应的实验
                current = slotPlan;
                break;
            }
        }
        // Null when no plan's district set contains the computed value.
        return current;

    }


    /**
     * 根据planId分流
     */
    public static List<ABResultDto> layerHash(TestSlotPlanDTO planDTO, ABRequestDto request, boolean isAdvert, Boolean isDomain) {
        int layerHash = 0;
        if (isDomain) {
            layerHash = hash(request.getDeviceId() + planDTO.getPlanId()) % 100;

        } else if (Objects.equals(planDTO.getTestPlan().getSplitType(), 1)) {
            layerHash = random.nextInt(100);
        } else {
            // Advert requests leave slotId out of the key, so a device gets the same group for a
            // layer and plan across slots.
            layerHash = isAdvert ?
                    hash(request.getDeviceId() + request.getLayerCode() + planDTO.getPlanId()) % 100
                    : hash(request.getDeviceId() + request.getSlotId() + request.getLayerCode() + planDTO.getPlanId()) % 100;
        }

        // Relies on filter() having kept only plans that have groups for this layer.
        List<TestPlanGroupDTO> groups = planDTO.getTestPlan().getTestPlanGroups().get(request.getLayerCode());
        //存储结果
        TestPlanGroupDTO current = null;
        for (TestPlanGroupDTO group : groups) {
            if (group.getPercentDistrictSet().contains(layerHash)) {
                current = group;
                logger.warn("随机数 is " + layerHash);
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
            result.setDomainStatus(isDomain ? 1 : 0);
        } else {
            result = new ABResultDto(false, request.getLayerCode(), "没有分流到测试组" + " hash:" + layerHash);
        }
        // The result is always a single-element list, whether a group was hit or not.
        List<ABResultDto> results = new ArrayList<>();
        results.add(result);
        return results;
    }


    public static int hash(String input) {
        String md5Hex = DigestUtils.md5Hex(input);
        // md5Hex is always 32 characters, so the mix starts from 32.
        int hash = md5Hex.length();
        for (int i = 0; i < md5Hex.length(); i++) {
            hash = ((hash << 5) ^ (hash >> 27)) ^ md5Hex.charAt(i);
        }
        // Clearing the sign bit keeps the result in 0..2^31−1, so callers' % yields a non-negative
        // bucket.
        int hashCode = hash & 0x7FFFFFFF;
        if (hashCode < 0) {
            return -hashCode;
        } else {
            return hashCode;
        }
    }

}
