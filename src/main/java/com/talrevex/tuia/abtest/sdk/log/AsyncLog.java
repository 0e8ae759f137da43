/*
 * Buffers A/B test hit records as JSON objects in an in-memory queue and writes them from a single
 * background thread. Each setInnerLog overload builds one record per request and only enqueues it.
 * One records a miss at the entry level, and the other records a plan with a hit or miss for each
 * layer. init schedules a drain at the configured interval in milliseconds. The drain passes each
 * record to log, which wraps it with a group, type and timestamp and hands it to AbTestInnerLog.
 * destroy stops the drain and writes what is left on the caller's thread.
 */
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
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 日志异步聚合输出
 */
@Service
public class AsyncLog {

    @Autowired
    private ABTestConfig abTestConfig;

    // 异步日志队列
    LinkedBlockingDeque<JSONObject> queue = new LinkedBlockingDeque<>();
    protected Logger logger = LoggerFactory.getLogger(AsyncLog.class);

    /**
     * Key names used in every queued record.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String SLOT_ID = "slot_id";
    private static final String ADVERT_ID = "advert_id";
    private static final String RID = "rid";
    private static final String PLAN = "plan";
    private static final String PLAN_ID = "plan_id";

    // 分组
    private static final String GROUP = "2";

    // 日志类型
    private static final String TYPE = "1";

    /**
     * Created in init and shut down in destroy; it must not be used before init.
     */
    private ScheduledExecutorService executorService;

    @PostConstruct
    public void init() {
        // With a single thread, drains run one after another, and the first one starts with no
        // delay.
        executorService = Executors.newScheduledThreadPool(1);//1 核心线程池个数
        executorService.scheduleAtFixedRate(() -> {
            // The size is read once, so a run drains only the records present when it starts;
            // records added meanwhile wait for the next run.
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
            // If log throws, scheduleAtFixedRate suppresses every later run of this task.
            for (JSONObject json : requestTests) {
                this.log(TYPE, json);
            }
        }, 0, abTestConfig.getLOG_TIME(), TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the drain thread when the context closes, then logs the entries still queued.
     */
    @PreDestroy
    public void destroy() throws InterruptedException {
        // shutdown cancels future runs but lets a running drain finish. The wait is capped at one
        // interval, and then the remaining records are written here.
        executorService.shutdown();
        executorService.awaitTermination(abTestConfig.getLOG_TIME(), TimeUnit.MILLISECONDS);
        for (JSONObject json; (json = queue.poll()) != null; ) {
            this.log(TYPE, json);
        }
    }

    /**
     * 记录未命中测试实验的入口流量
     *
     * @param request
     */
    public void setInnerLog(ABRequestDto request) {
        // rid is added only when it is not blank; the device, slot and advert IDs are always put,
        // even when null.
        JSONObject json = new JSONObject();
        json.put(DEVICE_ID, request.getDeviceId());
        json.put(SLOT_ID, request.getSlotId());
        json.put(ADVERT_ID, request.getAdvertId());

        if (StringUtils.isNotBlank(request.getRid())) {
            json.put(RID, request.getRid());
        }

        // The plan list is stored as a JSON string, not as a nested array.
        List<PlanLogDTO> list = new ArrayList<>();

        PlanLogDTO planLog = new PlanLogDTO();
        planLog.setLayer_code(request.getLayerCode());
        // An entry-level miss has hit flag 0 and no group ID.
        planLog.setIs_hit(0);
        list.add(planLog);

        json.put(PLAN, JSON.toJSONString(list));

        queue.add(json);
    }

    /**
     * 记录测试实验及各层的命中结果
     *
     * @param plan
     * @param layerResult
     * @param request
     */
    public void setInnerLog(TestSlotPlanDTO plan, List<ABResultDto> layerResult, ABRequestDto request) {
        JSONObject json = new JSONObject();
        json.put(DEVICE_ID, request.getDeviceId());
        json.put(SLOT_ID, request.getSlotId());
        json.put(ADVERT_ID, request.getAdvertId());

        // This overload records the plan ID but, unlike the other one, never records rid.
        json.put(PLAN_ID, plan.getPlanId());

        List<PlanLogDTO> list = new ArrayList<>();

        layerResult.forEach(layer -> {
            PlanLogDTO planLog = new PlanLogDTO();
            planLog.setLayer_code(layer.getLayerCode());
            // Only a success flag equal to true counts as a hit and carries a group ID. A null
            // flag, if the flag is boxed, is logged as a miss.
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
     * Wraps one record in the outer log entry with the fixed group and the given type.
     */
    public void log(String type, Object data) {
        //防止误用和导致NPE
        if (data == null) {
            return;
        }
        AbTestInnerLog abTestInnerLog = new AbTestInnerLog();
        abTestInnerLog.setGroup(GROUP);
        abTestInnerLog.setType(type);
        // The record is serialized into a string field, so the final line holds it as escaped JSON
        // inside the outer object.
        abTestInnerLog.setJson(JSONObject.toJSONString(data));
        // The timestamp is taken at write time, so it can trail the request by up to one drain
        // interval.
        abTestInnerLog.setTime(new DateTime().toString("yyyy-MM-dd HH:mm:ss"));
        String log = JSONObject.toJSONString(abTestInnerLog);
        AbTestInnerLog.info(log);
    }

}
