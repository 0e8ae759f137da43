package com.talrevex.tuia.abtest.api.sdk.core;

import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;
import com.talrevex.tuia.abtest.api.sdk.ABTest;

public class ABTestV1 implements ABTest {

    @Override
    public ABResponseDto run(ABRequestDto request) {
        throw new RuntimeException("Not Implemented");
    }




}
