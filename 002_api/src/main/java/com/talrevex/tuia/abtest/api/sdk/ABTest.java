package com.talrevex.tuia.abtest.api.sdk;

import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;

/**
 * Entry point for one AB test run; implementations map each request to a response.
 */
public interface ABTest {


    /**
     * 执行
     */
    ABResponseDto run(ABRequestDto request);

}
