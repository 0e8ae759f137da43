/*
 * Runs every SDK entry point inside a Spring Boot context for ExampleHost loaded with
 * stubs/sample-data.json. The remote server stub is a spy, so unstubbed calls answer from the
 * sample data while a test can override single keys and count calls. The SDK's caches fill in the
 * background, so tests that read through them poll with eventually until the answer arrives. The
 * tests cover run, advertRun, advertRunBatch, advertRunWithRemote, the v1 ABTest interface,
 * caching of keys with no experiment, and the inner-log output fed by AsyncLog.
 */
package example;

import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.sdk.ABTest;
import com.talrevex.tuia.abtest.sdk.hash.HashSplitFlow;
import com.talrevex.tuia.abtest.sdk.sdk.ABTestInterface;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import stub.ABTestServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * Every entry point through the library's auto-configuration, joined as the example host joins
 * it, on the sample data.
 */
@SpringBootTest(classes = ExampleHost.class, args = "stubs/sample-data.json")
@ExtendWith(OutputCaptureExtension.class)
class ExampleHostTest {

    /**
     * The extra that reaches slot plan 11; with city bj instead, run answers 没有实验.
     */
    private static final String CITY = "{\"city\":\"hz\"}";

    @Autowired
    private ABTestInterface sdk;

    @Autowired
    private ABTest v1;

    /**
     * The spy wraps the real stub bean, so doReturn can replace its answer for one key while
     * verify counts how often the caches call it.
     */
    @SpyBean
    private ABTestServerStub remote;

    static ABRequestDto request(Long slotId, Long advertId, String deviceId, String layerCode, String extra) {
        ABRequestDto request = new ABRequestDto();
        request.setSlotId(slotId);
        request.setAdvertId(advertId);
        request.setDeviceId(deviceId);
        request.setLayerCode(layerCode);
        request.setExtra(extra);
        return request;
    }

    /**
     * The SDK's caches load in the background, so a key's first requests answer no experiment.
     */
    private static <T> T eventually(Supplier<T> call, Predicate<T> done) throws InterruptedException {
        // The first call is made without waiting; each retry comes 50 ms after the previous one.
        T response = call.get();
        // At most 100 retries, about 5 seconds, then the last response is returned even when not
        // done, so the caller's assertions fail on it.
        for (int i = 0; i < 100 && !done.test(response); i++) {
            Thread.sleep(50);
            response = call.get();
        }
        return response;
    }

    /**
     * A device whose bucket lies in the sample advert's domain plan (buckets 0..19).
     */
    private static String domainDevice() {
        // Takes the first of dev0 to dev999 whose hash(device) % 100, the domain bucket, is below
        // 20; get throws if none qualifies.
        return IntStream.range(0, 1000).mapToObj(i -> "dev" + i)
                .filter(d -> HashSplitFlow.hash(d) % 100 < 20).findFirst().get();
    }

    @Test
    void runSplitsASlotDeviceIntoThePlanAndGroup(CapturedOutput output) throws InterruptedException {
        // With no slot ID the call fails at once, before any cache is read, so no polling is
        // needed.
        assertThat(sdk.run(request(null, null, "d1", "L10001", CITY))).isEqualTo(ABResponseDto.getFailDto());
        // Early calls for slot 1001 find nothing while the cache loads; polling stops at the first
        // success.
        ABResponseDto response = eventually(() -> sdk.run(request(1001L, null, "d1", "L10001", CITY)), ABResponseDto::isSuccess);
        assertThat(response.getPlanId()).isEqualTo(11L);
        assertThat(response.getResults().get(0).getGroupId()).isIn("g-a", "g-b");
        assertThat(sdk.run(request(1001L, null, "d1", "L10001", "{\"city\":\"bj\"}")).getMsg()).isEqualTo("没有实验");

        // The assertion expects white-1 in group g-b whatever its hash bucket.
        ABResultDto white = sdk.run(request(1001L, null, "white-1", "L10001", CITY)).getResults().get(0);
        assertThat(white.getGroupId()).isEqualTo("g-b");

        // AsyncLog flushes every decision as an inner-log line
        eventually(output::getOut, out -> out.contains("AbTestInnerLog") && out.contains("white-1"));
        // The record JSON is stored as a string inside the AbTestInnerLog JSON, so its quotes show
        // escaped in the output.
        assertThat(output.getOut()).contains("AbTestInnerLog").contains("\\\"device_id\\\":\\\"white-1\\\"");
    }

    @Test
    void advertRunSplitsEachLayerByAdvertOrAlgorithm() throws InterruptedException {
        // A blank layer code fails at once with the fail DTO.
        assertThat(sdk.advertRun(request(null, 2001L, "d1", " ", null))).isEqualTo(ABAdvertResponseDto.getFailDto());
        // Each comma-separated layer code gets its own entry in the results map, so polling waits
        // until both layers have answers.
        ABAdvertResponseDto byAdvert = eventually(() -> sdk.advertRun(request(null, 2001L, "d1", "L12001,L11001", null)),
                r -> r.isSuccess() && r.getResults().size() == 2);
        assertThat(byAdvert.getResults()).containsOnlyKeys("L12001", "L11001");
        assertThat(byAdvert.getResults().get("L11001").getGroupId()).isEqualTo("g-p");

        // A device in buckets 0 to 19 takes advert 2001's domain plan 21 and is marked as domain
        // traffic with status 1.
        ABResultDto domain = sdk.advertRun(request(null, 2001L, domainDevice(), "L12001", null)).getResults().get("L12001");
        assertThat(domain.getPlanId()).isEqualTo(21L);
        assertThat(domain.getDomainStatus()).isEqualTo(1);

        // With no advert ID the layer code becomes the key, and the answer comes from plan 31.
        ABAdvertResponseDto byAlgorithm = eventually(() -> sdk.advertRun(request(null, null, "d1", "L12001", null)),
                ABAdvertResponseDto::isSuccess);
        assertThat(byAlgorithm.getResults().get("L12001").getPlanId()).isEqualTo(31L);
    }

    @Test
    void advertRunBatchKeepsTheSuccesses() throws InterruptedException {
        // An empty batch fails at once.
        assertThat(sdk.advertRunBatch(Collections.emptyList())).isEqualTo(ABAdvertResponseBatchDto.getFailDto());
        // Advert 2999 is expected to produce no success, so the batch keeps only the first
        // request's result, which echoes its extra "{}".
        ABAdvertResponseBatchDto batch = eventually(() -> sdk.advertRunBatch(Arrays.asList(
                request(null, 2001L, "d1", "L11001", "{}"), request(null, 2999L, "d1", "L11001", null))),
                ABAdvertResponseBatchDto::isSuccess);
        assertThat(batch.getResults()).hasSize(1);
        assertThat(batch.getResults().get(0).getGroupId()).isEqualTo("g-p");
        assertThat(batch.getResults().get(0).getExtra()).isEqualTo("{}");
    }

    @Test
    void advertRunWithRemoteAnswersFromTheServer() throws InterruptedException {
        // This call asks the server directly, so it answers on the first try without polling.
        ABAdvertResponseDto response = sdk.advertRunWithRemote(request(null, null, "d1", "L12001", null));
        assertThat(response.getResults().get("L12001").getPlanId()).isEqualTo(31L);
        assertThat(v1.advertRunWithRemote(request(null, null, "d1", "L12001", null))).isEqualTo(response);

        // the server applies the advert domain rule as the SDK does
        ABResultDto domain = sdk.advertRunWithRemote(request(null, 2001L, domainDevice(), "L12001", null)).getResults().get("L12001");
        assertThat(domain.getPlanId()).isEqualTo(21L);
        assertThat(domain.getDomainStatus()).isEqualTo(1);
        // devices outside the domain bucket get the SDK's own split
        String[] testDevices = IntStream.range(0, 100).mapToObj(i -> "dev" + i)
                .filter(d -> HashSplitFlow.hash(d) % 100 >= 20).limit(5).toArray(String[]::new);
        for (String device : testDevices) {
            ABAdvertResponseDto local = eventually(() -> sdk.advertRun(request(null, 2001L, device, "L12001,L11001", null)),
                    r -> r.isSuccess() && r.getResults().size() == 2);
            // The remote answer must equal the SDK's local split for the same request.
            assertThat(sdk.advertRunWithRemote(request(null, 2001L, device, "L12001,L11001", null))).isEqualTo(local);
        }
    }

    @Test
    void aKeyTheServerHasNoExperimentForIsCachedAsNoExperiment() throws InterruptedException {
        // The loaders wrap a null answer as an empty Optional and cache it, so the key reads as
        // having no experiment.
        doReturn(null).when(remote).getSlotCache(1009L);
        doReturn(null).when(remote).getAdvertCache(argThat(r -> 2009L == r.getAdvertId()));
        doReturn(null).when(remote).getAdvertAlgoCache("L19001");
        // Five calls about 100 ms apart finish well inside the 5-second refresh period, so the
        // server is expected to be asked once per key.
        for (int i = 0; i < 5; i++) {
            assertThat(sdk.run(request(1009L, null, "d1", "L10001", CITY)).getMsg()).isEqualTo("没有实验");
            // advertRun reports a missing experiment as 没有试验, unlike run's 没有实验.
            assertThat(sdk.advertRun(request(null, 2009L, "d1", "L11001", null)).getMsg()).isEqualTo("没有试验");
            assertThat(sdk.advertRun(request(null, null, "d1", "L19001", null)).getMsg()).isEqualTo("没有试验");
            Thread.sleep(100);
        }
        verify(remote, times(1)).getSlotCache(1009L);
        verify(remote, times(1)).getAdvertCache(argThat(r -> 2009L == r.getAdvertId()));
        verify(remote, times(1)).getAdvertAlgoCache("L19001");
        assertThat(v1.run(request(1009L, null, "d1", "L10001", CITY)).getMsg()).isEqualTo("没有实验");
    }

    @Test
    void v1RunsEachEntryPointAndDrainsItsRecordsToBatchLog() {
        // No polling here: the assertion expects v1 to answer plan 11 on the first call.
        ABResponseDto run = v1.run(request(1001L, null, "d1", "L10001", CITY));
        assertThat(run.getPlanId()).isEqualTo(11L);
        assertThat(run.getResults().get(0).isSuccess()).isTrue();
        // A null ref in extra does not stop the city condition from matching.
        assertThat(v1.run(request(1001L, null, "d1", "L10001", "{\"city\":\"hz\",\"ref\":null}")).getPlanId()).isEqualTo(11L);
        assertThat(v1.run(request(1001L, null, "white-1", "L10001", CITY)).getResults().get(0).getGroupId()).isEqualTo("g-b");
        // a whitelisted group that the layer no longer holds is a miss
        ABResultDto retired = v1.run(request(1001L, null, "white-2", "L10001", CITY)).getResults().get(0);
        assertThat(retired.isSuccess()).isFalse();
        // The miss message has no hash suffix, unlike the one layerHash builds.
        assertThat(retired.getMsg()).isEqualTo("没有分流到测试组");

        assertThat(v1.advertRun(request(null, 2001L, domainDevice(), "L12001,L11001", null)).getResults().get("L12001").getDomainStatus()).isEqualTo(1);
        assertThat(v1.advertRun(request(null, null, "d1", "L12001", null)).getResults().get("L12001").getPlanId()).isEqualTo(31L);
        assertThat(v1.advertRunBatch(Collections.singletonList(request(null, 2001L, "d1", "L11001", null))).getResults()).hasSize(1);

        // Waits up to 5 seconds for a batchLog call whose records include one for device white-2.
        verify(remote, timeout(5000).atLeastOnce()).batchLog(argThat(list -> list.stream().anyMatch(json -> "white-2".equals(json.get("device_id")))));
    }
}
