/*
 * Request describing one test plan: its id, name, time window and description, the adverts under
 * test, their groups and the conditions that apply. Lombok @Data generates the accessors, equals,
 * hashCode and toString.
 */
package com.talrevex.tuia.abtest.api.advertreq;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class AdvertTestPlanReq {
    private Long planId;
    private String testPlanName;
    private Date startTime;
    private Date endTime;
    private String testPlanDesc;
    private List<TestAdvertReq> advert;
    private List<TestPlanGroupReq> testGroups;
    private List<TestConditionReq> conditionValueList;
    private Long conditionGroupId;
    private Long adminId;
    /**
     * 测试类型标识（广告或落地页）
     */
    private Integer isDomain;

    /**
     * 关联的ID
     */
    private String relatedIds;

}
