package example;

import com.talrevex.tuia.abtest.api.dto.ABCacheRequestDto;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.remoteservice.RemoteABTestService;
import com.talrevex.tuia.mock.service.common.config.MockConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stub.ABTestServerStub;
import stub.MockPlatformStub;

import java.io.IOException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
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

    @SpyBean
    private ABTestServerStub remote;

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) throws IOException {
        MockPlatformStub platform = new MockPlatformStub(0);
        registry.add("mock.platform.uri", () -> "http://127.0.0.1:" + platform.getPort());
    }

    @Test
    void recordsTheRealResultThenAnswersFromThePlatform() {
        TestSlotDTO recorded = remoteABTestService.getSlotCache(1001L);
        assertThat(recorded.getTestPlans().get(0).getPlanId()).isEqualTo(11L);
        verify(remote, times(1)).getSlotCache(1001L);

        TestSlotDTO replayed = remoteABTestService.getSlotCache(1001L);
        assertThat(replayed).isNotSameAs(recorded).isEqualTo(recorded);
        verify(remote, times(1)).getSlotCache(1001L);

        mockConfig.setMockRemoteServiceAspectEnable(false);
        try {
            remoteABTestService.getSlotCache(1001L);
        } finally {
            mockConfig.setMockRemoteServiceAspectEnable(true);
        }
        verify(remote, times(2)).getSlotCache(1001L);
    }

    @Test
    void aMethodNotNamedCallsTheRealOne() {
        ABCacheRequestDto request = new ABCacheRequestDto();
        request.setAdvertId(2001L);
        remoteABTestService.getAdvertCache(request);
        assertThat(remoteABTestService.getAdvertCache(request).getTestPlans()).hasSize(2);
        verify(remote, times(2)).getAdvertCache(any());
    }
}
