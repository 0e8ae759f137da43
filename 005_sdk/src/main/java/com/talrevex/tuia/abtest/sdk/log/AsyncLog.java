package com.talrevex.tuia.abtest.sdk.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.dto.PlanLogDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;
import com.talrevex.tuia.abtest.sdk.config.ABTestConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 异步log记录
 **/
@Service
public class AsyncLog {

    @Autowired
    private ABTestConfig abTestConfig;


    /**
     * Unbounded. Producers never block, and entries wait here until the next scheduled flush.
     */
    LinkedBlockingDeque<JSONObject> queue = new LinkedBlockingDeque<>();

    protected Logger logger = LoggerFactory.getLogger(AsyncLog.class);

    private static final String DEVICE_ID = "device_id";

    private static final String SLOT_ID = "slot_id";

    private static final String ADVERT_ID = "advert_id";

    private static final String RID = "rid";

    private static final String PLAN = "plan";

    private static final String PLAN_ID = "plan_id";

    //组
    private static final String GROUP = "2";
    //类型
    private static final String TYPE = "1";




    @PostConstruct
    public void init() {
        // A single thread means flush runs never overlap.
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        //单线程定时取出队列中的日志并批量写入
        executorService.scheduleAtFixedRate(() -> {
            // The size is taken once, so entries added during the drain are left for the next
            // tick.
            int size = queue.size();
            if (size == 0) {
                return;
            }
            List<JSONObject> requestTests = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                JSONObject poll = queue.poll();
                requestTests.add(poll);
            }
            logger.info("日志合并了" + requestTests.size() + "条！");
            for (JSONObject json : requestTests) {
                // 写入内部日志
                log(TYPE, json);
            }
        }, 0L, abTestConfig.getLOG_TIME(), TimeUnit.MILLISECONDS);

    }

    /**
     * Logs a request that reached no plan: only a layer_code entry with is_hit 0 and no plan_id.
     */
    public void setInnerLog(ABRequestDto request) {
        JSONObject json = new JSONObject();
        json.put(DEVICE_ID, request.getDeviceId());
        json.put(SLOT_ID, request.getSlotId());
        json.put(ADVERT_ID, request.getAdvertId());
        // rid is written only when it is non-blank.
        if (StringUtils.isNotBlank(request.getRid())) {
            json.put(RID, request.getRid());
        }
        List<PlanLogDTO> list = new ArrayList<>();
        PlanLogDTO planLog = new PlanLogDTO();
        planLog.setLayer_code(request.getLayerCode());
        planLog.setIs_hit(0);
        list.add(planLog);
        json.put(PLAN, JSON.toJSONString(list));
        queue.add(json);
    }

    /**
     * Writes one plan entry per layer result. group_id is set only on hits.
     */
    public void setInnerLog(TestSlotPlanDTO plan, List<ABResultDto> layerResult, ABRequestDto request) {
        JSONObject json = new JSONObject();
        json.put(DEVICE_ID, request.getDeviceId());
        json.put(SLOT_ID, request.getSlotId());
        json.put(ADVERT_ID, request.getAdvertId());
        json.put(PLAN_ID, plan.getPlanId());
        List<PlanLogDTO> list = new ArrayList<>();
        layerResult.forEach((layer) -> {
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
        json.put(PLAN, JSON.toJSONString(list));
        queue.add(json);
    }


    /**
     * 记录内部日志
     */
    public void log(String type, Object data) {
        // Null data is dropped without writing anything.
        if (data == null) {
            return;
        }
        AbTestInnerLog abTestInnerLog = new AbTestInnerLog();
        abTestInnerLog.setGroup(GROUP);
        abTestInnerLog.setType(type);
        abTestInnerLog.setJson(JSONObject.toJSONString(data));
        // Formatted in the JVM's default time zone.
        abTestInnerLog.setTime(new DateTime().toString("yyyy-MM-dd HH:mm:ss"));
        String log = JSONObject.toJSONString(abTestInnerLog);
        AbTestInnerLog.info(log);

    }
}
