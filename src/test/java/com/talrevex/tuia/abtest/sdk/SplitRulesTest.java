/*
 * Checks the plan filter and the hash split directly, without Spring, on plans built in code. The
 * plan helper makes a slot plan whose entry districts cover all 100 buckets and whose single layer
 * splits into group "a" (buckets 0-49) and group "b" (50-99), valid over a window set relative to
 * now. The kept helper runs the filter for layer L1 and returns the surviving plan IDs in order.
 * Some tests then narrow a district set to force a miss.
 */
package com.talrevex.tuia.abtest.sdk;

import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.dto.ABResultDto;
import com.talrevex.tuia.abtest.api.dto.TestConditionDTO;
import com.talrevex.tuia.abtest.api.dto.TestPlanDTO;
import com.talrevex.tuia.abtest.api.dto.TestPlanGroupDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotDTO;
import com.talrevex.tuia.abtest.api.dto.TestSlotPlanDTO;
import com.talrevex.tuia.abtest.api.dto.UserWhiteListDO;
import com.talrevex.tuia.abtest.sdk.filter.ABTestFilter;
import com.talrevex.tuia.abtest.sdk.hash.HashSplitFlow;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The plan filter and the hash split that every entry point rests on.
 */
class SplitRulesTest {

    /**
     * One day in milliseconds, 86,400,000, used as the window offset for plans.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final ABTestFilter filter = new ABTestFilter();

    /**
     * The upper bound is exclusive, so range(0, 50) holds the 50 buckets 0 to 49.
     */
    private static Set<Integer> range(int from, int to) {
        return IntStream.range(from, to).boxed().collect(Collectors.toSet());
    }

    /**
     * Offsets are added to the current time, so (-DAY, DAY) gives a plan running now, (DAY, 2 *
     * DAY) one not yet started and (-2 * DAY, -DAY) one already ended.
     */
    private static TestSlotPlanDTO plan(long id, long startOffset, long endOffset, String layer, TestConditionDTO... conditions) {
        TestPlanGroupDTO a = new TestPlanGroupDTO();
        a.setTestLayerCode(layer);
        a.setGroupId("a");
        a.setPercentDistrictSet(range(0, 50));
        TestPlanGroupDTO b = new TestPlanGroupDTO();
        b.setTestLayerCode(layer);
        b.setGroupId("b");
        b.setPercentDistrictSet(range(50, 100));
        TestPlanDTO testPlan = new TestPlanDTO();
        testPlan.setStartTime(new Date(System.currentTimeMillis() + startOffset));
        testPlan.setEndTime(new Date(System.currentTimeMillis() + endOffset));
        // Groups are keyed by the layer argument, so a plan built for L2 holds no group list under
        // L1.
        testPlan.setTestPlanGroups(Collections.singletonMap(layer, Arrays.asList(a, b)));
        testPlan.setConditionValues(Arrays.asList(conditions));
        TestSlotPlanDTO slotPlan = new TestSlotPlanDTO();
        slotPlan.setPlanId(id);
        // With all 100 entry buckets, domainHash picks this plan for any device until a test
        // narrows the set.
        slotPlan.setPercentDistrictSet(range(0, 100));
        slotPlan.setTestPlan(testPlan);
        return slotPlan;
    }

    private static TestConditionDTO condition(String field, String... values) {
        TestConditionDTO condition = new TestConditionDTO();
        condition.setConditionField(field);
        condition.setConditionValueList(Arrays.asList(values));
        return condition;
    }

    /**
     * containsExactly on the result also checks that the filter keeps the plans in their input
     * order.
     */
    private List<Long> kept(String extra, TestSlotPlanDTO... plans) {
        TestSlotDTO slot = new TestSlotDTO();
        slot.setTestPlans(Arrays.asList(plans));
        return filter.filter(extra, "L1", slot).stream().map(TestSlotPlanDTO::getPlanId).collect(Collectors.toList());
    }

    /**
     * Only device, slot and layer L1 are set; advert ID, extra and rid stay null.
     */
    private static ABRequestDto request(String deviceId, Long slotId) {
        ABRequestDto request = new ABRequestDto();
        request.setDeviceId(deviceId);
        request.setSlotId(slotId);
        request.setLayerCode("L1");
        return request;
    }

    @Test
    void filterDropsPlansOutsideTheirWindowOrWithoutTheLayer() {
        // Plan 1 has not started, plan 2 has ended and plan 3 holds only layer L2, so plan 4 is
        // the only one kept.
        assertThat(kept(null,
                plan(1, DAY, 2 * DAY, "L1"),
                plan(2, -2 * DAY, -DAY, "L1"),
                plan(3, -DAY, DAY, "L2"),
                plan(4, -DAY, DAY, "L1"))).containsExactly(4L);
    }

    @Test
    void filterKeepsAPlanOnlyWhenEveryConditionMatchesExtra() {
        // A condition with several values matches on any of them, so city hz or sh both satisfy
        // the first one.
        TestSlotPlanDTO conditioned = plan(1, -DAY, DAY, "L1", condition("city", "hz", "sh"), condition("os", "ios"));
        TestSlotPlanDTO open = plan(2, -DAY, DAY, "L1");
        // The open plan has no conditions and is kept for every extra, including an empty one.
        assertThat(kept("{\"city\":\"hz\",\"os\":\"ios\"}", conditioned, open)).containsExactly(1L, 2L);
        // With os missing from extra, the os condition fails and the conditioned plan is dropped.
        assertThat(kept("{\"city\":\"hz\"}", conditioned, open)).containsExactly(2L);
        assertThat(kept("{\"city\":\"bj\",\"os\":\"ios\"}", conditioned, open)).containsExactly(2L);
        assertThat(kept("", conditioned, open)).containsExactly(2L);
        // a null value in extra is blank: it neither fails the call nor matches
        assertThat(kept("{\"city\":\"hz\",\"os\":\"ios\",\"ref\":null}", conditioned, open)).containsExactly(1L, 2L);
        // A null city counts as blank, so the city condition fails and only the open plan is kept.
        assertThat(kept("{\"city\":null,\"os\":\"ios\"}", conditioned, open)).containsExactly(2L);
    }

    @Test
    void whiteListReturnsTheFirstEntryOfTheDeviceOrNull() {
        TestSlotPlanDTO first = plan(1, -DAY, DAY, "L1");
        TestSlotPlanDTO second = plan(2, -DAY, DAY, "L1");
        UserWhiteListDO one = new UserWhiteListDO();
        one.setDeviceId("d1");
        one.setGroupId("a");
        UserWhiteListDO two = new UserWhiteListDO();
        two.setDeviceId("d1");
        two.setGroupId("b");
        first.getTestPlan().setWhiteLists(Collections.singletonList(one));
        second.getTestPlan().setWhiteLists(Collections.singletonList(two));
        // Plan 3 has no whitelist, and both later plans list d1; the assertion expects the entry
        // from the first of them in list order, as the same object.
        List<TestSlotPlanDTO> plans = Arrays.asList(plan(3, -DAY, DAY, "L1"), first, second);
        assertThat(filter.filterWithWhiteList(plans, "d1")).isSameAs(one);
        assertThat(filter.filterWithWhiteList(plans, "d2")).isNull();
    }

    @Test
    void theSameInputAlwaysLandsInTheSameBucket() {
        Set<Integer> buckets = new HashSet<>();
        // Each of 200 inputs is hashed twice to show the bucket is repeatable and within 0-99.
        for (int i = 0; i < 200; i++) {
            int bucket = HashSplitFlow.hash("device" + i) % 100;
            assertThat(bucket).isBetween(0, 99).isEqualTo(HashSplitFlow.hash("device" + i) % 100);
            buckets.add(bucket);
        }
        // More than 50 distinct buckets out of 100 is a loose check that the hash spreads inputs.
        assertThat(buckets.size()).isGreaterThan(50);
    }

    @Test
    void domainHashReturnsNullWhenNoDistrictHoldsTheBucket() {
        TestSlotPlanDTO plan = plan(1, -DAY, DAY, "L1");
        ABRequestDto request = request("d1", 7L);
        // The domain branch buckets on the device ID alone, so this is the bucket domainHash
        // computes for d1.
        int bucket = HashSplitFlow.hash("d1") % 100;
        assertThat(HashSplitFlow.domainHash(Collections.singletonList(plan), request, true, 0)).isSameAs(plan);
        // (bucket + 1) % 100 is always another bucket, wrapping 99 to 0, so the plan's only
        // district cannot hold d1.
        plan.setPercentDistrictSet(Collections.singleton((bucket + 1) % 100));
        assertThat(HashSplitFlow.domainHash(Collections.singletonList(plan), request, true, 0)).isNull();
    }

    @Test
    void layerHashMissCarriesTheHash() {
        TestSlotPlanDTO plan = plan(1, -DAY, DAY, "L1");
        // Emptying both groups' districts means no layer bucket can match, which forces the miss
        // result.
        plan.getTestPlan().getTestPlanGroups().get("L1").forEach(g -> g.setPercentDistrictSet(Collections.emptySet()));
        ABRequestDto request = request("d1", 7L);
        // With split type unset, the type is not 1, so test traffic takes the hash branch rather
        // than the random one.
        ABResultDto result = HashSplitFlow.layerHash(plan, request, false, false).get(0);
        // The non-advert hash input joins device, slot, layer and plan ID: "d1" + 7 + "L1" + 1
        // gives "d17L11".
        int bucket = HashSplitFlow.hash("d17L11") % 100;
        assertThat(result.isSuccess()).isFalse();
        assertThat(result.getLayerCode()).isEqualTo("L1");
        assertThat(result.getMsg()).isEqualTo("没有分流到测试组 hash:" + bucket);
    }

    @Test
    void anAdvertRequestsGroupDoesNotDependOnTheSlot() {
        TestSlotPlanDTO plan = plan(1, -DAY, DAY, "L1");
        Set<String> advertGroups = new HashSet<>();
        Set<String> slotGroups = new HashSet<>();
        // Only the slot changes across the 20 requests; the device stays d1.
        for (long slot = 0; slot < 20; slot++) {
            advertGroups.add(HashSplitFlow.layerHash(plan, request("d1", slot), true, false).get(0).getGroupId());
            slotGroups.add(HashSplitFlow.layerHash(plan, request("d1", slot), false, false).get(0).getGroupId());
        }
        // The advert hash leaves out the slot, so every slot gives d1 the same group.
        assertThat(advertGroups).hasSize(1);
        // With the slot in the hash, the 20 slots are expected to reach both group a and group b.
        assertThat(slotGroups).hasSize(2);
    }
}
