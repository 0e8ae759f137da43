/*
 * Serializable entry linking one advert to a test layer code and test ratio; equality compares all
 * four fields.
 */
package com.talrevex.tuia.abtest.api.advertreq;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class TestAdvertReq implements Serializable {
    private Long   id;
    private Long   advertId;
    private Integer testRatio;
    private String testLayerCode;
}
