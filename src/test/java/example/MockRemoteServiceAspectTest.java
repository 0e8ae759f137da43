package example;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.mock.service.common.aop.MockRemoteServiceAspect;
import com.talrevex.tuia.mock.service.common.config.MockConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;
import stub.ABTestServerStub;
import stub.MockPlatformStub;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * MockRemoteServiceAspect as the Boot context joins it, against the mock platform stand-in on a
 * free local port. Surefire sets the environment variable spring.profiles.active=test.
 */
@SpringBootTest(classes = ExampleHost.class, args = "stubs/sample-data.json",
        properties = {"mock.remote.service.aspect.enable=true", "mock.interface.names=getSlotCache"})
class MockRemoteServiceAspectTest {

    @Autowired
    private RemoteABTestService remoteABTestService;

    @Autowired
    private MockConfig mockConfig;

    @Autowired
    private MockRemoteServiceAspect aspect;

    @Autowired
    private RestTemplate restTemplate;

    @SpyBean
    private ABTestServerStub remote;

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the server is already listening before the
        // supplier hands its URI to the context.
        MockPlatformStub platform = new MockPlatformStub(0);
        registry.add("mock.platform.uri", () -> "http://127.0.0.1:" + platform.getPort());
    }

    @Test
    void recordsTheRealResultThenAnswersFromThePlatform() {
        // The first call must reach the real stub exactly once; plan id 11 comes from the data
        // file's entry for slot 1001.
        TestSlotDTO recorded = remoteABTestService.getSlotCache(1001L);
        assertThat(recorded.getTestPlans().get(0).getPlanId()).isEqualTo(11L);
        verify(remote, times(1)).getSlotCache(1001L);
        ClientHttpRequestFactory factory = restTemplate.getRequestFactory();

        // The second call must be answered from the platform, giving a new object equal to the
        // first while the spy count stays at one.
        TestSlotDTO replayed = remoteABTestService.getSlotCache(1001L);
        assertThat(replayed).isNotSameAs(recorded).isEqualTo(recorded);
        verify(remote, times(1)).getSlotCache(1001L);
        // the host's RestTemplate is set up for the platform once, not on every call
        assertThat(restTemplate.getRequestFactory()).isSameAs(factory);
        // Exactly one FastJson converter after two platform round trips shows the converter is not
        // added again on each call.
        assertThat(restTemplate.getMessageConverters()).filteredOn(c -> c instanceof FastJsonHttpMessageConverter).hasSize(1);

        // With the flag turned off at runtime, the call must go straight to the real service; the
        // finally restores the flag even if the call throws, so the shared MockConfig is not left
        // disabled.
        mockConfig.setMockRemoteServiceAspectEnable(false);
        try {
            remoteABTestService.getSlotCache(1001L);
        } finally {
            mockConfig.setMockRemoteServiceAspectEnable(true);
        }
        // Two real calls in all: the recording call and the one made with the aspect disabled.
        verify(remote, times(2)).getSlotCache(1001L);
    }

    @Test
    void aMethodNotNamedCallsTheRealOne() {
        // getAdvertCache is not in mock.interface.names, so both calls go to the real stub, which
        // serves advert 2001's two plans from the data file.
        ABCacheRequestDto request = new ABCacheRequestDto();
        request.setAdvertId(2001L);
        remoteABTestService.getAdvertCache(request);
        assertThat(remoteABTestService.getAdvertCache(request).getTestPlans()).hasSize(2);
        verify(remote, times(2)).getAdvertCache(any());
    }

    @Test
    void aFailingRealCallRunsOnceAndItsErrorReachesTheCaller() {
        // Slot 1002 is kept apart from 1001, so no response saved by another test can answer this
        // call.
        doThrow(new IllegalStateException("server down")).when(remote).getSlotCache(1002L);
        assertThatThrownBy(() -> remoteABTestService.getSlotCache(1002L)).hasMessage("server down");
        // A single invocation shows the aspect neither retries the failing call nor swallows its
        // error.
        verify(remote, times(1)).getSlotCache(1002L);
    }

    @Test
    void simpleValuesAndAnyListAreRecordedAsThemselves() throws Exception {
        // objectToString takes a type name and a value: int and Boolean values become their string
        // form, while a List comes back as the same instance, here a LinkedList.
        assertThat(aspect.objectToString("int", 5)).isEqualTo("5");
        assertThat(aspect.objectToString("Boolean", true)).isEqualTo("true");
        LinkedList<Long> ids = new LinkedList<>(Arrays.asList(1L, 2L));
        assertThat(aspect.objectToString("List", ids)).isSameAs(ids);
    }
}
