/*
 * Holds one inner-log record as a bean whose four text fields are filled in and serialized by
 * AsyncLog; info writes the resulting line.
 */
package com.talrevex.tuia.abtest.sdk.log;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内部日志
 */
@Data
public class AbTestInnerLog {

    private static final Logger logger = LoggerFactory.getLogger(AbTestInnerLog.class);

    private String group;
    private String type;
    private String json;
    private String time;

    public static void info(String log) {
        logger.info(log);
    }
}
