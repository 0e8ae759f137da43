package com.talrevex.tuia.abtest.api;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans all of com.talrevex.tuia, not just this package, registering every bean there.
 */
@Configuration
@ComponentScan(basePackages = "com.talrevex.tuia")
public class ABTestAutoConfiguration {
}
