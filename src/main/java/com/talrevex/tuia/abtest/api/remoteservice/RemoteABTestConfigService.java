package com.talrevex.tuia.abtest.api.remoteservice;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

import com.talrevex.tuia.abtest.api.advertreq.AdvertTestPlanReq;
import com.talrevex.tuia.abtest.api.advertreq.StatusModifyReq;
import com.talrevex.tuia.abtest.api.dto.AdvertTestPlanDTO;
import com.talrevex.tuia.abtest.api.dto.AdvertTestPlanStatusDTO;
import com.talrevex.tuia.abtest.api.dto.TestPlanGroupDTO;

import java.util.List;
import java.util.Set;

/**
 * 实验配置接口
 */
@AdvancedFeignClient
public interface RemoteABTestConfigService {
    /**
     * 通过实验主键id得到所有的实验分组
     * @param testId 实验id
     * @return 实验下的所有分组结果
     */
    List<TestPlanGroupDTO> queryByPlanId(Long testId);


    /**
     * 添加或更新广告应用实验配置
     */
    Boolean saveTestPlan(AdvertTestPlanReq advertTestPlanReq) throws BizException;

    /**
     * 删除实验配置
     * @param statusModifyReq 状态修改请求
     */
    Boolean delTestPlan(StatusModifyReq statusModifyReq) throws BizException;

    /**
     * 下线实验配置
     * @param statusModifyReq 状态修改请求
     */
    Boolean stopTestPlan(StatusModifyReq statusModifyReq) throws BizException;

    /**
     * 按照hash获取实验列表
     * @param hashCode hash值
     * @return 实验列表
     */
    List<AdvertTestPlanDTO> getList(Long hashCode) throws BizException;

    /**
     * 通过advertId，获取广告所属的实验列表信息
     */
    List<AdvertTestPlanStatusDTO> getPlanListWithStatus(List<Long> advertIdList) throws BizException;

    /**
     * 通过advertId与ABTest网关层获取广告所属于的实验状态信息
     */
    List<AdvertTestPlanStatusDTO> getPlanListByAdverLayer(List<Long> advertIdList, String abtestId);

    /**
     * 获取正在进行的算法的广告ID列表
     */
    Set<Long> runningAdvertIds() throws BizException;

}
