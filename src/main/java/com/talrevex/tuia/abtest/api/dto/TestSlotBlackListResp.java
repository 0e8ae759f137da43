/*
 * Serializable response listing the slot ids found on the black list.
 */
package com.talrevex.tuia.abtest.api.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TestSlotBlackListResp implements Serializable {

    private static final long serialVersionUID = -7593251305879371059L;

    private List<Long> blackSlotIds;
}
