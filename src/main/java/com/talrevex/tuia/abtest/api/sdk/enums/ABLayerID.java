/*
 * Lists A/B test layer IDs, each constant holding a description that desc() returns.
 */
package com.talrevex.tuia.abtest.api.sdk.enums;

/**
 * @description AB试验分层ID
 */
public enum ABLayerID {

    /**
     * 入口素材
     */
    L10001("入口素材"),

    /**
     * 出活动
     */
    L11001("出活动"),

    /**
     * 出广告
     */
    L12001("出广告"),


    /**
     * Catch-all layer whose description means "other".
     */
    L99999("其它");


    private String desc;

    ABLayerID(String desc) {
        this.desc = desc;
    }

    public String desc() {
        return desc;
    }
}
