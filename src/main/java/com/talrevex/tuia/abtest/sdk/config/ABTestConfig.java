/*
 * Holds the logging time threshold in milliseconds, injected by Spring from
 * abtest.log.time.milliseconds and defaulting to 100 when the property is unset.
 */
package com.talrevex.tuia.abtest.sdk.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 客户端配置
 **/
@Component
public class ABTestConfig {

    @Value("${abtest.log.time.milliseconds:100}")
    private Integer LOG_TIME;

    public Integer getLOG_TIME() {
        return LOG_TIME;
    }

    public void setLOG_TIME(Integer LOG_TIME) {
        this.LOG_TIME = LOG_TIME;
    }
}
