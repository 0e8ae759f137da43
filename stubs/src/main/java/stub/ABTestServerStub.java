/*
 * Answers RemoteABTestService calls from maps read once from the data file at construction.
 * Lookups draw on the slots, adverts or algos part, and a missing entry gives an empty TestSlotDTO
 * carrying the requested id. advertRun picks plans for each layer through the AB test SDK's filter
 * and hash split. batchLog only logs, and the remaining remote methods throw
 * UnsupportedOperationException.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotBlackListReq;
import com.talrevex.tuia.abtest.api.dto.TestSlotBlackListResp;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.abtest.sdk.filter.ABTestFilter;
import com.talrevex.tuia.abtest.sdk.hash.HashSplitFlow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the remote AB test server, which a host reaches through the maker's Feign
 * framework. It serves RemoteABTestService in process from a JSON data file
 * {"slots": {slotId: TestSlotDTO}, "adverts": {advertId: TestSlotDTO}, "algos": {layerCode: TestSlotDTO}}.
 * Only the members that the library calls are served.
 */
public class ABTestServerStub implements RemoteABTestService {

    private static final Logger logger = LoggerFactory.getLogger(ABTestServerStub.class);

    private final Map<String, Map<String, TestSlotDTO>> data;

    private final ABTestFilter abTestFilter = new ABTestFilter();

    public ABTestServerStub(String dataFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        data = JSON.parseObject(json, new TypeReference<Map<String, Map<String, TestSlotDTO>>>() {
        });
    }

    /**
     * An unknown key gets a TestSlotDTO that carries the key and no plans.
     */
    private TestSlotDTO find(String part, Object key, Consumer<TestSlotDTO> setKey) {
        TestSlotDTO dto = data.getOrDefault(part, Collections.emptyMap()).get(String.valueOf(key));
        if (dto == null) {
            dto = new TestSlotDTO();
            setKey.accept(dto);
            dto.setTestPlans(new ArrayList<>());
        }
        return dto;
    }

    @Override
    public TestSlotDTO getSlotCache(Long slotId) {
        return find("slots", slotId, dto -> dto.setSlotId(slotId));
    }

    @Override
    public TestSlotDTO getAdvertAlgoCache(String algo) {
        return find("algos", algo, dto -> dto.setTestLayerCode(algo));
    }

    @Override
    public TestSlotDTO getAdvertCache(ABCacheRequestDto abCacheRequestDto) {
        return advert(abCacheRequestDto.getAdvertId());
    }

    private TestSlotDTO advert(Long advertId) {
        return find("adverts", advertId, dto -> dto.setAdvertId(advertId));
    }

    /**
     * One result per comma-separated layer code, from the advert's plans, or the layer code's
     * algorithm plans when there is no advert id.
     */
    @Override
    public ABAdvertResponseDto advertRun(ABRequestDto abRequestDto) {
        Map<String, ABResultDto> results = new HashMap<>();
        // a copy, so the caller's request keeps its layer codes
        ABRequestDto request = JSON.parseObject(JSON.toJSONString(abRequestDto), ABRequestDto.class);
        for (String layerCode : abRequestDto.getLayerCode().split(",")) {
            request.setLayerCode(layerCode);
            TestSlotDTO slot = request.getAdvertId() == null ? getAdvertAlgoCache(layerCode) : advert(request.getAdvertId());
            List<TestSlotPlanDTO> plans = abTestFilter.filter(request.getExtra(), layerCode, slot);
            boolean isDomain = false;
            int domainPercent = 0;
            if (request.getAdvertId() != null) {
                // the domain rule: a device whose bucket lies in a domain plan's set is domain traffic
                int bucket = HashSplitFlow.hash(request.getDeviceId()) % 100;
                isDomain = plans.stream().anyMatch(p -> p.getPercentDistrictSet().contains(bucket) && p.getTestPlan().getDomainType() == 1);
                domainPercent = plans.stream().filter(p -> p.getTestPlan().getDomainType() == 1).mapToInt(TestSlotPlanDTO::getPercent).sum();
                if (!isDomain) {
                    plans = plans.stream().filter(p -> p.getTestPlan().getDomainType() == 0).collect(Collectors.toList());
                }
            }
            TestSlotPlanDTO plan = plans.isEmpty() ? null : HashSplitFlow.domainHash(plans, request, isDomain, domainPercent);
            if (plan != null) {
                ABResultDto result = HashSplitFlow.layerHash(plan, request, true, isDomain).get(0);
                if (result.isSuccess()) {
                    results.put(layerCode, result);
                }
            }
        }
        return results.isEmpty() ? new ABAdvertResponseDto(false, "没有试验") : new ABAdvertResponseDto(true, results);
    }

    @Override
    public void batchLog(List<JSONObject> logJsonList) {
        logJsonList.forEach(json -> logger.info("batchLog record: {}", json));
    }

    @Override
    public ABResponseDto run(ABRequestDto abRequestDto) {
        throw new UnsupportedOperationException("run");
    }

    @Override
    public ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> abRequestDtoList) {
        throw new UnsupportedOperationException("advertRunBatch");
    }

    @Override
    public void addBlackListSlot(Long slotId, Long advertId) {
        throw new UnsupportedOperationException("addBlackListSlot");
    }

    @Override
    public TestSlotBlackListResp getSlotBlackIdsById(TestSlotBlackListReq testSlotBlackListReq) {
        throw new UnsupportedOperationException("getSlotBlackIdsById");
    }
}
