/*
 * Declares an A/B test contract where one request yields either a general or an advert response,
 * and a list of requests yields one batch advert response.
 */
package com.talrevex.tuia.abtest.api.sdk;

import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseBatchDto;
import com.talrevex.tuia.abtest.api.dto.ABAdvertResponseDto;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResponseDto;

import java.util.List;

public interface ABTest {

    ABResponseDto run(ABRequestDto request);

    ABAdvertResponseDto advertRun(ABRequestDto request);

    ABAdvertResponseDto advertRunWithRemote(ABRequestDto request);

    /**
     * Returns a single batch object for the whole list instead of a list of per-request results.
     */
    ABAdvertResponseBatchDto advertRunBatch(List<ABRequestDto> requests);
}
