/*
 * Serializable request naming slot ids, or setting a flag that means all slots.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TestSlotBlackListReq implements Serializable {

    private static final long serialVersionUID = 4426227319070036979L;

    private boolean isAll;

    private List<Long> slotIds;

}
