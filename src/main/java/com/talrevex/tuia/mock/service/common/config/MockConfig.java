/*
 * Holds the mock aspect's refreshable settings: an on/off switch that defaults to off, the
 * platform's base URI, and the text of method names to intercept.
 */
package com.talrevex.tuia.mock.service.common.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Data
@Component
@RefreshScope
public class MockConfig {
    @Value("${mock.remote.service.aspect.enable:false}")
    private boolean mockRemoteServiceAspectEnable;

    @Value("${mock.platform.uri:http://172.16.227.192:8081}")
    private String mockPlatformUri;

    @Value("${mock.interface.names:getResourceLocationForAdx}")
    private String mockInterfaceNames;
}
