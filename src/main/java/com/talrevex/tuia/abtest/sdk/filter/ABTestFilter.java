/*
 * Narrows a slot's test plans to those that apply to one request, and finds a device's whitelist
 * entry among plans. filter keeps a plan only if it is present, the current time lies within its
 * start and end times, it has a group under the given layer code, and either it has no conditions
 * or every condition field in the JSON extra string has a non-blank value listed for that
 * condition. filterWithWhiteList scans plans in order and returns the first whitelist entry whose
 * device ID equals the given one.
 */
package com.talrevex.tuia.abtest.sdk.filter;

import com.alibaba.fastjson.JSONObject;
import com.talrevex.tuia.abtest.api.dto.TestConditionDTO;
import com.talrevex.tuia.abtest.api.dto.TestPlanDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;
import com.talrevex.tuia.abtest.api.dto.UserWhiteListDO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 实验筛选器
 */
@Service
public class ABTestFilter {

    protected Logger logger = LoggerFactory.getLogger(ABTestFilter.class);

    public List<TestSlotPlanDTO> filter(String extra, String layerCode, TestSlotDTO dto) {
        List<TestSlotPlanDTO> slotPlans = dto.getTestPlans();
        List<TestSlotPlanDTO> plans = new ArrayList<>();
        // 当前实验
        TestPlanDTO planDTO;
        //过滤有效期的实验
        Date now = new Date();
        for (TestSlotPlanDTO slotPlan : slotPlans) {
            planDTO = slotPlan.getTestPlan();
            if (Objects.isNull(planDTO)){
                logger.warn("实验计划为空!,layerCode:[{}],extra:[{}]",layerCode,extra);
                continue;
            }
            // Both bounds are inclusive: a plan is skipped only when now is strictly before its
            // start or strictly after its end.
            if (now.before(planDTO.getStartTime()) || now.after(planDTO.getEndTime())) {
                    continue;
            }
            // Plans with no group registered for this layer code are dropped, so a plan only
            // applies in layers it defines groups for.
            if (planDTO.getTestPlanGroups().get(layerCode) == null) {
                continue;
            }
            List<TestConditionDTO> conditionValues = planDTO.getConditionValues();
            if (CollectionUtils.isEmpty(conditionValues)) {
                plans.add(slotPlan);
                continue;
            }
            // A plan that has conditions can never match a request without extra data.
            if (StringUtils.isBlank(extra)){
                continue;
            }
            // extra is parsed again for each conditional plan. Values are compared as their
            // toString form, so a JSON number 5 matches "5", and a null value is blank.
            Map<String, String> conditionValueMap = JSONObject.parseObject(extra).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> Objects.toString(entry.getValue(), "")));
            //过滤extra
            boolean flag = false;
            for (TestConditionDTO conditionValue : conditionValues) {

                String s = conditionValueMap.get(conditionValue.getConditionField());
                // A missing or blank field fails the whole plan; for example, conditions on city
                // and os with extra {"city":"bj"} fail at os.
                if (StringUtils.isBlank(s)) {
                    flag = false;
                    break;
                }
                if (StringUtils.isNotBlank(s)) {
                    List<String> conditionValueList = conditionValue.getConditionValueList();
                    if (conditionValueList.contains(s)) {
                        flag = true;
                    } else {
                        flag = false;
                        break;
                    }
                }
            }
            // flag ends true only when every condition matched, because any mismatch breaks out
            // with false.
            if (flag) {
                plans.add(slotPlan);
            }
        }
        return plans;

    }


    public UserWhiteListDO filterWithWhiteList(List<TestSlotPlanDTO> testPlans, String deviceId) {
        for (TestSlotPlanDTO testPlan : testPlans) {
            if (!Objects.isNull(testPlan.getTestPlan())&&!CollectionUtils.isEmpty(testPlan.getTestPlan().getWhiteLists())) {
                // 获取测试计划的白名单列表
                List<UserWhiteListDO> whiteLists = testPlan.getTestPlan().getWhiteLists();
                for (UserWhiteListDO whiteList : whiteLists) {
                    // A null deviceId matches only an entry whose device ID is also null.
                    if (Objects.equals(whiteList.getDeviceId(), deviceId)) {
                        return whiteList;
                    }
                }
            }
        }
        // Null means the device is in no plan's whitelist; plans with a null test plan or an empty
        // whitelist are passed over.
        return null;

    }


}
