/*
 * Assigns a request first to a test plan and then to a test group by turning it into a bucket
 * number. It then picks the first candidate whose percent-district set contains that bucket.
 * Domain traffic hashes the device ID, so a device keeps its bucket across calls. Other traffic
 * draws a random bucket when the plan's split type is 1, and otherwise hashes a mix of request
 * fields. domainHash chooses the slot plan, and layerHash chooses the group for the request's
 * layer code within it. hash maps a string to a non-negative int through an MD5 hex digest and a
 * shift-xor mix.
 */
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

/**
 * hash分流工具类
 */
public class HashSplitFlow {

    /**
     * One shared Random serves every split-type-1 draw; java.util.Random tolerates concurrent
     * nextInt calls.
     */
    private static final Random random = new Random();
    private static final Logger logger = LoggerFactory.getLogger(HashSplitFlow.class);

    /**
     * 流量分组，找到入口命中的测试方案
     * @param testPlans
     * @param request
     * @param isDomain
     * @param domainPercent
     */
    public static TestSlotPlanDTO domainHash(List<TestSlotPlanDTO> testPlans, ABRequestDto request, Boolean isDomain, Integer domainPercent){
        // 根据流量的百分比,确定命中的那个测试方案Hash值
        int domainHash = 0;
        // 域流量只用设备码参与流量分额Hash计算
        if(isDomain){
            // 用设备码Hash取模100
            domainHash = hash(request.getDeviceId()) % 100;
        } else {
            // 测试流量
            if (Objects.equals(testPlans.get(0).getTestPlan().getSplitType(), 1)) {
                // 随机 0-(100-domainPercent)
                domainHash = random.nextInt(100 - domainPercent);
            } else {
                // Hash 0-(100-domainPercent)
                domainHash = hash(request.getDeviceId() + request.getSlotId() + request.getLayerCode()) % (100 - domainPercent);
            }
        }
        // The split type was read from the first plan only, so the list must be non-empty and
        // domainPercent below 100. Plans are checked in list order and the first match wins.
        // Example: domainPercent 20 and a hash of 1234 give 1234 % 80 = 34, so the first plan
        // whose set contains 34 is returned.
        TestSlotPlanDTO current = null;
        for (TestSlotPlanDTO slotPlan : testPlans) {
            if (slotPlan.getPercentDistrictSet().contains(domainHash)) {
                current = slotPlan;
                break;
            }
        }
        // 没有分流到任何一个测试计划时返回null
        return current;
    }

    /**
     * 版本分流,找到图层命中的测试组
     * @param planDTO
     * @param request
     * @param isDomain
     * @return
     */
    public static List<ABResultDto> layerHash(TestSlotPlanDTO planDTO, ABRequestDto request, boolean isAdvert, Boolean isDomain){
        // The bucket here is always 0 to 99. Adding the plan ID to the hash input gives one device
        // independent buckets in different plans. Advert requests leave out the slot ID, so a
        // device gets the same group on every slot for that layer and plan.
        int layerHash = 0;
        // 域流量用设备码和方案ID参与流量分额Hash计算
        if(isDomain){
            // 用hash对100取模
            layerHash = hash(request.getDeviceId() + planDTO.getPlanId()) % 100;
        } else{
            // 测试流量
            if (Objects.equals(planDTO.getTestPlan().getSplitType(), 1)) {
                // 随机 0-100
                layerHash = random.nextInt(100);
            } else {
                // 广告场景下广告位ID不参与Hash计算
                layerHash = isAdvert ?
                        hash(request.getDeviceId() + request.getLayerCode() + planDTO.getPlanId()) % 100 :
                        hash(request.getDeviceId() + request.getSlotId() + request.getLayerCode() + planDTO.getPlanId()) % 100;
            }
        }
        //遍历找到对应的测试组
        List<TestPlanGroupDTO> groups = planDTO.getTestPlan().getTestPlanGroups().get(request.getLayerCode());
        // The plan must hold a group list for the request's layer code. Groups are checked in
        // order and the first whose set contains the bucket wins.
        TestPlanGroupDTO current = null;
        for (TestPlanGroupDTO group : groups) {
            if (group.getPercentDistrictSet().contains(layerHash)) {
                current = group;
                logger.warn("随机数 is " + layerHash);
                break;
            }
        }
        ABResultDto result;
        // A hit copies the group's fields into the result and marks domainStatus 1 for domain
        // traffic and 0 otherwise.
        if (current != null) {
            result = new ABResultDto(true);
            result.setLayerCode(current.getTestLayerCode());
            result.setGroupId(current.getGroupId());
            result.setGroupName(current.getGroupName());
            result.setTestType(current.getTestType());
            result.setTestValue(current.getTestValue());
            result.setPlanId(planDTO.getPlanId());
            result.setDomainStatus(isDomain ? 1:0);
        } else {
            // A miss keeps the layer code and puts the bucket in the message so the unmatched
            // value can be traced.
            result = new ABResultDto(false, request.getLayerCode(), "没有分流到测试组 hash:" + layerHash);
        }
        // The result is always a one-element list, which the per-layer logging in AsyncLog
        // iterates.
        List<ABResultDto> results = new ArrayList<>();
        results.add(result);
        return results;
    }

    /**
     * 根据字符串生成hash值
     * @param input
     * @return
     */
    public static int hash(String input) {
        // The mix starts from the digest length, which is 32 hex characters for MD5. For each
        // character it xors the value shifted left 5, the value shifted right 27 with sign
        // extension, and the character code.
        String HashStr = DigestUtils.md5Hex(input);
        int hash = HashStr.length();
        for (int i = 0; i < HashStr.length(); i++) {
            hash =(hash << 5) ^ (hash >> 27) ^ HashStr.charAt(i);
        }
        // Clearing the sign bit keeps the result non-negative, so the % operations above always
        // give buckets from 0 up to the modulus.
        int hashCode = hash & 0x7FFFFFFF;
        return hashCode < 0 ? -hashCode : hashCode;
    }

}
